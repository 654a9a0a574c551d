/*
 * Encodes a RawImage as WSQ. It normalizes the pixels, runs the wavelet decomposition and
 * quantization into a fresh Token, then writes SOI, comments, transform table, quantization table,
 * frame header, Huffman data and EOI, the order in which WsqDecoderJava reads them back. The
 * OutputStream and byte-array overloads wrap or collect the output and delegate to the DataOutput
 * version. A static initializer picks the software implementation number that the frame header
 * records.
 */
package com.sydador.biometrics.wsqparse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WsqEncoderJava implements WsqEncoder {
    private static final WsqEncoder INSTANCE = new WsqEncoderJava();

    /**
     * Set once per JVM from system properties: the Android runtime check comes first, then Windows
     * (split by whether ProgramFiles(x86) is set), then Mac, and finally other systems by whether
     * os.arch contains 64. WsqHeaderIo.writeHeader writes it as the header's last field.
     */
    public static int SOFTWARE_IMPLEMENTATION_NUMBER;
    static {
        boolean android = System.getProperty("java.runtime.name")
                .toLowerCase().startsWith("android");
        String os = System.getProperty("os.name");
        boolean is32bit = !System.getProperty("os.arch").contains("64");

        if (android) {
            SOFTWARE_IMPLEMENTATION_NUMBER = 10760;
        } else if (os.toLowerCase().indexOf("win") >= 0) {
            boolean is32on64bit = System.getenv("ProgramFiles(x86)") != null;
            SOFTWARE_IMPLEMENTATION_NUMBER = is32on64bit ? 10757 : 10756;
        } else if (os.toLowerCase().indexOf("mac") >= 0) {
            SOFTWARE_IMPLEMENTATION_NUMBER = 10761;
        } else if (is32bit) {
            SOFTWARE_IMPLEMENTATION_NUMBER = 10758;
        } else {
            SOFTWARE_IMPLEMENTATION_NUMBER = 10759;
        }
    }

    private WsqEncoderJava() {
    }

    @Override
    public final void encode(DataOutput wsqImage, RawImage rawImage, float bitRate,
                             String... comments) throws WsqException {

        if (wsqImage == null) {
            throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_OUTPUT_STREAM,
                    "DataOutput wsqImage cannot be null");
        }
        // The bit rate must lie in the range above 0 up to 11.25 inclusive; for example 0.75
        // passes, while 0 or 12 raise ILLEGAL_ARGUMENT_BIT_RATE.
        if (bitRate <= 0 || bitRate > 11.25F) {
            throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_BIT_RATE,
                    "BitRate must be greater than 0 and less than or equal to 11.25. "
                            + "A value of " + bitRate + " was provided.");
        }
        /**
         * The Token object contains all the necessary data for all the encoding stages.
         */
        Token token = new Token();
        // All transform and quantization work happens before the first write, so a failure here
        // leaves the output untouched; an IOException during writing can leave a partial stream.
        Token.initialize(token, rawImage.getWidth(), rawImage.getHeight());
        ImageQuantizer.NormalizedImage normalized = ImageQuantizer.normalize(rawImage.getPixels());

        ParallelConfig.decompose(token, //
                normalized.getData(), //
                rawImage.getWidth(), //
                rawImage.getHeight());

        // The bit rate is stored in binCenter on the token's table, which QuantizationTable.write
        // later emits from this token.
        token.quantization = new QuantizationTable();
        token.quantization.binCenter = bitRate;

        // Quantization receives the same normalized array that decompose was given, so it must run
        // after decompose.
        token.coefficients = WaveletDecomposer.quantize(token, normalized.getData(),
                rawImage.getWidth(), rawImage.getHeight());

        try {
            /* SOI - Start of image */
            wsqImage.writeShort(WsqMarker.SOI_WSQ.code);

            /* Comments */
            Comment.writeComments(wsqImage, rawImage, bitRate, comments);

            /* Transform table (DTT) */
            TransformTable.write(wsqImage);

            /* Quantization table (DQT) */
            QuantizationTable.write(wsqImage, token);

            /* Header */
            WsqHeaderIo.writeHeader(wsqImage,
                    rawImage.getWidth(),
                    rawImage.getHeight(),
                    normalized.getMean(),
                    normalized.getStdDev());

            /* Huffman coded data */
            HuffmanEncoder.encode(token, wsqImage);

            /* EOI - End of image */
            wsqImage.writeShort(WsqMarker.EOI_WSQ.code);


        } catch (IOException e) {
            // Write failures become OUTPUT_STREAM_WRITE_ERROR with the IOException as cause.
            throw new WsqException(WsqExceptionCode.OUTPUT_STREAM_WRITE_ERROR, e);
        }
    }

    @Override
    public void encode(DataOutput wsqImage, RawImage rawImage, String... comments)
            throws WsqException {
        encode(wsqImage, rawImage, DEFAULT_BIT_RATE, comments);
    }

    @Override
    public void encode(OutputStream wsqImage, RawImage rawImage, float bitRate,
                       String... comments) throws WsqException {
        if (wsqImage == null) {
            throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_OUTPUT_STREAM,
                    "OutputStream wsqImage cannot be null");
        }
        // DataOutputStream passes writes straight to the caller's stream and is not closed here,
        // so the caller keeps ownership of the stream.
        encode((DataOutput) new DataOutputStream(wsqImage), rawImage, bitRate, comments);
    }

    @Override
    public void encode(OutputStream wsqImage, RawImage rawImage, String... comments)
            throws WsqException {
        if (wsqImage == null) {
            throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_OUTPUT_STREAM,
                    "OutputStream wsqImage cannot be null");
        }
        encode((DataOutput) new DataOutputStream(wsqImage), rawImage, DEFAULT_BIT_RATE, comments);
    }

    @Override
    public byte[] encode(RawImage rawImage, float bitRate,
                         String... comments) throws WsqException {

        // Collects the whole encoded image in memory and returns a copy of the bytes.
        ByteArrayOutputStream wsqImage = new ByteArrayOutputStream();
        encode(wsqImage, rawImage, bitRate, comments);
        return wsqImage.toByteArray();
    }

    @Override
    public byte[] encode(RawImage rawImage, String... comments) throws WsqException {

        ByteArrayOutputStream wsqImage = new ByteArrayOutputStream();
        encode(wsqImage, rawImage, comments);
        return wsqImage.toByteArray();
    }

    @Override
    public void setMinPixelsPerThread(int minPixelsPerThread) {
        // Writes the same static ParallelConfig setting that WsqDecoderJava's setter changes, so
        // it affects both directions.
        ParallelConfig.setMinPixelsPerThread(minPixelsPerThread);
    }

    @Override
    public void setNumLogicalProcessors(int numLogicalProcessors) {
        ParallelConfig.setNumLogicalProcessors(numLogicalProcessors);
    }

    public static WsqEncoder getInstance() {
        return INSTANCE;
    }
}
