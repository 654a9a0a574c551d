/*
 * Adapts a java.awt BufferedImage to the PortableImage contract. The base class's constructors
 * allocate or decode through createImage, decodePlatform and setImage here, then fill pixels
 * through setData or setRGB. Saving for any format the base class does not encode itself ends in
 * savePlatform, which uses ImageIO writers, with a CCITT T.6 TIFF path for FAX. The inherited
 * width, height, type and bitsPerPixel fields are set from the wrapped image by setImage, while
 * getData with grayscale conversion swaps the wrapped image for a gray copy.
 */
package com.sydador.image.utils;

import com.sydador.biometrics.imageparse.ImageParseException;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;
import com.github.jaiimageio.impl.plugins.tiff.TIFFT6Compressor;
import com.github.jaiimageio.plugins.tiff.TIFFImageWriteParam;

import java.awt.Graphics;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * This is the Java BufferedImage implementation of the
 * PortableImage class. Android code runs on a different image class,
 * so an alternative implementation is needed for Android.
 * <p>
 * This implementation wraps a BufferedImage object
 * to provide a common interface across all image implementations.
 */
public class PortableBufferedImage extends PortableImage<BufferedImage> {
	private static final long serialVersionUID = 1L;

	/**
	 * Delegate Constructor
	 * @see PortableImage
	 */
	public PortableBufferedImage(int width, int height, PortableImageType type) {
		super(width, height, type);
	}

	/**
	 * Delegate Constructor
	 * @see PortableImage
	 */
	public PortableBufferedImage(BufferedImage underlyingImage) {
		super(underlyingImage);
	}

	/**
	 * Delegate Constructor
	 * @see PortableImage
	 */
	public PortableBufferedImage(InputStream is, int width, int height, ImageFormat format) throws ImageParseException {
		super(is, width, height, format);
	}

	/**
	 * Delegate Constructor
	 * @see PortableImage
	 */
	public PortableBufferedImage(InputStream is, int width, int height, ImageFormat format, boolean thumbnail) throws ImageParseException {
		super(is, width, height, format, thumbnail);
	}

	/**
	 * Sets the internal image object for the provided BufferedImage,
	 * and updates the width, height, and type parameters to reflect
	 * the given image.
	 */
	@Override
	public void setImage(BufferedImage image) {
		// The base constructor taking a BufferedImage calls this, so every field is read from the
		// image itself. fromId gives null for BufferedImage types with no matching enum id, such
		// as TYPE_CUSTOM (0), and bitsPerPixel then stays null.
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.type = PortableImageType.fromId(image.getType());
		this.image = image;
		this.bitsPerPixel = type == null ? null : type.getBitsPerPixel();
	}

	@Override
	public void setRGB(int x, int y, int rgb) {
		image.setRGB(x, y, rgb);
	}

	@Override
	public void setRGB(int x, int y, int r, int g, int b) {
		// Packs the channels as opaque ARGB, masking each to its low 8 bits, so r=300 becomes 44;
		// r=255, g=128, b=0 gives 0xFFFF8000.
		image.setRGB(x, y, 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));

	}

	@Override
	public void setData(byte[] data) {
		// The array is copied into the byte buffer in its memory order, as getData returns it (BGR
		// for TYPE_3BYTE_BGR), so it fits the byte-backed types only.
		byte[] buffer = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// Exactly buffer.length bytes are copied, so data must hold at least
		// width*height*bytes-per-pixel bytes or arraycopy throws.
		System.arraycopy(data, 0, buffer, 0, buffer.length);
	}

	@Override
	public byte[] getData(boolean convertToGrayscale) {
		BufferedImage bi = image;
		// The grayscale copy is drawn once and kept as the wrapped image, so later calls see the
		// gray version; the type and bitsPerPixel fields are left as they were.
		if (bi.getType() != PortableImageType.TYPE_BYTE_GRAY.getId() && convertToGrayscale) {
			BufferedImage grayScale = new BufferedImage(bi.getWidth(), bi.getHeight(), PortableImageType.TYPE_BYTE_GRAY.getId());
			Graphics g = grayScale.getGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			image = grayScale;
			bi = grayScale;
		}
		// The backing array itself is returned, so writes into it change the image; int- or
		// short-backed types yield null.
		if (bi.getRaster().getDataBuffer() instanceof DataBufferByte) {
			return ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		} else {
			return null; // TODO: throw exception
		}
	}

	@Override
	public BufferedImage createImage(int width, int height, PortableImageType imageType) {
		// The enum ids equal the BufferedImage type constants, so the id passes straight through.
		return new BufferedImage(width, height, imageType.getId());
	}

	@Override
	public BufferedImage decodePlatform(InputStream stream) throws ImageParseException {
		try {
			// ImageIO.read returns null when no registered reader recognises the stream; the base
			// class's constructPlatform turns that null into an ImageParseException.
			return ImageIO.read(stream);
		} catch (IOException e) {
			throw new ImageParseException("Exception decoding platform image, width=" + width + ", height=" + height, e);
		}
	}

	@Override
	public void savePlatform(ImageFormat format, OutputStream out, float compression) throws ImageParseException {
		try {
			// CCITT T.6 encodes bilevel images only, so FAX output is a TIFF whose pixels are
			// first drawn into a TYPE_BYTE_BINARY image of the same size.
			if (format == ImageFormat.FAX) {
				Iterator<ImageWriter> tiffWriters = ImageIO.getImageWritersByFormatName(ImageFormat.TIFF.getExtensions()[0]);
				while (tiffWriters.hasNext()) {
					ImageWriter writer = tiffWriters.next();
					// Only the first TIFFImageWriter found is used.
					if (writer instanceof TIFFImageWriter) {
						if (writer.getDefaultWriteParam() instanceof TIFFImageWriteParam) {
							ImageOutputStream ios = ImageIO.createImageOutputStream(out);
							try {
								TIFFImageWriteParam iwp = (TIFFImageWriteParam) writer.getDefaultWriteParam();
								// ImageWriteParam accepts setCompressionType only in
								// MODE_EXPLICIT, and the type name is taken from the compressor so
								// the two agree.
								iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
								TIFFT6Compressor compressor = new TIFFT6Compressor();
								iwp.setTIFFCompressor(compressor);
								iwp.setCompressionType(compressor.getCompressionType());
								writer.setOutput(ios);
								BufferedImage bi = getImage();
								BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
								// TODO: investigate other ways to transform into a proper faxable image.
								newImage.getGraphics().drawImage(bi, 0, 0, null);
								writer.setOutput(ios);
								IIOImage image = new IIOImage(newImage, null, null);
								writer.write(null, image, iwp);
								writer.dispose();
							} finally {
								if (ios != null) {
									// Closing the ImageOutputStream flushes pending bytes to out
									// but leaves out open for the caller to close.
									ios.close();
								}
							}
						}
						break;
					}
				}
			} else {
				Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(format.getExtensions()[0]);
				// Explicit settings apply only when the format names a compression type and a
				// writer exists; the base save has already forced quality to 1 for lossless
				// formats. Otherwise ImageIO.write uses the writer's defaults.
				if (format.getCompressionType() != null && iter.hasNext()) {
					ImageOutputStream ios = ImageIO.createImageOutputStream(out);
					try {
						ImageWriter writer = iter.next();
						ImageWriteParam iwp = writer.getDefaultWriteParam();
						iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
						iwp.setCompressionType(format.getCompressionType());
						iwp.setCompressionQuality(compression);
						writer.setOutput(ios);
						IIOImage image = new IIOImage(getImage(), null, null);
						writer.write(null, image, iwp);
						writer.dispose();
					} finally {
						if (ios != null) {
							ios.close();
						}
					}
				} else {
					ImageIO.write(image, format.getExtensions()[0], out);
				}
			}
		} catch (Exception ex) {
			throw new ImageParseException("Exception decoding platform image, width=" + width + ", height=" + height + ", format=" + format + ", compression=" + compression, ex);
		}
	}

	@Override
	public ImageColorSpace getColorSpace() {
		// Classifies by the colour space family reported by getType, so CMYK or any other family
		// reports UNK.
		switch (image.getColorModel().getColorSpace().getType()) {
		case ColorSpace.TYPE_YCbCr:
		case ColorSpace.CS_PYCC:
			return ImageColorSpace.YCC;
		case ColorSpace.TYPE_RGB:
		case ColorSpace.CS_sRGB:
		case ColorSpace.CS_LINEAR_RGB: {
			return ImageColorSpace.RGB;
		}
		case ColorSpace.TYPE_GRAY:
		case ColorSpace.CS_GRAY: {
			return ImageColorSpace.GRAY;
		}
		default:
			return ImageColorSpace.UNK;
		}
	}
}
