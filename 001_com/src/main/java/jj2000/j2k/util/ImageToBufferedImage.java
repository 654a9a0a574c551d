package jj2000.j2k.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;

/**
 * Converts AWT images to BufferedImage and reports whether an image carries an alpha channel.
 */
public class ImageToBufferedImage {
	/**
	 * Converts an Image to BufferedImage
	 * 
	 * @param image
	 *            An image object.
	 * @param type
	 *            Output image type. For example, return a TYPE_INT_ARGB image:
	 *            ImageToBufferedImage.toBufferedImage(image,
	 *            BufferedImage.TYPE_INT_ARGB);
	 * @return a Buffered Image
	 */
	public static BufferedImage toBufferedImage(Image image, int type) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		} else {
			// Wrapping in ImageIcon waits for the image to finish loading, so the width and height
			// read below are real values rather than -1.
			ImageIcon icon = new ImageIcon(image);
			image = icon.getImage();
			// The result is discarded here; the output type comes only from the caller's type
			// argument.
			hasAlpha(image);
			int h = icon.getImage().getHeight(null);
			int w = icon.getImage().getWidth(null);
			BufferedImage bimage = new BufferedImage(w, h, type);
			Graphics g = bimage.createGraphics();

			g.drawImage(image, 0, 0, null);
			g.dispose();
			return bimage;
		}
	}

	public static boolean hasAlpha(Image image) {
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage) image;
			return bimage.getColorModel().hasAlpha();
		}
		// Grabbing a single pixel is enough to make the producer deliver its ColorModel, which
		// holds the alpha flag.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}
		ColorModel cm = pg.getColorModel();
		return cm.hasAlpha();
	}
}
