package com.sydador.image.utils;

import com.sydador.biometrics.imageparse.ImageParseException;
import com.sydador.biometrics.pgmparse.PGMDecoder;
import com.sydador.biometrics.pgmparse.PGMEncoder;
import com.sydador.biometrics.vectorparse.EBTSVectorDecoder;
import com.sydador.biometrics.wsqparse.RawImage;
import com.sydador.biometrics.wsqparse.WsqDecoderJava;
import com.sydador.biometrics.wsqparse.WsqEncoderJava;
import com.sydador.biometrics.wsqparse.WsqException;
import com.sydador.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import jj2000.j2k.JJ2KImageData;
import jj2000.j2k.util.Jp2EncoderUtil;

/**
 * This is an implementation-agnostic interface for the common platform
 * image implementations. The core idea is to preserve disposability of the
 * image implementations, while providing an abstracted common interface
 * that works across multiple platforms.
 * 
 */
public abstract class PortableImage<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	protected T image;
	protected PortableImageType type;
	protected int width;
	protected int height;
	/**
	 * bitsPerPixel stays null until it is known. Raw decoding sets it directly, to 1, 8 or 24;
	 * otherwise it comes from type, and it stays null if type is null.
	 */
	protected Integer bitsPerPixel = null;

	/**
	 * Decodes the given image data.
	 * 
	 * @param is
	 *            the image data stream
	 * @param rawWidth
	 *            the width of the raw image data (if raw) - all other image
	 *            formats will be self-contained
	 * @param rawHeight
	 *            the height of the raw image data (if raw) - all other image
	 *            formats will be self-contained
	 * @param format
	 *            the format of the incoming data
	 * @throws ImageParseException
	 */
	public PortableImage(InputStream is, int rawWidth, int rawHeight, ImageFormat format) throws ImageParseException {
		this(is, rawWidth, rawHeight, format, false);
	}

	/**
	 * Decodes the given image data.
	 * 
	 * @param is
	 *            the image data stream
	 * @param rawWidth
	 *            the width of the raw image data (if raw) - all other image
	 *            formats will be self-contained
	 * @param rawHeight
	 *            the height of the raw image data (if raw) - all other image
	 *            formats will be self-contained
	 * @param format
	 *            the format of the incoming data
	 * @throws ImageParseException
	 */
	public PortableImage(InputStream is, int rawWidth, int rawHeight, ImageFormat format, boolean thumbnail) throws ImageParseException {
		try {
			if (format == null || format == ImageFormat.UNKNOWN) {
				// An unknown format is detected from the bytes, so the whole stream is buffered
				// and then replaced with an in-memory stream that the decoder can read from the
				// start.
				byte[] bytes = IOUtils.toByteArray(is);
				format = ImageFormat.getImageFormat(bytes, false);
				is = new ByteArrayInputStream(bytes);
			}
			if (format == ImageFormat.RAW) {
				// Only raw data uses the caller's dimensions; every other decoder takes width and
				// height from the data.
				this.width = rawWidth;
				this.height = rawHeight;
				constructRaw(IOUtils.toByteArray(is));
			} else if (format.isJpg2000()) {
				constructJpg2000(IOUtils.toByteArray(is));
			} else if (format.isWsq()) {
				constructWsq(is, thumbnail);
			} else if (format == ImageFormat.PGM) {
				constructPgm(is);
			} else if (format == ImageFormat.VECTOR) {
				constructVector(is);
			} else {
				constructPlatform(is);
			}
		} catch (Exception ex) {
			throw new ImageParseException("Exception decoding image, width=" + width + ", height=" + height + ", format=" + format, ex);
		}
		// This runs after decoding so an explicit raw bit depth, such as 1 for packed data that is
		// stored as gray, is not overwritten by the type's 8.
		if (this.bitsPerPixel == null && type != null) {
			this.bitsPerPixel = type.getBitsPerPixel();
		}
	}

	/**
	 * Creates a blank image of the specified dimensions and color type.
	 * 
	 * @param width
	 *            The width of the image
	 * @param height
	 *            The height of the image
	 * @param type
	 *            The color type of the image
	 */
	public PortableImage(int width, int height, PortableImageType type) {
		this.width = width;
		this.height = height;
		this.type = type;
		this.bitsPerPixel = type == null ? null : type.getBitsPerPixel();
		this.image = createImage(width, height, type);
	}

	/**
	 * Creates a portable image from the given image instance.
	 */
	public PortableImage(T underlyingImage) {
		setImage(underlyingImage);
	}

	private void constructJpg2000(byte[] imageData) throws IOException {
		JJ2KImageData data = Jp2EncoderUtil.decode(imageData);
		this.type = PortableImageType.TYPE_BYTE_GRAY;
		this.width = data.getWidth();
		this.height = data.getHeight();
		// Format 1 is RGB, format 2 is RGBA; anything else is treated as grayscale
		if (data.getFormat() == 1) {
			this.type = PortableImageType.TYPE_INT_RGB;
		} else if (data.getFormat() == 2) {
			this.type = PortableImageType.TYPE_INT_ARGB;
		}
		this.image = createImage(width, height, type);
		int[][] pixelData = data.getData();
		if (this.type == PortableImageType.TYPE_BYTE_GRAY) {
			// Bytes are stored row by row: pixel (x, y) goes to x + y * width, so with width 4,
			// pixel (1, 2) goes to index 9.
			byte[] d = new byte[width * height];
			for (int x = 0; x < pixelData.length; x++) {
				for (int y = 0; y < pixelData[x].length; y++) {
					d[x + (y * width)] = (byte) pixelData[x][y];
				}
			}
			setData(d);
		} else {
			for (int x = 0; x < pixelData.length; x++) {
				for (int y = 0; y < pixelData[x].length; y++) {
					setRGB(x, y, pixelData[x][y]);
				}
			}
		}
	}

	private void constructPgm(InputStream imageData) throws IOException {
		RawImage bitmap = PGMDecoder.decode(new DataInputStream(imageData));
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		type = PortableImageType.TYPE_BYTE_GRAY;
		this.image = createImage(width, height, type);
		setData(bitmap.getPixels());
	}

	private void constructPlatform(InputStream imageData) throws IOException, ImageParseException {
		T image = decodePlatform(imageData);
		if (image != null) {
			setImage(image);
		} else {
			throw new ImageParseException("Null image returned from platform decode.");
		}
	}

	private void constructRaw(byte[] imageData) throws ImageParseException {
		// The data length selects the raw layout. For 10x3 pixels: 30 bytes is 8-bit gray, 90
		// bytes is 24-bit RGB, and ((10 + 7) / 8) * 3 = 6 bytes is 1-bit packed rows.
		int pixels = width * height;
		int length = imageData == null ? 0 : imageData.length;
		if (pixels == length) {
			// 1 byte per pixel
			bitsPerPixel = 8;
			type = PortableImageType.TYPE_BYTE_GRAY;
		} else {
			int size24bit = pixels * 3;
			if (size24bit == length) {
				// 3 bytes per pixel
				bitsPerPixel = 24;
				// Raw 24-bit data is taken as RGB and reordered to BGR to fit TYPE_3BYTE_BGR.
				imageData = RawImageUtil.rgbToBgr(imageData);
				type = PortableImageType.TYPE_3BYTE_BGR;
			} else {
				// This could be a bit-packed image.
				int size1Bit = ((width + 7) / 8) * height;
				if (size1Bit == length) {
					bitsPerPixel = 1;
					// 1-bit rows are padded to whole bytes; they are unpacked to one byte per
					// pixel and kept as 8-bit gray, while bitsPerPixel stays 1 so saveRaw packs
					// them again.
					imageData = RawImageUtil.binaryToByte(imageData, width, height);
					type = PortableImageType.TYPE_BYTE_GRAY;
				} else {
					String msg = "The image dimensions " + width + "x" + height + " and byte length " + length + " are not valid for a 1-bit, 8-bit, or 24-bit raw image. Expected: " + size1Bit + "," + pixels + ", or " + size24bit + " bytes";
					throw new ImageParseException(msg);
				}
			}
		}
		this.image = createImage(width, height, type);
		setData(imageData);
	}

	private void constructVector(InputStream imageData) throws IOException {
		RawImage bitmap = EBTSVectorDecoder.decode(new DataInputStream(imageData));
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		type = PortableImageType.TYPE_BYTE_GRAY;
		this.image = createImage(width, height, type);
		setData(bitmap.getPixels());
	}

	private void constructWsq(InputStream imageData, boolean thumbnail) throws WsqException {
		RawImage bitmap = null;
		if (thumbnail) {
			bitmap = WsqDecoderJava.getInstance().decodeThumbnailMedium(imageData).getRawImage();
		} else {
			bitmap = WsqDecoderJava.getInstance().decode(imageData).getRawImage();
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		type = PortableImageType.TYPE_BYTE_GRAY;
		this.image = createImage(width, height, type);
		setData(bitmap.getPixels());
	}

	/**
	 * Creates a blank platform image object with the given dimensions and type.
	 */
	public abstract T createImage(int width, int height, PortableImageType imageType);

	/**
	 * Returns a platform image given the image stream, without manipulation, if
	 * applicable. Should raise {@link ImageParseException} if the platform does
	 * not support the image type.
	 */
	public abstract T decodePlatform(InputStream stream) throws ImageParseException;

	/**
	 * @return the bit-depth of the underlying image, or null if it is not
	 *         known.
	 */
	public Integer getBitsPerPixel() {
		return bitsPerPixel;
	}

	/**
	 * Returns the color space of this image
	 */
	public abstract ImageColorSpace getColorSpace();

	/**
	 * Returns this image's contents as a byte array (BGR or grayscale
	 * appropriately)
	 */
	public byte[] getData() {
		return getData(false);
	}

	/**
	 * Returns this image's contents as a byte array as either grayscale or BGR
	 * data.
	 */
	public abstract byte[] getData(boolean convertToGrayscale);

	/**
	 * @return the height of the image.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the underlying image object
	 */
	public T getImage() {
		return this.image;
	}

	/**
	 * @return the internal image type
	 */
	public PortableImageType getType() {
		return type;
	}

	/**
	 * @return the width of the image.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Writes the image to disk
	 * 
	 * @see PortableImage#save(ImageFormat, OutputStream)
	 */
	public void save(ImageFormat format, File file) throws ImageParseException {
		save(format, file, 1.0F);
	}

	/**
	 * Writes the image to disk
	 * 
	 * @see PortableImage#save(ImageFormat, OutputStream, float)
	 */
	public void save(ImageFormat format, File file, float compression) throws ImageParseException {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				save(format, out, compression);
			} finally {
				IOUtils.closeQuietly(out);
			}
		} catch (FileNotFoundException e) {
			throw new ImageParseException("Exception saving image to file " + file, e);
		}
	}

	/**
	 * Writes the image to the output stream with the given format.
	 * 
	 * @see PortableImage#save(ImageFormat, OutputStream, float)
	 */
	public void save(ImageFormat format, OutputStream out) throws ImageParseException {
		save(format, out, 1.0F);
	}

	/**
	 * Writes the image to the output stream using the desired format. Will
	 * ignore compression values on a lossless format.
	 * 
	 * @throws ImageParseException
	 *             if the format is not supported or writing the image data
	 *             fails.
	 */
	public void save(ImageFormat format, OutputStream out, float compression) throws ImageParseException {
		// Lossless formats always get a compression value of 1.
		if (format.isLossless()) {
			compression = 1F;
		}
		try {
			if (!format.canEncode()) {
				throw new ImageParseException("Unable to encode format " + format);
			}
			if (format == ImageFormat.RAW) {
				saveRaw(out);
			} else if (format.isJpg2000()) {
				saveJpg2000(out, compression);
			} else if (format.isWsq()) {
				saveWsq(out, compression);
			} else if (format == ImageFormat.PGM) {
				savePgm(out);
			} else {
				savePlatform(format, out, compression);
			}
		} catch (Exception ex) {
			throw new ImageParseException("Exception saving image, width=" + width + ", height=" + height + ", format=" + format, ex);
		}
	}

	private void saveJpg2000(OutputStream out, float compression) throws IOException {
		// A compression of 0.5 becomes 50; values above 1 are capped at 100.
		out.write(Jp2EncoderUtil.encode(splitJp2Bands(getData(false)), width, height, Math.min(100, Math.round(compression * 100))));
		out.flush();
	}

	private void savePgm(OutputStream out) throws IOException {
		RawImage bitmap = new RawImage(getData(true), width, height, -1);
		PGMEncoder.encode(out, bitmap);
	}

	/**
	 * Saves the platform-specific image to the output stream with the given
	 * desired format.
	 */
	public abstract void savePlatform(ImageFormat format, OutputStream out, float compression) throws ImageParseException;

	private void saveRaw(OutputStream out) throws ImageParseException, IOException {
		byte[] imageData = getData(false);
		// saveRaw reverses constructRaw: it packs data back to 1 bit, writes 8-bit data as is, or
		// reorders BGR to RGB; any other depth is rejected.
		int bpp = this.bitsPerPixel == null ? 0 : this.bitsPerPixel;
		if (bpp == 1) {
			out.write(RawImageUtil.byteToBinary(imageData, width, height));
		} else if (bpp == 8) {
			out.write(imageData);
		} else if (bpp == 24) {
			out.write(RawImageUtil.bgrToRgb(imageData));
		} else {
			throw new ImageParseException("Unknown bit-depth for raw image");
		}
		out.flush();
	}

	private void saveWsq(OutputStream out, float compression) throws WsqException {
		// WSQ and PGM always encode grayscale bytes, and getData(true) may replace the wrapped
		// image with its gray copy.
		RawImage bitmap = new RawImage(getData(true), width, height, -1);
		WsqEncoderJava.getInstance().encode(out, bitmap, compression, new String[0]);
	}

	/**
	 * Sets the platform-specific image object
	 */
	public abstract void setImage(T image);

	/**
	 * Replaces the pixels with the given data (BGR or grayscale, as {@link #getData(boolean)}
	 * returns it).
	 */
	public abstract void setData(byte[] data);

	/**
	 * Sets the RGB value of the pixel at x,y
	 */
	public abstract void setRGB(int x, int y, int rgb);

	/**
	 * Sets the RGB value of the pixel at x,y
	 */
	public abstract void setRGB(int x, int y, int r, int g, int b);

	/**
	 * Splits interleaved pixel data into separate color bands according to the
	 * image type.
	 */
	private byte[][] splitJp2Bands(byte[] data) {
		switch (type) {
		case TYPE_BYTE_GRAY:
			byte[][] rval = new byte[1][];
			rval[0] = data;
			return rval;
		case TYPE_INT_RGB:
		case TYPE_USHORT_565_RGB:
		case TYPE_USHORT_555_RGB:
			return splitRGB(data, 0, 1, 2);
		case TYPE_INT_BGR:
		case TYPE_3BYTE_BGR:
			return splitRGB(data, 2, 1, 0);
		case TYPE_INT_ARGB:
		case TYPE_INT_ARGB_PRE:
			return splitRGBA(data, 1, 2, 3, 0);
		case TYPE_4BYTE_ABGR:
		case TYPE_4BYTE_ABGR_PRE:
			return splitRGBA(data, 3, 2, 1, 0);
		default:
			return null;
		}
	}

	/**
	 * Converts the RGB pixel given to a grayscale value ( red + green + blue
	 * /3)
	 */
	public static byte getGrayscalePixel(int pixel) {
		// Each pixel is packed as 0xRRGGBB; the average is truncated, so 0x0A0B0C gives (10 + 11 +
		// 12) / 3 = 11.
		int red = (pixel >> 16) & 0x000000FF;
		int green = (pixel >> 8) & 0x000000FF;
		int blue = pixel & 0x000000FF;
		return ((byte) ((red + green + blue) / 3));
	}

	/**
	 * Splits interleaved 3-byte pixel data into red, green and blue bands.
	 */
	private static byte[][] splitRGB(byte[] data, int redOffset, int greenOffset, int blueOffset) {
		byte[][] rval = new byte[3][];
		rval[0] = new byte[data.length / 3];
		rval[1] = new byte[data.length / 3];
		rval[2] = new byte[data.length / 3];
		int pos = 0;
		// Any trailing bytes that do not fill a whole pixel are ignored, because each band is
		// data.length / 3 long.
		for (int i = 0; i < data.length; i += 3, pos++) {
			rval[0][pos] = data[i + redOffset];
			rval[1][pos] = data[i + greenOffset];
			rval[2][pos] = data[i + blueOffset];
		}
		return rval;
	}

	/**
	 * Splits interleaved 4-byte pixel data into red, green, blue and alpha
	 * bands.
	 */
	private static byte[][] splitRGBA(byte[] data, int redOffset, int greenOffset, int blueOffset, int alphaOffset) {
		byte[][] rval = new byte[4][];
		rval[0] = new byte[data.length / 4];
		rval[1] = new byte[data.length / 4];
		rval[2] = new byte[data.length / 4];
		rval[3] = new byte[data.length / 4];
		int pos = 0;
		for (int i = 0; i < data.length; i += 4, pos++) {
			rval[0][pos] = data[i + redOffset];
			rval[1][pos] = data[i + greenOffset];
			rval[2][pos] = data[i + blueOffset];
			rval[3][pos] = data[i + alphaOffset];
		}
		return rval;
	}
}
