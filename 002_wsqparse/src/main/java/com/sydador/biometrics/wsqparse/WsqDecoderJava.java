/*
 * Decodes WSQ streams into a header, comments and pixel data, with a DecodeMode choosing how far
 * decoding goes. Every public entry point funnels through decodeBytes or decodeStream into
 * decodeInput. decodeInput reads the SOI marker and hands comment and table segments to
 * readSegment until SOF. It then reads the frame header and, depending on the mode,
 * Huffman-decodes, dequantizes, reconstructs and converts to bytes. A fresh Token carries state
 * between these stages, the mode picks which result class wraps it, and thread settings go to
 * static ParallelConfig state.
 */
package com.sydador.biometrics.wsqparse;

import com.sydador.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class WsqDecoderJava implements WsqDecoder {
    /**
     * Result for NORMAL and thumbnail modes; holds the pixels plus the inherited header and
     * comments, with the resolution taken from the comments through Comment.getPpi.
     */
    static class Result extends ResultMetadata implements WsqDecoderResult {
        private final RawImage raw;

        /**
         * Full image: width and height come from the frame header.
         */
        private Result (Token token) {
            super(token);
            int ppi = Comment.getPpi(token.comments);
            this.raw = new RawImage(token.pixels, this.header.getWidth(), this.header.getHeight(), ppi);
        }

        /**
         * Thumbnail: decodeInput passes the mode's last subband, the same one whose rows it packed
         * at the start of token.pixels, so the subband's width and height describe those pixels.
         */
        private Result (Token token, int subbandIndex) {
            super(token);
            SubbandList.Subband subband = token.treeNodes[subbandIndex];
            int ppi = Comment.getPpi(token.comments);
            this.raw = new RawImage(token.pixels, subband.width, subband.height, ppi);
        }

        @Override
        public RawImage getRawImage () {
            return raw;
        }
    }

    /**
     * Built only in DEBUG mode; it also exposes the quantization table and the coefficient array
     * produced by the Huffman stage.
     */
    static class ResultDebug extends Result {
        private final int[] decodedHuffmanData;
        private final QuantizationTable quantizationTable;

        ResultDebug (Token token) {
            super(token);
            this.quantizationTable = token.quantization;
            this.decodedHuffmanData = token.coefficients;
        }

        int[] getDecodedHuffmanData () {
            return decodedHuffmanData;
        }

        QuantizationTable getQuantizationTable () {
            return quantizationTable;
        }
    }

    /**
     * Result for HEADER mode: only the frame header is kept, and the comment and image getters
     * return null.
     */
    static class ResultHeader implements WsqDecoderResult {
        protected final WsqHeader header;

        private ResultHeader (Token token) {
            this.header = token.header;
        }

        @Override
        public List<String> getComments () {
            return null;
        }

        @Override
        public WsqHeader getHeader () {
            return header;
        }

        @Override
        public RawImage getRawImage () {
            return null;
        }

    }

    /**
     * Result for METADATA mode, adding the token's comment list; getRawImage still returns null
     * from ResultHeader.
     */
    static class ResultMetadata extends ResultHeader implements WsqDecoderResult {
        protected final List<String> comments;

        private ResultMetadata (Token token) {
            super(token);
            this.comments = token.comments;
        }

        @Override
        public List<String> getComments () {
            return comments;
        }

        @Override
        public WsqHeader getHeader () {
            return header;
        }
    }

    /**
     * Each mode lists subband indices into token.treeNodes in order, and the final entry is the
     * subband whose size sets a thumbnail's output. VALIDATION, HEADER and METADATA list none, so
     * their last subband is -1. NORMAL and DEBUG list the same twenty indices, 0 to 19, but are
     * not thumbnails, so no cropping or rescaling is applied to them.
     */
    enum DecodeMode {
        VALIDATION(false),
        HEADER(false),
        METADATA(false),
        /**
         * Each larger thumbnail extends the smaller one's list; small ends at 15, medium at 14 and
         * large at 1.
         */
        THUMBNAIL_SMALL(true, 19, 15),
        THUMBNAIL_MEDIUM(true, 19, 15, 16, 17, 18, 14),
        THUMBNAIL_LARGE(true, 19, 15, 16, 17, 18, 14, 6, 7, 8, 9, 4, 10, 11, 12, 13, 5, 1),
        NORMAL(false, 19, 15, 16, 17, 18, 14, 6, 7, 8, 9, 4, 10, 11, 12, 13, 5, 1, 2, 3, 0),
        DEBUG(false, 19, 15, 16, 17, 18, 14, 6, 7, 8, 9, 4, 10, 11, 12, 13, 5, 1, 2, 3, 0);

        private final boolean thumbnail;
        private final int[] subbands;
        private final int lastSubband;

        /**
         * Null or empty varargs give an empty array and lastSubband -1; otherwise the array is
         * kept as passed.
         */
        DecodeMode (boolean thumbnail, int... subbands) {
            if (subbands == null || subbands.length <= 0) {
                this.subbands = new int[0];
                this.lastSubband = -1;
            } else {
                this.subbands = subbands;
                this.lastSubband = subbands[subbands.length - 1];
            }
            this.thumbnail = thumbnail;
        }

        int getLastSubband () {
            return lastSubband;
        }

        int[] getSubbands () {
            return subbands;
        }

        boolean isThumbnail () {
            return thumbnail;
        }
    }

    /**
     * Shared singleton; the decoder has no instance fields, and each decode builds its own Token.
     */
    private static final WsqDecoder INSTANCE = new WsqDecoderJava();

    private WsqDecoderJava () {
    }

    @Override
    public WsqDecoderResult decode (byte[] wsqImage) throws WsqException {
        return decodeBytes(wsqImage, DecodeMode.NORMAL);
    }

    @Override
    public WsqDecoderResult decode (DataInput wsqImage) throws WsqException {
        return decodeInput(wsqImage, DecodeMode.NORMAL);
    }

    @Override
    public WsqDecoderResult decode (InputStream wsqImage) throws WsqException {
        return decodeStream(wsqImage, DecodeMode.NORMAL);
    }

    /**
     * Stops right after the frame header: segments before SOF are still parsed, but the presence
     * of transform and quantization tables is not checked and no image data is read.
     */
    @Override
    public WsqHeader decodeHeader (byte[] wsqImage) throws WsqException {
        return decodeBytes(wsqImage, DecodeMode.HEADER).getHeader();
    }

    @Override
    public WsqHeader decodeHeader (DataInput wsqImage) throws WsqException {
        return decodeInput(wsqImage, DecodeMode.HEADER).getHeader();
    }

    @Override
    public WsqHeader decodeHeader (InputStream wsqImage) throws WsqException {
        return decodeStream(wsqImage, DecodeMode.HEADER).getHeader();
    }

    /**
     * Reads the Huffman data and checks the tables, then stops before dequantization; the header
     * and comments are repackaged as WsqMetadata.
     */
    @Override
    public WsqMetadata decodeMetadata (byte[] wsqImage) throws WsqException {
        WsqDecoderResult result = decodeBytes(wsqImage, DecodeMode.METADATA);
        return new WsqMetadata(result.getHeader(), result.getComments());
    }

    @Override
    public WsqMetadata decodeMetadata (DataInput wsqImage) throws WsqException {
        WsqDecoderResult result = decodeInput(wsqImage, DecodeMode.METADATA);
        return new WsqMetadata(result.getHeader(), result.getComments());
    }

    @Override
    public WsqMetadata decodeMetadata (InputStream wsqImage) throws WsqException {
        WsqDecoderResult result = decodeStream(wsqImage, DecodeMode.METADATA);
        return new WsqMetadata(result.getHeader(), result.getComments());
    }

    /**
     * Large, medium and small thumbnails reconstruct progressively shorter subband lists, and
     * decodeInput divides the header's rScale by 2, 4 or 8 respectively.
     */
    @Override
    public WsqDecoderResult decodeThumbnailLarge (byte[] wsqImage) throws WsqException {
        return decodeBytes(wsqImage, DecodeMode.THUMBNAIL_LARGE);
    }

    @Override
    public WsqDecoderResult decodeThumbnailLarge (DataInput wsqImage) throws WsqException {
        return decodeInput(wsqImage, DecodeMode.THUMBNAIL_LARGE);
    }

    @Override
    public WsqDecoderResult decodeThumbnailLarge (InputStream wsqImage) throws WsqException {
        return decodeStream(wsqImage, DecodeMode.THUMBNAIL_LARGE);
    }

    @Override
    public WsqDecoderResult decodeThumbnailMedium (byte[] wsqImage) throws WsqException {
        return decodeBytes(wsqImage, DecodeMode.THUMBNAIL_MEDIUM);
    }

    @Override
    public WsqDecoderResult decodeThumbnailMedium (DataInput wsqImage) throws WsqException {
        return decodeInput(wsqImage, DecodeMode.THUMBNAIL_MEDIUM);
    }

    @Override
    public WsqDecoderResult decodeThumbnailMedium (InputStream wsqImage) throws WsqException {
        return decodeStream(wsqImage, DecodeMode.THUMBNAIL_MEDIUM);
    }

    @Override
    public WsqDecoderResult decodeThumbnailSmall (byte[] wsqImage) throws WsqException {
        return decodeBytes(wsqImage, DecodeMode.THUMBNAIL_SMALL);
    }

    @Override
    public WsqDecoderResult decodeThumbnailSmall (DataInput wsqImage) throws WsqException {
        return decodeInput(wsqImage, DecodeMode.THUMBNAIL_SMALL);
    }

    @Override
    public WsqDecoderResult decodeThumbnailSmall (InputStream wsqImage) throws WsqException {
        return decodeStream(wsqImage, DecodeMode.THUMBNAIL_SMALL);
    }

    /**
     * Any Throwable from decoding, including runtime errors from malformed data, yields false;
     * VALIDATION runs the Huffman decode and table checks but no reconstruction.
     */
    @Override
    public boolean isValidWsq(byte[] wsqImage) {
        try {
            decodeBytes(wsqImage, DecodeMode.VALIDATION);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isValidWsq(DataInput wsqImage) {
        try {
            decodeInput(wsqImage, DecodeMode.VALIDATION);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isValidWsq(InputStream wsqImage) {
        try {
            decodeStream(wsqImage, DecodeMode.VALIDATION);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Writes static ParallelConfig state, so the value also applies to every other decode and to
     * WsqEncoderJava's setter of the same name.
     */
    @Override
    public void setMinPixelsPerThread(int minPixelsPerThread) {
        ParallelConfig.setMinPixelsPerThread(minPixelsPerThread);
    }

    @Override
    public void setNumLogicalProcessors (int numLogicalProcessors) {
        ParallelConfig.setNumLogicalProcessors(numLogicalProcessors);
    }

    /**
     * Does the same work as isValidWsq but lets the WsqException propagate; the null result of
     * VALIDATION mode is discarded.
     */
    @Override
    public void validateWsq(byte[] wsqImage) throws WsqException {
        decodeBytes(wsqImage, DecodeMode.VALIDATION);
    }

    @Override
    public void validateWsq(DataInput wsqImage) throws WsqException {
        decodeInput(wsqImage, DecodeMode.VALIDATION);
    }

    @Override
    public void validateWsq(InputStream wsqImage) throws WsqException {
        decodeStream(wsqImage, DecodeMode.VALIDATION);
    }

    /**
     * Wraps the array in a ByteArrayInputStream and closes it quietly afterwards, whatever
     * decodeStream throws.
     */
    private static WsqDecoderResult decodeBytes(byte[] bytes, DecodeMode mode)
            throws WsqException {

        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            return decodeStream(stream, mode);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    private static WsqDecoderResult decodeInput(DataInput input,
                                                DecodeMode mode) throws WsqException {

        // Null arguments are reported as WsqException with their own codes rather than failing
        // later inside the readers.
        if (input == null) {
            throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_IMAGE_BYTES,
                    "Input image cannot be null");
        }
        if (mode == null) {
            throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_DECODER_MODE,
                    "Decoder mode cannot be null");
        }
        try {
            // This token object is created at the beginning and gets passed around
            // as information is created along the decoding process.
            Token token = new Token();
            /**
             * Start SOI marker (Start of Image)
             */
            WsqMarker.readExpected(input, WsqMarker.soiSet);
            // Comment and table segments may come in any order and number before SOF, each stored
            // into the token by readSegment; SOF ends the loop before readSegment is reached, and
            // readSegment has no case for it.
            while (true) {
                /**
                 * COM and Table segments
                 */
                WsqMarker headerMarker = WsqMarker.readExpected(input, WsqMarker.headerSet);
                /**
                 * Start SOF marker (Start of Frame)
                 */
                if (headerMarker == WsqMarker.SOF_WSQ)
                    break;

                readSegment(input, token, headerMarker);
            }
            // The frame header is read right after SOF and stored on the token before any mode
            // check, so every mode's result can return it.
            WsqHeader header = token.header = WsqHeaderIo.readHeader(input);
            /**
             * skip the remaining steps if mode == HEADER
             */
            if (mode != DecodeMode.HEADER) {

                // Token.initialize needs the width and height from the header, so it must follow
                // readHeader.
                Token.initialize(token, header.getWidth(), header.getHeight());
                /**
                 * decodeHuffmanBlock
                 */
                token.coefficients = WsqHuffmanDecoder.decodeHuffmanBlock(input, token);

                /**
                 * Check required tables and segments are present
                 */
                if (token.transformTable == null) {
                    // These checks run after Huffman decoding, so a stream missing either table
                    // still reads all of its Huffman data before failing.
                    throw new WsqException(WsqExceptionCode.MISSING_TRANSFORM_TABLE,
                            "Missing Transform Table");
                }
                if (token.quantization == null) {
                    throw new WsqException(WsqExceptionCode.MISSING_QUANTIZATION_TABLE,
                            "Missing quanitzation table");
                }

                // VALIDATION and METADATA stop here with the coefficients decoded; every other
                // mode goes on to build pixels.
                if (mode != DecodeMode.VALIDATION && mode != DecodeMode.METADATA) {
                    /**
                     * Dequantize the decoded coefficients
                     */
                    token.imageData = WaveletDecomposer.dequantize(token);

                    /**
                     * Wavelet reconstruction of the subbands required by the mode
                     */
                    ParallelConfig.reconstruct(token, mode);
                    /**
                     * For thumbnails, copy the rows of the last subband of the mode
                     * to the start of the reconstructed buffer.
                     */
                    int numPixels = token.imageData.length;
                    // Example: with a header rScale of 10.0, THUMBNAIL_SMALL converts with 1.25,
                    // THUMBNAIL_MEDIUM with 2.5 and THUMBNAIL_LARGE with 5.0.
                    float rScale = header.getrScale();
                    if (mode.isThumbnail()) {
                        // Each level of the transform doubles the values of its low-pass quadrant.
                        rScale /= mode == DecodeMode.THUMBNAIL_SMALL ? 8 : mode == DecodeMode.THUMBNAIL_MEDIUM ? 4 : 2;
                        // The subband rectangle's rows are copied one after another to the front
                        // of imageData, and numPixels shrinks to that rectangle. Example: with
                        // image width 500 and a 32 by 40 subband at x 0, y 0, row r moves from
                        // offset r*500 to r*32 and numPixels becomes 1280. A row's destination
                        // never passes its source, so no row is overwritten before it is copied.
                        SubbandList.Subband subband = token.treeNodes[mode.getLastSubband()];
                        numPixels = subband.height * subband.width;
                        int src = subband.y * header.getWidth() + subband.x, dest = 0;

                        for (final int endSrc = src + subband.height * header.getWidth();
                             src < endSrc; src += header.getWidth(), dest += subband.width) {

                            System.arraycopy(token.imageData, src, token.imageData, dest, subband.width);
                        }
                    }

                    /**
                     * Convert floating point data to unsigned byte pixels
                     */
                    token.pixels = ImageQuantizer.quantizeToBytes(token.imageData, numPixels,
                            header.getmShift(), rScale);
                    token.imageData = null; // Help GC
                }
            }
            // TODO: set the comments and pixels to null in token when not required for the different cases
            // to triggger GC
            switch (mode) {
                // DEBUG keeps the coefficients and the quantization table, NORMAL returns the
                // full-size image, thumbnails pass the mode's last subband so the result takes its
                // size, and VALIDATION returns null, which validateWsq and isValidWsq discard.
                case DEBUG:
                    return new ResultDebug(token);
                case HEADER:
                    return new ResultHeader(token);
                case METADATA:
                    return new ResultMetadata(token);
                case NORMAL:
                    return new Result(token);
                case THUMBNAIL_SMALL:
                case THUMBNAIL_MEDIUM:
                case THUMBNAIL_LARGE:
                    return new Result(token, mode.getLastSubband());
                case VALIDATION:
                    return null;
                    
                default:
            }
        } catch (IOException ex) {
            // Read failures, including a stream that ends early, become INPUT_STREAM_READ_ERROR
            // with the original exception as cause; a WsqException thrown by any stage passes
            // through unchanged.
            throw new WsqException(WsqExceptionCode.INPUT_STREAM_READ_ERROR,
                    ex.getMessage(), ex);
        }

        // Reached only when the switch returns nothing for the given mode.
        throw new WsqException(WsqExceptionCode.ILLEGAL_ARGUMENT_DECODER_MODE,
                "Unknown decode mode");
    }

    private static WsqDecoderResult decodeStream(InputStream stream, DecodeMode mode)
            throws WsqException {

        // A stream that already implements DataInput, such as a DataInputStream, is used directly,
        // and others are wrapped; the stream is not closed here, so the caller keeps ownership.
        if (stream instanceof DataInput) {
            return decodeInput((DataInput) stream, mode);
        }
        return decodeInput(new DataInputStream(stream), mode);
    }

    /**
     * Package-level entry for DEBUG mode, whose ResultDebug exposes intermediate decoding data.
     */
    static WsqDecoderResult decodeWithDebugInfo(byte[] wsqImage) throws WsqException {
        return decodeBytes(wsqImage, DecodeMode.DEBUG);
    }

    static WsqDecoderResult decodeWithDebugInfo(InputStream wsqImage) throws WsqException {
        return decodeStream(wsqImage, DecodeMode.DEBUG);
    }

    public static WsqDecoder getInstance () {
        return INSTANCE;
    }

    /**
     * This method is used to read in comments and tables
     */
    static void readSegment(DataInput input, Token token, WsqMarker m)
            throws IOException, WsqException {

        // Each comment or table marker hands the input to its reader, which consumes that segment
        // and stores the result on the token; any other marker raises the code WsqMarker maps it
        // to, with the marker code in hex in the message.
        switch (m) {
            case COM_WSQ:
                Comment.readComment(input, token);
                break;
            case DHT_WSQ:
                HuffmanTable.readTables(input, token);
                break;
            case DQT_WSQ:
                QuantizationTable.read(input, token);
                break;
            case DTT_WSQ:
                TransformTable.read(input, token);
                break;
            default:
                WsqExceptionCode code = WsqMarker.toUnexpectedExceptionCode(m);
                throw new WsqException(code, "Invalid table or comment marker: "
                        + Integer.toHexString(m.code));
        }
    }
}
