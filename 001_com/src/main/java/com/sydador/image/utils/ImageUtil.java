/*
 * Static helpers that move gray pixel bytes between RawImage and PortableImage, and reduce a
 * packed RGB value to one gray byte.
 */
package com.sydador.image.utils;

import com.sydador.biometrics.wsqparse.RawImage;

import java.io.IOException;

public abstract class ImageUtil {
	
	/**
	 * Transform a {@link RawImage} to a {@link PortableImage}
	 * @param bitmap
	 * @return
	 */
	public static PortableImage<?> convert(RawImage bitmap) {
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] data = bitmap.getPixels();
		
		// The new image is 8-bit gray at the bitmap's size, and setData then fills it from the
		// pixel bytes.
		PortableImage<?> image = PortableImageFactory.create(width, height, 
				PortableImageType.TYPE_BYTE_GRAY);
		
		image.setData(data);
		return image;
	}

	public static byte getGrayscalePixel(int pixel) {
		int red	= ((pixel >> 16) & 0xff);  // Ox00RR0000 -> Ox000000RR
		int green = ((pixel >> 8) & 0xff);   // Ox0000GG00 -> Ox000000GG
		int blue = (pixel & 0xff);           // Ox000000BB
		
		// A plain average of the three channels that ignores alpha: 0xFF0000 gives 255/3 = 85.
		return (byte)(( red + green + blue )/3);
	}

	public static RawImage convert(PortableImage<?> img) throws IOException {
		//use default PPI
		return convert(img, 500);
	}

	public static RawImage convert(PortableImage<?> img, int ppi) throws IOException {

		// getData(true) asks for grayscale bytes, one per pixel.
		return new RawImage(img.getData(true), img.getWidth(), img.getHeight(), ppi);

	}
}
