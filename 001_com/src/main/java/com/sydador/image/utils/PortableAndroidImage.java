/*
 * Backs the platform-neutral image with an Android Bitmap. Decoding goes through BitmapFactory,
 * saving goes through Bitmap.compress for JPEG and PNG only, and pixels are read and written as
 * int ARGB colours. Gray images live in RGB_565 bitmaps, and setImage, createImage and
 * getColorSpace all treat that config as the gray marker, so the three must change together.
 */
package com.sydador.image.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.sydador.biometrics.imageparse.ImageParseException;

import java.io.InputStream;
import java.io.OutputStream;

public class PortableAndroidImage extends PortableImage<Bitmap> {
	private static final long serialVersionUID = 1L;

	public PortableAndroidImage(InputStream is, int width, int height, ImageFormat format)
			throws ImageParseException {
		super(is, width, height, format);
	}

	public PortableAndroidImage(InputStream is, int width, int height, ImageFormat format,
			boolean thumbnail) throws ImageParseException {
		super(is, width, height, format, thumbnail);
	}

	public PortableAndroidImage(int width, int height, PortableImageType type) {
		super(width, height, type);
	}

	public PortableAndroidImage(Bitmap underlyingImage) {
		super(underlyingImage);
	}
	
	@Override
	public void setImage(Bitmap image) {
		
		width = image.getWidth();
		height = image.getHeight();
		// Any config other than RGB_565 is treated as colour ARGB.
		type = image.getConfig() == Bitmap.Config.RGB_565 ? 
				PortableImageType.TYPE_BYTE_GRAY : PortableImageType.TYPE_INT_ARGB;
		this.image = image;
		bitsPerPixel = type == null ? null : Integer.valueOf(type.getBitsPerPixel());
	}


	@Override
	public void setRGB(int x, int y, int rgb) {
		 // rgb is packed as 0xRRGGBB or 0xAARRGGBB; with no alpha byte the pixel is opaque.
		 image.setPixel(x, y, (rgb >>> 24) == 0 ? 0xFF000000 | rgb : rgb);
	}

	@Override
	public void setRGB(int x, int y, int r, int g, int b) {
		// Color.rgb always produces an opaque colour.
		image.setPixel(x, y, Color.rgb(r,g,b));
	}

	@Override
	public void setData(byte[] data) {
		
			Log.d("NistParse",
					"Creating bitmap with width=" + width + 
					"height=" + height + " and pixels " + data.length);

			// Bytes are row-major: with width 4, index 9 lands at x 1, y 2. Each byte is masked to
			// 0 to 255 and written with equal red, green and blue.
			for (int i = 0; i < data.length; i++) {
				int color =  (data[i] & 0xFF);
				image.setPixel(i % width, i / width, 
						Color.rgb(color, color, color));

			}
			
	}

	@Override
	public byte[] getData(boolean convertToGrayscale) {
		
				// Pixels come back as one ARGB int each, row by row.
				int[] pixels = new int[width * height];
				image.getPixels(pixels, 0, width, 0, 0, width, height);
				// A colour bitmap asked for gray gets each pixel's luminance; gray bitmaps keep
				// their stored value.
				if (convertToGrayscale && type != PortableImageType.TYPE_BYTE_GRAY) {
					for (int i = 0; i < pixels.length; i++) {
						int c = pixels[i];
						// A weighted luminance: pure red gives 255*299/1000 = 76.
						pixels[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
					}
				}
				return intToByte(pixels);
		
	}

	private byte[] intToByte(int[] data){
		byte[] pixelData = new byte[data.length];
		for (int i = 0; i < pixelData.length; i++){
			// The cast keeps the lowest 8 bits. That is a converted luminance unchanged, or the
			// blue channel of an unconverted ARGB pixel, which equals the gray level when all
			// channels match.
			pixelData[i] = (byte) data[i];
		}
		return pixelData;
	}
	
	// Extracts a bit field of the given length from n.
    int bits(int n, int offset, int length) {

        // Shifting right by 31-offset-length brings the field to the low bits; with offset 0 and
        // length 8, bits 30 down to 23 end at the bottom.
        n >>= (31-offset-length);

        // mask
        int mask = ~(-1 << length);
        // ~(-1 << length) gives length low one-bits, 0b111 for length 3, which also clears the
        // sign bits the arithmetic shift copied in.
        return n & mask;
    }

	
	@Override
	public Bitmap createImage(int width, int height, PortableImageType imageType) {
		
		// Size and type are stored before the bitmap exists; gray gets RGB_565 and every other
		// type gets ARGB_8888.
		this.width = width;
		this.height = height;
		this.type = imageType;
		
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		if(type == PortableImageType.TYPE_BYTE_GRAY) {
			config = Bitmap.Config.RGB_565;
		}
		
		return Bitmap.createBitmap(width, height, config);
	}

	@Override
	public Bitmap decodePlatform(InputStream stream) {
		return BitmapFactory.decodeStream(stream);
	}
	
	@Override
	public void savePlatform(ImageFormat format, OutputStream out, float compression) throws ImageParseException {
		
		// Quality is the absolute compression times 100, capped at 100: 0.75 gives 75, -0.5 gives
		// 50 and 2 gives 100. Android ignores quality for PNG.
		int quality = Math.min(100, Math.round(Math.abs(compression) * 100));
		
		if(format.isJpg()) {
		
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		
		} else if ( format == ImageFormat.PNG) {
		
			image.compress(Bitmap.CompressFormat.PNG, quality, out);
		
		} else {
			throw new ImageParseException("Unsupported android image format " + format);
		}
	}

	@Override
	public ImageColorSpace getColorSpace() {
		switch( image.getConfig()) {
		// ALPHA_8 is also reported as RGB; configs with no case here give UNK.
		case ALPHA_8:
		case ARGB_4444:
		case ARGB_8888:
			return ImageColorSpace.RGB;
		case RGB_565:
			return ImageColorSpace.GRAY;
		}
		return ImageColorSpace.UNK;
	}
}
