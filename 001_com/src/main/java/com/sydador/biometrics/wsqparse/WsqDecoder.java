/*
 * Decodes WSQ-compressed grayscale images from a byte array, a DataInput or an InputStream, and
 * each public entry point fixes a DecodeMode that sets how far decoding goes. Byte arrays and
 * streams are funnelled into decodeInput. It reads the start marker, then table segments up to the
 * frame marker, then the frame header, and unless only the header is wanted it Huffman-decodes the
 * coefficients, dequantizes them, runs wavelet synthesis and converts the result to 8-bit pixels.
 * One ParseState carries the tables and COM strings collected early into the later stages. The
 * mode then picks which of four nested result classes wraps the header, comments, bitmap and debug
 * data.
 */
package com.sydador.biometrics.wsqparse;

import com.sydador.license.LicenseManager;
import com.sydador.license.LicenseUtil;
import com.sydador.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * <P>
 * The entry point into this decoder is generally one of the {@link #decode(InputStream)} or
 * associated static methods.  These accept data in the form of a byte[],
 * a {java.io.DataInput} or a {java.io.InputStream}.
 * </P><P>
 * When a {java.io.DataInput} is passed in, this decoder will read data
 * nearly on a byte per byte basis and performs no buffering of its own.
 * If the DataInput is also a {java.io.InputStream} or 
 * {java.io.RandomAccessFile}, other wrapper classes, such as a buffering
 * stream, may be applied to the stream prior to this decoder attempting
 * to read.
 * </P>
 */
public class WsqDecoder {
	
	//license flag, checked once when the class is loaded
	private static boolean licensed = true;
	static {
		// The license manager is consulted only when the flag starts out false, and the check runs
		// under a lock on the LicenseManager class.
		if (!licensed) {
			synchronized(LicenseManager.class) {
				licensed = LicenseUtil.getLicenseManager().isLicenseValid("sydador.wsqparse");
			}
		}
	}
	
	/**
	 * Each mode carries an ordered list of band indices, and VALIDATION, HEADER and METADATA carry
	 * none. The last index selects the entry of state.bands whose rectangle a thumbnail mode
	 * copies out and whose size becomes the bitmap's size. NORMAL and DEBUG list the same indices
	 * but are not thumbnails.
	 */
	enum DecodeMode {
		/**
		 * Parses the file to check that it can be decoded
		 */
		VALIDATION(false),
		
		/**
		 * Deliver a result that contains only the WSQ header data
		 */
		HEADER(false),
		
		/**
		 * Deliver a result that contains both WSQ and NISTCOM header data
		 */
		METADATA(false),
		
		/**
		 * Deliver a result that contains the smallest thumbnail
		 */
		THUMBNAIL_SMALL(true, 0x13, 0x0f ),
		
		/**
		 * Deliver a result that contains the second smallest thumbnail
		 */
		THUMBNAIL_MEDIUM(true, 0x13, 0x0f, 0x10, 0x11, 0x12, 0x0e ),
		
		/**
		 * Deliver a result that contains the largest thumbnail
		 */
		THUMBNAIL_LARGE(true, 0x13, 0x0f, 0x10, 0x11, 0x12, 0x0e, 0x06, 0x07, 0x08, 0x09, 0x04, 0x0a, 0x0b, 0x0c, 0x0d, 0x05, 0x01 ),
		
		/**
		 * Deliver a result that contains the main image and the header and comment data
		 */
		NORMAL(false, 0x13, 0x0f, 0x10, 0x11, 0x12, 0x0e, 0x06, 0x07, 0x08, 0x09, 0x04, 0x0a, 0x0b, 0x0c, 0x0d, 0x05, 0x01, 0x02, 0x03, 0x00 ),
		
		/**
		 * Deliver a result that contains the main image, metadata and debugging parse data
		 */
		DEBUG(false, 0x13, 0x0f, 0x10, 0x11, 0x12, 0x0e, 0x06, 0x07, 0x08, 0x09, 0x04, 0x0a, 0x0b, 0x0c, 0x0d, 0x05, 0x01, 0x02, 0x03, 0x00 );
		
		private final int[] blockIndices;
		private final int lastBlock;
		private final boolean thumbnail;
		/**
		 * An absent or empty index list gives an empty array and a lastBlock of -1, so
		 * getLastBlock is only meaningful for modes that list indices. The varargs array is stored
		 * as it is, not copied.
		 */
		DecodeMode(boolean thumbnail, int...indices) {
			if (indices == null || indices.length <= 0) {
				blockIndices = new int[0];
				lastBlock = -1;
			} else {
				blockIndices = indices;
				lastBlock = blockIndices[blockIndices.length-1];
			}
			this.thumbnail = thumbnail;
		}
		int getLastBlock() {
			return lastBlock;
		}
		/**
		 * Returns the internal array itself, so a caller that changes it changes the mode's list.
		 */
		int[] getBlocks() {
			return blockIndices;
		}
		boolean isThumbnail() {
			return thumbnail;
		}
	}

	/**
	 * Result for HEADER mode. Every value comes from the frame header alone, and each getter that
	 * would need comments, pixels or debug data throws UnsupportedOperationException.
	 * MetadataResult, ImageResult and DebugResult extend it in that order, each one enabling more
	 * getters.
	 */
	static class HeaderResult implements WsqDecoderResult {
		protected WsqHelper.FrameHeader header;
		private HeaderResult(WsqHelper.FrameHeader header) {
			this.header = header;
		}
		@Override
		public Bitmap getBitmap() {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<String> getComments() {
			throw new UnsupportedOperationException();
		}

		@Override
		public WsqDecoderDebugInfo getDebugInfo() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Always return a value of 8 since WSQ is a grayscale coding format that is always 8-bit
		 */
		@Override
		public int getDepth() {
			return 8;
		}

		@Override
		public int getEncoder() {
			return header.encoder;
		}

		@Override
		public int getHeight() {
			return header.height;
		}

		@Override
		public int getLength() {
			// Uses the header's full dimensions, so a thumbnail result reports the full image size
			// here rather than its bitmap's size. For example, a 500 by 600 header gives 300000.
			return header.width * header.height;
		}

		/**
		 * Always return a value of 1 since WSQ is a lossy compression
		 */
		@Override
		public int getLossyflag() {
			return 1;
		}

		@Override
		public float getMShift() {
			return header.mShift;
		}

		@Override
		public Map<String, String> getNistComments() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getPpi() {
			throw new UnsupportedOperationException();
		}

		@Override
		public float getRScale() {
			return header.rScale;
		}

		@Override
		public int getScannerBlack() {
			return header.black;
		}

		@Override
		public int getScannerWhite() {
			return header.white;
		}

		@Override
		public int getSoftware() {
			return header.software;
		}

		@Override
		public int getWidth() {
			return header.width;
		}
		
	}
	
	/**
	 * Adds the decoded bitmap to the header and comments held by MetadataResult; used for NORMAL
	 * and all three thumbnail modes.
	 */
	static class ImageResult extends MetadataResult implements WsqDecoderResult {
		protected Bitmap bitmap;
		private ImageResult(WsqHelper.FrameHeader header, WsqComments comments, Bitmap bitmap) {
			super(header, comments);
			this.bitmap = bitmap;
			
		}
		@Override
		public Bitmap getBitmap() {
			return this.bitmap;
		}
	}

	/**
	 * Adds the raw debug data to an ImageResult; only DEBUG mode builds one.
	 */
	static class DebugResult extends ImageResult implements WsqDecoderResult {
		WsqDecoderDebugInfo debugInfo;
		private DebugResult(WsqHelper.FrameHeader header, WsqComments comments, Bitmap bitmap, WsqDecoderDebugInfo debugInfo) {
			super(header, comments, bitmap);
			this.debugInfo = debugInfo;
		}
		@Override
		public WsqDecoderDebugInfo getDebugInfo() {
			return debugInfo;
		}
	}
	
	/**
	 * Answers comment, NISTCOM and PPI queries through WsqComments. getPpi gives -1 when the
	 * NISTCOM PPI entry is missing or not an integer.
	 */
	static class MetadataResult extends HeaderResult implements WsqDecoderResult {
		protected WsqComments comments;
		private MetadataResult(WsqHelper.FrameHeader header, WsqComments comments) {
			super(header);
			this.comments = comments;
		}
		@Override
		public Bitmap getBitmap() {
			throw new UnsupportedOperationException();
		}
		@Override
		public List<String> getComments() {
			return this.comments.getComments();
		}
		@Override
		public WsqDecoderDebugInfo getDebugInfo() {
			throw new UnsupportedOperationException();
		}
		@Override
		public Map<String, String> getNistComments() {
			return this.comments.getMetadata();
		}
		@Override
		public int getPpi() {
			return this.comments.getPpi();
		}
	}

	public static WsqDecoderResult decode(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.NORMAL);
	}
	/**
	 * Wraps the array in a stream and closes it quietly afterwards, whether decoding returns or
	 * throws.
	 */
	private static WsqDecoderResult decodeBytes(byte[] bytes, DecodeMode mode) throws WsqParseException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		try {
			return decodeStream(in, mode);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	public static WsqDecoderResult decode(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.NORMAL);
	}
	private static WsqDecoderResult decodeInput(DataInput in, DecodeMode mode) throws WsqParseException {
		try {
			WsqHelper.ParseState state = new WsqHelper.ParseState();

			// The first marker must belong to START_MARKERS; any other value ends decoding with a
			// WsqParseException.
			readMarker(in, Marker.START_MARKERS);
			Marker m;
			// Table segments may come in any number and order, and readTable stores each into
			// state. The SOF_WSQ marker ends the loop without being passed to readTable, and a
			// marker outside TABLE_MARKERS throws.
			do {
				m = readMarker(in, Marker.TABLE_MARKERS);
				if (m == Marker.SOF_WSQ) {
					break;
				}
				readTable(in, state, m);
			} while(true);
			
			//Start frame now
			WsqHelper.FrameHeader header = readHeader(in);
			final Bitmap bmap;
			int[] decodedHuffmanCodes = null;
			WsqComments comments = null;
			byte[] rawPixels = null;
			// HEADER mode stops right after the frame header, so comments and rawPixels stay null
			// and state.comments is never turned into a WsqComments.
			if (mode != DecodeMode.HEADER) {
			
				final int noPixels = header.width * header.height;
				// initState must run before Huffman decoding, which also takes the total pixel
				// count and the header's software value.
				WsqHelper.initState(state, header.width, header.height);

				decodedHuffmanCodes = HuffmanDecoder.decode(in, state, noPixels, header.software);
				float[] quantizedPixels;
				// VALIDATION and METADATA both stop after Huffman decoding, and only VALIDATION
				// also runs the dequantizer's check on the state.
				if (mode == DecodeMode.VALIDATION) {
					Dequantizer.validate(state);
				}else if (mode == DecodeMode.METADATA) {
					//do nothing
				} else {
					//Dequantize
					quantizedPixels = Dequantizer.dequantize(state, decodedHuffmanCodes, header.width, header.height);
					
					//Perform inverse DWT in place
					WaveletSynthesis.reconstruct(state, quantizedPixels, header.width, mode);
					// Both names alias the reconstructed array, and thumbnail extraction rewrites
					// that same array in place.
					float[] pixels = quantizedPixels;
					float[] actualPixels = pixels;
					
					int noPixelsFinal = pixels.length;
					// The band's rows are packed to the front with a row stride of header.width.
					// For example, with width 100 and a band at x 10, y 5, width 20, height 3: idx
					// is 510 and len is 810, so rows start at 510, 610 and 710 and land at 0, 20
					// and 40. System.arraycopy copes with the overlap inside one array.
					if (mode.isThumbnail()) {
						//copy out the rows/columns that make up the selected subband to
						//the start of the array
						WsqHelper.BandInfo band = state.bands[mode.getLastBlock()];
						noPixelsFinal = band.height * band.width;
						int p = 0;
						int idx = (band.y * header.width) + band.x;
						int len = idx + band.height*header.width;
						int len2 = band.width;
						for (int i=idx; i<len; i+=header.width,p+=len2) {
							System.arraycopy(pixels,  i,  pixels,  p,  len2);
						}
					}
					
					//Convert raw floats to 8-bit grayscale pixels
					rawPixels = PixelConverter.toBytes(actualPixels, noPixelsFinal, header.mShift, header.rScale);
					actualPixels = null;
				}
				
				// Built from the COM strings gathered during the table loop, for every mode except
				// HEADER, VALIDATION included.
				comments = new WsqComments(state);
			}
			
			
			switch(mode) {
			case NORMAL:
				bmap = new Bitmap(rawPixels, header.width, header.height, comments.getPpi(), 8, 1);
				return new ImageResult(header, comments, bmap);
			case VALIDATION:
				// VALIDATION returns null; isValidWsq only looks at whether an exception escaped.
				return null;
			case HEADER:
				return new HeaderResult(header);
			case METADATA:
				return new MetadataResult(header, comments);
			case THUMBNAIL_SMALL:
			case THUMBNAIL_MEDIUM:
			case THUMBNAIL_LARGE:
				// The thumbnail bitmap takes its size from the same band that was packed above, so
				// it matches the converted prefix.
				WsqHelper.BandInfo band = state.bands[mode.getLastBlock()];
				bmap = new Bitmap(rawPixels, band.width, band.height, comments.getPpi(), 8, 1);
				return new ImageResult(header, comments, bmap);
			case DEBUG:
				WsqDecoderDebugInfo debugInfo = new WsqDecoderDebugInfo(
						state.quantTable, decodedHuffmanCodes, state.comments);
				bmap = new Bitmap(rawPixels, header.width, header.height, comments.getPpi(), 8, 1);
				return new DebugResult(header, comments, bmap, debugInfo);
			default:
				throw new WsqParseException("Unknown decode mode");
			}
		} catch (IOException ioex) {
			throw new WsqParseException(ioex.getMessage(), ioex);
		}
	}
	
	public static WsqDecoderResult decode(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.NORMAL);
	}
	/**
	 * A stream that already implements DataInput is used directly; any other is wrapped in a
	 * DataInputStream, which adds no buffering.
	 */
	private static WsqDecoderResult decodeStream(InputStream in, DecodeMode mode) throws WsqParseException {
		if (in instanceof DataInput) {
			return decodeInput((DataInput)in, mode);
		}
		return decodeInput(new DataInputStream(in), mode);
	}
	
	public static WsqDecoderResult decodeHeader(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.HEADER);
	}
	
	public static WsqDecoderResult decodeHeader(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.HEADER);
	}
	
	public static WsqDecoderResult decodeHeader(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.HEADER);
	}
	
	public static WsqDecoderResult decodeMetadata(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.METADATA);
	}
	
	public static WsqDecoderResult decodeMetadata(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.METADATA);
	}
	
	public static WsqDecoderResult decodeMetadata(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.METADATA);
	}

	public static WsqDecoderResult decodeThumbnailLarge(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.THUMBNAIL_LARGE);
	}
	
	public static WsqDecoderResult decodeThumbnailLarge(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.THUMBNAIL_LARGE);
	}
	
	public static WsqDecoderResult decodeThumbnailLarge(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.THUMBNAIL_LARGE);
	}

	public static WsqDecoderResult decodeThumbnailMedium(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.THUMBNAIL_MEDIUM);
	}
	
	public static WsqDecoderResult decodeThumbnailMedium(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.THUMBNAIL_MEDIUM);
	}
	
	public static WsqDecoderResult decodeThumbnailMedium(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.THUMBNAIL_MEDIUM);
	}

	public static WsqDecoderResult decodeThumbnailSmall(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.THUMBNAIL_SMALL);
	}
	
	public static WsqDecoderResult decodeThumbnailSmall(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.THUMBNAIL_SMALL);
	}
	
	public static WsqDecoderResult decodeThumbnailSmall(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.THUMBNAIL_SMALL);
	}

	public static WsqDecoderResult decodeWithDebugInfo(byte[] bytes) throws WsqParseException {
		return decodeBytes(bytes, DecodeMode.DEBUG);
	}
	
	public static WsqDecoderResult decodeWithDebugInfo(DataInput in) throws WsqParseException {
		return decodeInput(in, DecodeMode.DEBUG);
	}
	
	public static WsqDecoderResult decodeWithDebugInfo(InputStream in) throws WsqParseException {
		return decodeStream(in, DecodeMode.DEBUG);
	}
	
	private static WsqHelper.FrameHeader readHeader(DataInput in) throws IOException {

		WsqHelper.FrameHeader header = new WsqHelper.FrameHeader();
		
		// The segment length is read and ignored, so the field order below must match the format
		// exactly.
		in.readUnsignedShort(); // header length
		header.black = in.readUnsignedByte();
		header.white = in.readUnsignedByte();
		header.height = in.readUnsignedShort();
		header.width = in.readUnsignedShort();
		
		// mShift and rScale are each stored as a one-byte scale followed by a two-byte raw value
		// and combined by applyDecimalShift.
		int mshiftLen = in.readUnsignedByte();
		int mshiftx = in.readUnsignedShort();
		header.mShift = (float)applyDecimalShift(mshiftx, mshiftLen);
		
		int rscaleLen = in.readUnsignedByte();
		int rscale = in.readUnsignedShort();
		header.rScale = (float)applyDecimalShift(rscale, rscaleLen);
		
		header.encoder = in.readUnsignedByte();
		header.software = in.readUnsignedShort();
		
		return header;
	}

	/**
	 * The 16-bit value is mapped through Marker.fromCode, and a marker outside the expected set
	 * fails with its hex code, for example ffa2 for 0xFFA2.
	 */
	static Marker readMarker(DataInput in, EnumSet<Marker> expected) throws IOException, WsqParseException {
		int markerVal = in.readUnsignedShort();
		Marker marker = Marker.fromCode(markerVal);
		if (!expected.contains(marker)) {
			throw new WsqParseException("Found marker " + Integer.toHexString(markerVal) + " when expecting one of " + expected.toString());
		}
		return marker;
	}

	static void readQuantTable(DataInput in, WsqHelper.ParseState state) throws IOException  {

		// The length is ignored, and exactly one bin center and then 64 pairs of qBin and zBin are
		// read, each pair as a byte plus a short, for 3 + 64 × 6 = 387 bytes after the length.
		in.readUnsignedShort(); //data length
		int expLen = in.readUnsignedByte();
		int binCenterX = in.readUnsignedShort();
		float binCenter = (float)applyDecimalShift(binCenterX, expLen);
		state.quantTable.binCenter = binCenter;
		
		for (int i=0;i<64;i++) {
			expLen = in.readUnsignedByte();
			int qbinx = in.readUnsignedShort();
			state.quantTable.qBin[i] = (float)applyDecimalShift(qbinx, expLen);
			
			expLen = in.readUnsignedByte();
			int zbinx = in.readUnsignedShort();
			state.quantTable.zBin[i] = (float)applyDecimalShift(zbinx, expLen);
		}
		
		// Set only after all 64 pairs have been read, so a truncated table throws before this flag
		// is set.
		state.quantTable.dqtDef = 1;
	}
	
	//Entry point for COM, DHT, DTT, and DQT sections
	static void readTable(DataInput in, WsqHelper.ParseState state, Marker table) throws IOException, WsqParseException {
		
		// Each case consumes its whole segment, so the next readMarker lands on the following
		// marker.
		switch(table) {
		case DTT_WSQ:
			readTransformTable(in, state);
			return;
		case DQT_WSQ:
			readQuantTable(in, state);
			return;
		case DHT_WSQ:
			HuffmanTableReader.read(in, state);
			return;
		case COM_WSQ:
			// COM text is only collected here; it is parsed into NISTCOM metadata or plain
			// comments later, when WsqComments is built from the state.
			String comment = WsqComments.readComment(in, state);
			state.comments.add(comment);
			return;
		default:
			throw new WsqParseException("Unknown table marker: " + Integer.toHexString(table.code));
		}
	}

	/**
	 * Any Throwable, runtime errors included, counts as invalid. The bytes are decoded in full
	 * except for dequantization, wavelet synthesis and pixel conversion.
	 */
	public static boolean isValidWsq(byte[] bytes) {
		try {
			decodeBytes(bytes, DecodeMode.VALIDATION);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	public static boolean isValidWsq(DataInput in) {
		try {
			decodeInput(in, DecodeMode.VALIDATION);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	public static boolean isValidWsq(InputStream in) {
		try {
			decodeStream(in, DecodeMode.VALIDATION);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

}
