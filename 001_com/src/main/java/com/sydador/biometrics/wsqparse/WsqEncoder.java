package com.sydador.biometrics.wsqparse;

import com.sydador.license.LicenseManager;
import com.sydador.license.LicenseUtil;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class WsqEncoder {
    private static final boolean useNbisHuffman;
    private static boolean licenseValid = true;

    static {
        if (! licenseValid) {
            synchronized (LicenseManager.class) {
                licenseValid = LicenseUtil.getLicenseManager().isLicenseValid("sydador.wsqparse");
            }
        }
        boolean b;
        try {
            b = Boolean.parseBoolean(System.getProperty("wsqParse.encoder.huffman.nbis"));
        }
        catch (Exception ex) {
            b = false;
        }
        useNbisHuffman = b;
    }

    public static int SOFTWARE_IMPLEMENTATION_NUMBER;



    static {

        // The platform is determined from system properties. A 64-bit Windows is detected by the
        // presence of the ProgramFiles(x86) variable, and other systems by whether os.arch
        // contains "64".
        boolean onAndroid = System.getProperty("java.runtime.name").toLowerCase().startsWith("android");
        boolean onWindows;
        boolean onMac;
        String osName = System.getProperty("os.name");
        boolean Platform_Is32bit = System.getProperty("os.arch").contains("64") ? false : true;

        if (false) {
            if (onAndroid) {
                SOFTWARE_IMPLEMENTATION_NUMBER = 10760;
            } else {
                onWindows = osName.toLowerCase().indexOf("win") >= 0;

                if (onWindows) {
                    String is64bit = System.getenv("ProgramFiles(x86)");
                    if (is64bit == null) {
                        SOFTWARE_IMPLEMENTATION_NUMBER = 10756;
                    } else {
                        SOFTWARE_IMPLEMENTATION_NUMBER = 10757;
                    }
                } else {
                    onMac = osName.toLowerCase().indexOf("mac") >= 0;

                    if (onMac) {
                        SOFTWARE_IMPLEMENTATION_NUMBER = 10761;
                    } else {
                        if (Platform_Is32bit) {
                            SOFTWARE_IMPLEMENTATION_NUMBER = 10758;
                        } else {
                            SOFTWARE_IMPLEMENTATION_NUMBER = 10759;
                        }
                    }
                }
            }
        } else {
            if (onAndroid) {
                SOFTWARE_IMPLEMENTATION_NUMBER = 10754;
            } else {
                onWindows = osName.toLowerCase().indexOf("win") >= 0;

                if (onWindows) {
                    String is64bit = System.getenv("ProgramFiles(x86)");
                    if (is64bit == null) {
                        SOFTWARE_IMPLEMENTATION_NUMBER = 10750;
                    } else {
                        SOFTWARE_IMPLEMENTATION_NUMBER = 10751;
                    }
                } else {
                    onMac = osName.toLowerCase().indexOf("mac") >= 0;

                    if (onMac) {
                        SOFTWARE_IMPLEMENTATION_NUMBER = 10755;
                    } else {
                        if (Platform_Is32bit) {
                            SOFTWARE_IMPLEMENTATION_NUMBER = 10752;
                        } else {
                            SOFTWARE_IMPLEMENTATION_NUMBER = 10753;
                        }
                    }
                }
            }
        }
    }

    /**
     * Encodes a bitmap into WSQ format.<br/>
     * <br/>
     * @param buffer The data to write the WSQ file to.
     * @param b The bitmap to encode.
     * @param bit_rate The bit rate in bits per pixel.
     * @param metadata Any custom metadata key/value pairs that need to be encoded in the WSQ file.
     * @param otherComments Additional comments to add to the WSQ file.
     */
    public static final void encode(DataOutput buffer, Bitmap b, float bit_rate, Map<String,String> metadata, String... otherComments) throws WsqParseException {
        // The pixels are converted once and the same array is then decomposed in place, measured
        // and quantized, so the three calls below must keep this order.
        PixelConverter.Result conversionResult = PixelConverter.convert(b.getPixels());

        // The parse state.
        WsqHelper.ParseState ParseState = new WsqHelper.ParseState();

        // The parse state must be initialised for this width and height before decomposition,
        // because it supplies the subband rectangles that the later steps index.
        WsqHelper.initParseState(ParseState, b.getWidth(), b.getHeight());

        // Decompose the image into its subbands.
        WaveletSynthesis.decompose(ParseState, conversionResult.pixels(), b.getWidth(), b.getHeight());

        // The bit rate is stored before quantize runs, which reads it together with the variances
        // computed next.
        ParseState.quantization.bitRate = bit_rate;
        // Variances are taken from the decomposed coefficients, not from the raw pixels, so this
        // call must come after decompose and before quantize.
        computeVariances(ParseState, conversionResult.pixels(), b.getWidth(), b.getHeight());

        int[] indices = Dequantizer.quantize(ParseState, conversionResult.pixels(), b.getWidth(), b.getHeight());
        try {
            // Start of image marker.
            buffer.writeShort(Marker.SOI_WSQ.code);

            // The comment segments go right after the start-of-image marker and before every
            // table, matching the order in which the segments are written below.
            writeCommentSegments(buffer, b, bit_rate, metadata, otherComments);

            // The transform table segment, describing the filters of the wavelet transform.
            writeTransformTable(buffer);

            // The quantization table segment.
            writeQuantizationTable(buffer, ParseState);

            // The frame header segment.
            writeFrameHeader(buffer, b.getWidth(), b.getHeight(), conversionResult.mean(), conversionResult.deviation());

            // The Huffman coded image data.
            if (useNbisHuffman) {
                // The Huffman coder is chosen once per class load from the system property; an
                // absent or unparseable value selects HuffmanEncoder.
                HuffmanEncoderNbis.encode(ParseState, buffer, indices);
            } else {
                HuffmanEncoder.encode(ParseState, buffer, indices);
            }

            buffer.writeShort(Marker.EOI_WSQ.code);
        }
        catch (IOException ex) {
            throw new WsqParseException(ex);
        }
    }

    /**
     * Encodes a bitmap into WSQ format.<br/>
     * <br/>
     * @param buffer The data to write the WSQ file to.
     * @param b The bitmap to encode.
     * @param bit_rate The bit rate in bits per pixel.
     * @param otherComments Additional comments to add to the WSQ file.
     */
    public static final void encode(DataOutput buffer, Bitmap b, float bit_rate, String... otherComments) throws WsqParseException {
        // Null metadata here means only the standard keys are written.
        encode(buffer, b, bit_rate, null, otherComments);
    }

    /**
     * Encodes a bitmap into WSQ format.<br/>
     * <br/>
     * @param outputStream The stream to write the WSQ file to.
     * @param b The bitmap to encode.
     * @param bit_rate The bit rate in bits per pixel.
     * @param metadata Any custom metadata key/value pairs that need to be encoded in the WSQ file.
     * @param otherComments Additional comments to add to the WSQ file.
     */
    public static final void encode(OutputStream outputStream, Bitmap b, float bit_rate, Map<String,String> metadata, String... otherComments) throws WsqParseException {
        // The DataOutputStream wrapper is created per call and is not flushed or closed in this
        // method.
        encode((DataOutput) new DataOutputStream(outputStream), b, bit_rate, metadata, otherComments);
    }

    /**
     * This wraps the stream in a DataOutputStream and passes null metadata, so only the standard
     * keys are written.
     */
    public static final void encode(OutputStream outputStream, Bitmap b, float bit_rate, String... otherComments) throws WsqParseException {
        encode(outputStream, b, bit_rate, null, otherComments);
    }

    private static final String encodeMetadata(Map<String,String> metadata) throws WsqParseException {
        try {
            StringBuffer buffer = new StringBuffer();
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                // Entries with a null key or null value are dropped silently.
                if (entry.getKey() != null && entry.getValue() != null) {
                    // URL-encoding removes spaces and newlines from keys and values, so each
                    // written line splits into exactly one key and one value on its single space.
                    String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                    String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                    buffer.append(key);
                    buffer.append(' ');
                    buffer.append(value);
                    buffer.append('\n');
                }
            }
            return buffer.toString();
        } catch (UnsupportedEncodingException ex) {
            throw new WsqParseException(ex); // This should never happen.
        }
    }

    /**
     * The length field counts its own 2 bytes and is masked to 16 bits, so a comment over 65533
     * UTF-8 bytes does not fit a single segment.
     */
    private static final void writeComment(DataOutput buffer, String comment) throws IOException {
        byte[] commentBytes = comment.getBytes("UTF-8");
        buffer.writeShort(Marker.COM_WSQ.code); // COM marker code.
        buffer.writeShort(commentBytes.length + 2 & 0xffff); // Length of the comment + 2 to store the length itself.
        buffer.write(commentBytes); // The comment itself.
    }

    private static final void writeCommentSegments(DataOutput buffer, Bitmap b, float bit_rate, Map<String,String> metadata, String[] otherComments) throws IOException, WsqParseException {
        // LinkedHashMap keeps insertion order: the header first, as readers look for the segment
        // to start with it, then the caller's entries, then the standard keys. The capacity is
        // sized for the 9 standard keys plus the caller's entries. The header's value, the number
        // of entries in the segment, is set once all are in.
        Map<String,String> md = new LinkedHashMap<String,String>(9 + (metadata == null ? 0 : metadata.size()));
        md.put(NistCommentType.NCM_HEADER.key, Integer.toString(md.size()));
        if (metadata != null) {
            md.putAll(metadata);
        }
        // Standard keys overwrite any caller value stored under the same key.
        md.put(NistCommentType.NCM_PIX_WIDTH.key, Integer.toString(b.getWidth()));
        md.put(NistCommentType.NCM_PIX_HEIGHT.key, Integer.toString(b.getHeight()));
        md.put(NistCommentType.NCM_PPI.key, Integer.toString(b.getPpi()));
        md.put(NistCommentType.NCM_PIX_DEPTH.key, "8");
        md.put(NistCommentType.NCM_LOSSY.key, "1");
        md.put(NistCommentType.NCM_COLORSPACE.key, "GRAY");
        md.put(NistCommentType.NCM_COMPRESSION.key, "WSQ");
        md.put(NistCommentType.NCM_WSQ_RATE.key, Float.toString(bit_rate));
        md.put(NistCommentType.NCM_HEADER.key, Integer.toString(md.size()));
        writeComment(buffer, encodeMetadata(md));
        if (otherComments != null) {
            // Each extra comment becomes its own COM segment after the metadata segment; null
            // entries are skipped.
            for (String comment : otherComments) { if (comment != null) { writeComment(buffer, comment); } }
        }
    }

    private static final void writeFrameHeader(
            DataOutput buffer,

            // The width in pixels of the image.
            int v_width,

            // The height in pixels of the image.
            int v_height,

            // The mean of this image.
            float f_mean,

            // The stdev of this image.
            float f_stdev) throws IOException {
        // Encode the marker code.
        buffer.writeShort(Marker.SOF_WSQ.code);

        // Encode the length of the table (not counting the marker code itself).
        buffer.writeShort(17);

        // The pixel value range: 0 to 255.
        buffer.writeByte(0);
        // The frame length of 17 counts itself (2), the two range bytes, height and width (2
        // each), and mean, deviation and implementation entries (3 bytes each).
        buffer.writeByte(255);

        // The height of the image.
        buffer.writeShort(v_height);

        // The width of the image.
        buffer.writeShort(v_width);

        int v_mean_a = 0;
        int v_mean_b = 0;

        // A zero mean is written as scale 0 and value 0 instead of entering the scaling loop.
        if (f_mean != 0.0) {

            // Process the mean value.
            v_mean_a = 0;

            float f_mean_scale = f_mean;

            // The value is multiplied by 10 until it reaches 65535 and then stepped back once.
            // That leaves a scale byte a and a 16-bit b with value = b / 10^a. For example, 127.5
            // gives a=2 and b=12750.
            while (f_mean_scale < 65535.0f) {
                v_mean_a++;

                f_mean_scale *= 10;
            }

            v_mean_a--;
            v_mean_b = (int) Math.round(f_mean_scale / 10.0);
        }

        // Write the mean value.
        buffer.writeByte(v_mean_a & 0xff);
        buffer.writeShort(v_mean_b);

        // Process the standard deviation vallue.
        int v_stdev_a = 0;
        int v_stdev_b = 0;

        // The standard deviation uses the same scale-byte plus 16-bit-value encoding as the mean
        // above.
        if (f_stdev != 0.0) {
            float f_stdev_scale = f_stdev;

            while (f_stdev_scale < 65535.0f) {
                v_stdev_a++;

                f_stdev_scale *= 10;
            }

            v_stdev_a--;
            v_stdev_b = (int) Math.round(f_stdev_scale / 10.0);
        }

        // Write the standard deviation value.
        buffer.writeByte(v_stdev_a);
        buffer.writeShort(v_stdev_b);

        // Implementation number.
        buffer.writeByte(2);
        // This writes the platform-dependent number chosen in the static initialiser.
        buffer.writeShort(SOFTWARE_IMPLEMENTATION_NUMBER);
    }

    private static final void writeQuantizationTable(DataOutput buffer, WsqHelper.ParseState ParseState) throws IOException {
        // Encode the marker code.
        buffer.writeShort(Marker.DQT_WSQ.code);

        // Encode the length of the table (not counting the marker code itself).
        buffer.writeShort(389);

        // The DQT length of 389 is 2 for the length field, 3 for this scaled entry, and 64 entries
        // of 6 bytes each.
        buffer.writeByte(2);
        buffer.writeShort(44);

        // Write the quantization table data.
        for (int v_idx = 0; v_idx < 64; v_idx++) {
            int v_q_base_a = 0;
            int v_q_base_b = 0;
            int v_q_base_c = 0;
            int v_q_base_d = 0;

            // Only 60 subbands exist, so entries 60..63 are written as all zeros to keep the table
            // at 64 entries.
            if ((v_idx < 0) || (v_idx >= 60)) {
                buffer.writeByte(v_q_base_a & 0xff);
                buffer.writeShort(v_q_base_b & 0xffff);
                buffer.writeByte(v_q_base_c & 0xff);
                buffer.writeShort(v_q_base_d & 0xffff);

                continue;
            }

            // Is the quantization factor zero?
            if (ParseState.quantization.quantizationSteps[v_idx] != 0.0f) {
                // Process the quantization entry value.
                v_q_base_a = 0;

                float f_quant_scale = ParseState.quantization.quantizationSteps[v_idx];

                // A step of 65535 or more cannot be represented as a 16-bit value with a
                // non-negative scale, so encoding stops here.
                if (!(f_quant_scale < 65535.0f)) {
                    throw new IllegalStateException(
                            "ERROR : putc_quantization_table : Q[" + v_idx + "] to high at " +
                                    ParseState.quantization.quantizationSteps[v_idx]);
                }

                // The step and the zero bin use the same scale/value encoding as the frame
                // header's mean.
                while (f_quant_scale < 65535.0f) {
                    v_q_base_a++;

                    f_quant_scale *= 10.0f;
                }

                v_q_base_a--;
                v_q_base_b = (int) Math.round(f_quant_scale / 10.0);

                // Process the Bin entry value.
                v_q_base_c = 0;

                float f_bin_scale = ParseState.quantization.zeroBins[v_idx];

                if (!(f_bin_scale < 65535.0f)) {
                    throw new IllegalArgumentException(
                            "ERROR : putc_quantization_table : Z[" + v_idx + "] too high at " +
                                    ParseState.quantization.zeroBins[v_idx]);
                }

                while (f_bin_scale < 65535.0f) {
                    v_q_base_c++;

                    f_bin_scale *= 10.0f;
                }

                v_q_base_c--;
                v_q_base_d = (int) Math.round(f_bin_scale / 10.0);
            } else {
                // A zero step is written as an all-zero entry; its zero bin is not written.
                v_q_base_a = 0;
                v_q_base_b = 0;
                v_q_base_c = 0;
                v_q_base_d = 0;
            }

            buffer.writeByte(v_q_base_a & 0xff);
            buffer.writeShort(v_q_base_b & 0xffff);
            buffer.writeByte(v_q_base_c & 0xff);
            buffer.writeShort(v_q_base_d & 0xffff);
        }
    }
}
