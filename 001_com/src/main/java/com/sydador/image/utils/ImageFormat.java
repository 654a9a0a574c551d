/*
 * Catalogues the image formats the program knows, each with a compression code, a short type name,
 * a default bit rate, an encode flag and file extensions. A static block builds three read-only
 * reverse maps, keyed by type name, code and extension, once when the enum loads, and the lookup
 * methods read them. getImageFormat identifies bytes by their leading signature, for most formats
 * also trying a full decode, and can fall back to a raw-pixel heuristic. The File and InputStream
 * overloads read all data into memory and pass it to the byte-array version.
 */
package com.sydador.image.utils;

import com.sydador.biometrics.pgmparse.PGMDecoder;
import com.sydador.biometrics.wsqparse.WsqDecoderJava;
import com.sydador.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ImageFormat {
	/**
	 * Codes are not unique: WSQ, WSQ20 and FAX share 1, JPEG and VECTOR share 2, and JPEG_2000 and
	 * JPEGL_2000 share 5; the code map keeps the first declared, so lookupByCode(1) gives WSQ.
	 */
	RAW(0, "NONE", 1, true, "raw"), 
	WSQ(1, "WSQ", 0.75f, true, "wsq"), 
	WSQ20(1, "WSQ20", 0.75f, true, "wsq"),  
	JPEG(2, "JPEGB", 1.0f, true, "jpg", "jpeg"), 
	JPEGB(3, "JPEGB", 1, true, "jpg"), 
	JPEGL(4, "JPEGL", 1, true, "jpg"),
	JPEG_2000(5, "JP2", 1.0f, true, "jp2"),
	JPEGL_2000(5, "JP2L", 1.0f, true, "jp2l"),
	PNG(6, "PNG", 1.0f, true, "png"), 
	BITMAP(90, "BMP", 1, true, "bmp"),
	TIFF(91, "TIFF", 1, true, "tiff"),
	PGM(92, "PGM", 1, true, "pgm"),
	FAX(1, "FAX", 1, true, "fax"), 
	VECTOR(2, "VECTOR", 1, false,"vec"),
	/**
	 * No extension maps to UNKNOWN; lookupByCode(99) does.
	 */
	UNKNOWN(99, "", 1, false);

	/**
	 * EXPORT_FORMATS is INPUT_FORMATS without VECTOR; WSQ20, JPEGB, JPEGL, JPEGL_2000, PGM and
	 * UNKNOWN are in neither set.
	 */
	public final static EnumSet<ImageFormat> INPUT_FORMATS = 
			EnumSet.of(RAW, WSQ, JPEG, JPEG_2000, VECTOR, PNG, BITMAP, TIFF, FAX);
	
	public final static EnumSet<ImageFormat> EXPORT_FORMATS = 
			EnumSet.of(RAW, WSQ, JPEG, JPEG_2000, PNG, BITMAP, TIFF, FAX);
	
	private final static Map<String, ImageFormat> cgaRevLookup;
	private final static Map<Integer, ImageFormat> codeRevLookup;
	private final static Map<String, ImageFormat> extensionRevLookup;
	
	static {
		int cnt = ImageFormat.values().length;
		
		int extCnt = 0;
		for (ImageFormat f : ImageFormat.values()) {
			// Only a capacity hint for the extension map: 2 to the power of each format's
			// extension count, so JPEG with two extensions adds 4 and UNKNOWN with none adds 1.
			extCnt += (int) Math.pow(2, f.extensions.length);
		}
		
		Map<String, ImageFormat> cgaTempMap = new HashMap<>(cnt);
		Map<Integer, ImageFormat> codeTempMap = new HashMap<>(cnt);
		Map<String, ImageFormat> extensionTempMap = new HashMap<>(extCnt);
		
		for (ImageFormat f : ImageFormat.values()) {
			// Keys are upper-cased, and a later constant with the same key replaces an earlier
			// one.
			cgaTempMap.put(f.cga.toUpperCase(), f);
			
			Integer integerCode = Integer.valueOf(f.compressionCode);
			// The first declared constant keeps a shared code.
			if (!codeTempMap.containsKey(integerCode)) {
				codeTempMap.put(integerCode, f);
			}
			
			for (String ext : f.extensions) {
				// The first declared constant keeps a shared extension, so "jpg" maps to JPEG
				// rather than JPEGB or JPEGL, and "wsq" maps to WSQ. The check uses the extension
				// as written while the key is lower-cased; these agree because every listed
				// extension is already lower case.
				if (!extensionTempMap.containsKey(ext)) {
					extensionTempMap.put(ext.toLowerCase(), f);
				}
			}
		}
		
		// JPEG's own type name "JPEGB" ends up mapped to JPEGB, so without this entry lookupByCga
		// could never return JPEG.
		cgaTempMap.put("JPEG", JPEG);
		
		// The filled maps are wrapped read-only, so later lookups cannot change them.
		cgaRevLookup = Collections.unmodifiableMap(cgaTempMap);
		codeRevLookup = Collections.unmodifiableMap(codeTempMap);
		extensionRevLookup = Collections.unmodifiableMap(extensionTempMap);
	}

	
	/**
	 * Signatures are held as unsigned values from 0 to 255 and compared by doesHeaderMatch against
	 * the first bytes of an image.
	 */
	private final static int[] BMP_HEADER = new int[]{0x42,0x4D};
	private final static int[] JPG_HEADER = new int[]{0xFF,0xD8};
	private final static int[] JP2_HEADER = new int[]{0x0,0x0,0x0,0xC,0x6A,0x50,0x20,0x20,0x0D,0x0A,0x87,0x0A,0x0,0x0,0x0,0x14,0x66,0x74,0x79,0x70,0x6A,0x70,0x32};
	private final static int[] WSQ_HEADER = new int[]{0xFF,0xA0};
	private final static int[] PNG_HEADER = new int[]{0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
	private final static int[] TIFF_HEADER1 = new int[]{0x49, 0x49, 0x00, 0x2A}; //II 42
	private final static int[] TIFF_HEADER2 = new int[]{0x4D, 0x4D, 0x00, 0x2A}; //MM 42
	private final static int[] TIFF_HEADER3 = new int[]{0x49, 0x49, 0x2A, 0x00}; //II 42
	private final static int[] PGM_HEADER = new int[]{'P','5'};



	private boolean encode;

	private int compressionCode;
	private String cga;
	private final String[] extensions;
	private final float defaultBitRate;

	private ImageFormat(int code, String type, float defaultBitRate, boolean canEncode, String... extensions) {
		this.compressionCode = code;
		this.cga = type;
		this.extensions = extensions;
		this.defaultBitRate = defaultBitRate;
		this.encode = canEncode;
	}
	
	public String getCga() {
		return cga;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	/**
	 * Only the three JPEG constants report "JPEG"; every other format, JPEG 2000 included, gives
	 * null.
	 */
	public String getCompressionType() {
		if (isJpg()) {
			return "JPEG";
		} else {
			return null;
		}
	}

	public float getDefaultBitRate() {
		return defaultBitRate;
	}
	
	public String[] getExtensions() {
		return extensions;
	}
	
	/**
	 * Compares ourselves to another type to find a similar type.
	 * 
	 * @param format
	 * @return
	 */
	public boolean isEquivalent(ImageFormat format) {
		
		if(this == format) {
			return true;
		}
		// format must not be null, because it is dereferenced here.
		if(isWsq() && format.isWsq()) {
			return true;
		}
		// WSQ and WSQ20 have already matched above. JPEG and JPEGL match here because both list
		// "jpg" first, while JPEG_2000 ("jp2") and JPEGL_2000 ("jp2l") do not. Type names are
		// compared only when a side has no extensions, as with UNKNOWN.
		if(getExtensions() != null && getExtensions().length > 0 && format.getExtensions() != null && format.getExtensions().length > 0) {
			return getExtensions()[0].equals(format.getExtensions()[0]);
		} else if(getCga().equals(format.getCga())) {
			return true;
		}
		return false;
	}
	
	public boolean isJpg() {
		switch (this) {
			case JPEG:
			case JPEGB:
			case JPEGL:
				return true;
			default: 
				return false;
		}
	}
	
	public boolean isJpg2000() {
		switch (this) {
		case JPEG_2000:
		case JPEGL_2000:
			return true;
		default: 
			return false;
		}
	}
	
	public boolean isLossless() {
		switch (this) {
		case JPEGL:
		case JPEGL_2000:
			return true;
		default: 
			return false;
		}
	}
	
	public boolean isSupportedEbts() {
		// Codes 90 and above (BITMAP 90, TIFF 91, PGM 92, UNKNOWN 99) give false; every other
		// constant is below 90.
		return compressionCode < 90;
	}
	
	public boolean isWsq() {
		switch (this) {
			case WSQ:
			case WSQ20:
				return true;
			default: 
				return false;
		}
	}
	private static boolean canDecompressImage(byte[] data, ImageFormat format) {	
		// Confirms a signature guess by decoding the whole image, and any exception counts as
		// false. Formats with no case here, such as JPEG_2000 or RAW, always give false.
		switch (format) {
			case JPEG:
			case JPEGB:
			case BITMAP:
			case PNG:
			case TIFF:
				ByteArrayInputStream inputStream = null;
				try {
					inputStream = new ByteArrayInputStream(data);
					PortableImageFactory.create(inputStream, -1, -1, format);
					return true;
				} catch(Exception e) {
					return false;
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			case WSQ:
			case WSQ20:
				return WsqDecoderJava.getInstance().isValidWsq(data);
			case PGM:
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				try {
					PGMDecoder.decode(new DataInputStream(bais));
					return true;
				} catch(Exception e) {
					return false;
				} finally {
					IOUtils.closeQuietly(bais);
				}

			default: 
				return false;
			
		}
	}
	
	/**
	 * Determines if an image header matches a known header type.
	 * 
	 * @param image The image to compare the header of
	 * @param header The header value in the form of {0xFF,0xD8}.
	 * @return 
	 */
	private static boolean doesHeaderMatch(byte[] image, int[] header) {
		boolean isMatch = false;
		// The image must be strictly longer than the signature, so a two-byte array equal to
		// {0xFF,0xD8} does not match; a null image gives false.
		if(image != null && image.length > header.length) {
			isMatch = true;
			for(int i=0;i<header.length && isMatch;i++) {
				// Masking turns the signed byte into 0 to 255, so byte -1 equals 0xFF; the loop
				// stops at the first mismatch.
				isMatch &= header[i] == (image[i] & 0xFF);
			}
		}
		return isMatch;
	}

	/**
	 * Returns the set of all export-able image formats.
	 * 
	 * @return
	 */
	public static EnumSet<ImageFormat> getExportFormats() {
		return EXPORT_FORMATS;
	}

	/**
	 * Determines the image format of the file based on file header analysis.
	 * 
	 * @param image Byte array
	 * @param considerRaw if true, data that roughly matches the format of a raw image 
	 * is reported as RAW.
	 * 
	 * @return
	 */
	public static ImageFormat getImageFormat(byte[] image, boolean considerRaw)  {
		// Checks run in this order and the first success wins. JPEG 2000 and PNG are accepted on
		// their signature alone; the others must also decode, and a failed decode falls through to
		// the later checks.
		if(doesHeaderMatch(image, WSQ_HEADER) && canDecompressImage(image, WSQ)) {	
			return WSQ;
		}else if (doesHeaderMatch(image, JP2_HEADER)) {
			return JPEG_2000;
		} else if(doesHeaderMatch(image, JPG_HEADER) && canDecompressImage(image, JPEG)) {
			return JPEG;
		} else if(doesHeaderMatch(image, PNG_HEADER)) {
			return PNG;
		} else if(doesHeaderMatch(image, BMP_HEADER) && canDecompressImage(image, BITMAP)) {
			return BITMAP;
		} else if (doesHeaderMatch(image, PGM_HEADER) && canDecompressImage(image, PGM)) {
			return PGM;
		} else if(
				(doesHeaderMatch(image, TIFF_HEADER1) || 
				doesHeaderMatch(image, TIFF_HEADER2) ||
				doesHeaderMatch(image, TIFF_HEADER3)) && canDecompressImage(image, TIFF)
				) {
			return TIFF;
		} else if(considerRaw) {
			// The threshold is 85/2 = 42.5. Data whose RawImageUtil delta average, at the
			// estimated width, is at most this is reported as RAW; anything else is UNKNOWN.
			float deltaThreshold = 85f/2;
			int width = RawImageUtil.getWidthEstimate(image);
			float score = RawImageUtil.getDeltaAvg(image, width);
			if(score <= deltaThreshold) {
				return RAW;
			}
		}
		return UNKNOWN;
	}
	/**
	 * Determines the image format of the file based on file header analysis.
	 * 
	 * @param image File
	 * @param considerRaw if true, data that roughly matches the format of a raw image 
	 * is reported as RAW.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public static ImageFormat getImageFormat(File image, boolean considerRaw) throws IOException {
		FileInputStream fis = null;
		try {
			// The file stream is closed in finally whether detection returns or throws.
			fis = new FileInputStream(image);
			return getImageFormat(fis, considerRaw);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Determines the image format of the file based on file header analysis.
	 * 
	 * @param image Input Stream
	 * @param considerRaw if true, data that roughly matches the format of a raw image 
	 * is reported as RAW.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public static ImageFormat getImageFormat(InputStream image, boolean considerRaw) throws IOException {
		// The whole stream is read into memory before any signature is checked.
		return getImageFormat(IOUtils.toByteArray(image), considerRaw);
	}

	public static ImageFormat lookupByCga(String cga) {
		if(cga == null) {
			return null;
		}
		// Matching ignores case, and null or an unknown name gives null; "jpeg" gives JPEG and
		// "jpegb" gives JPEGB.
		return cgaRevLookup.get(cga.toUpperCase());
	}
	
	public static ImageFormat lookupByCode(int code) {
		// Gives the first declared constant for a shared code, or null for a code no constant
		// uses.
		return codeRevLookup.get(Integer.valueOf(code));
	}

	public static ImageFormat lookupByExtension(String extension) {
		if(extension == null) {
			return null;
		}
		// Matching ignores case, so "JPG" gives JPEG; null or an unknown extension gives null.
		return extensionRevLookup.get(extension.toLowerCase());
	}
	
	public boolean canEncode() {
		return encode;
	}
}
