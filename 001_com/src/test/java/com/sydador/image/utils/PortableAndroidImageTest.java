/*
 * Tests PortableAndroidImage, which keeps its pixels in an android.graphics.Bitmap, under
 * Robolectric with native graphics. Raw grey, WSQ, PNG and JPEG bytes are decoded and their size,
 * colour space and pixels are checked. PNG and JPEG output is saved, decoded again and compared,
 * and saving as BMP must fail. The last test covers setRGB with a packed int and with separate
 * channels, grey output of a colour bitmap, and RAW output of a blank grey image.
 */
package com.sydador.image.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sydador.biometrics.imageparse.ImageParseException;
import com.sydador.biometrics.wsqparse.RawImage;
import com.sydador.biometrics.wsqparse.WsqDecoderJava;
import com.sydador.biometrics.wsqparse.WsqEncoderJava;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Bitmap backend. Under Robolectric the runtime is not named "android", so the images are
 * made directly rather than through PortableImageFactory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortableAndroidImageTest {

  /**
   * The sizes are shared with PortableImageTest so that its grey() data fits a RAW decode here.
   */
  static final int W = PortableImageTest.W;
  static final int H = PortableImageTest.H;

  static PortableAndroidImage decode(byte[] data, int width, int height, ImageFormat format) throws ImageParseException {
    // Width and height matter only for RAW; the tests pass -1 for formats that carry their own
    // size.
    return new PortableAndroidImage(new ByteArrayInputStream(data), width, height, format);
  }

  /** Grey values come back within the precision of RGB_565 storage. */
  static void assertGreyClose(byte[] expected, byte[] actual, int tolerance) {
    assertEquals(expected.length, actual.length);
    for (int i = 0; i < expected.length; i++) {
      // Each pixel is checked on its own against the tolerance, so one large error fails the test
      // even when the mean is small.
      assertTrue("pixel " + i, Math.abs((expected[i] & 0xFF) - (actual[i] & 0xFF)) <= tolerance);
    }
  }

  @Test
  public void greyRawAndWsqDecodeToBitmaps() throws Exception {
    byte[] grey = PortableImageTest.grey();
    PortableAndroidImage raw = decode(grey, W, H, ImageFormat.RAW);
    assertEquals(W, raw.getImage().getWidth());
    assertEquals(H, raw.getImage().getHeight());
    assertEquals(ImageColorSpace.GRAY, raw.getColorSpace());
    // A tolerance of 7 grey levels per pixel covers the loss of the Bitmap storage.
    assertGreyClose(grey, raw.getData(), 7);

    // WSQ encoding at 500 ppi with a bit rate of 4.0.
    byte[] wsq = WsqEncoderJava.getInstance().encode(new RawImage(grey, W, H, 500), 4.0f);
    PortableAndroidImage fromWsq = decode(wsq, -1, -1, ImageFormat.WSQ);
    assertEquals(W, fromWsq.getImage().getWidth());
    assertEquals(H, fromWsq.getImage().getHeight());
    // The reference is the Java WSQ decoder's output rather than grey(), because WSQ is lossy;
    // only the difference from Bitmap storage should remain.
    assertGreyClose(WsqDecoderJava.getInstance().decode(wsq).getRawImage().getPixels(), fromWsq.getData(), 7);
  }

  @Test
  public void platformImagesDecodeAndSave() throws Exception {
    BufferedImage source = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 40; x++) {
        // Red is x * 6 (at most 234), green is y * 8 (at most 232) and blue is fixed at 200, so
        // every channel stays within a byte.
        source.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 200);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(source, "png", png);
    PortableAndroidImage image = decode(png.toByteArray(), -1, -1, ImageFormat.PNG);
    assertEquals(40, image.getWidth());
    assertEquals(ImageColorSpace.RGB, image.getColorSpace());
    // Bitmap.getPixel returns ARGB, so the expected value is given an opaque alpha byte.
    assertEquals(0xFF000000 | source.getRGB(7, 9), image.getImage().getPixel(7, 9));

    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // PNG is lossless, so every pixel of the decoded copy must equal the Bitmap it was saved from.
    image.save(ImageFormat.PNG, saved);
    Bitmap again = decode(saved.toByteArray(), -1, -1, ImageFormat.PNG).getImage();
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 40; x++) {
        assertEquals(image.getImage().getPixel(x, y), again.getPixel(x, y));
      }
    }

    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    image.save(ImageFormat.JPEG, jpeg, 0.9f);
    // The JPEG output must be recognised as JPEG from its bytes, and it must decode back to the 30
    // rows of the source.
    assertEquals(ImageFormat.JPEG, ImageFormat.getImageFormat(jpeg.toByteArray(), false));
    assertEquals(30, decode(jpeg.toByteArray(), -1, -1, ImageFormat.JPEG).getHeight());

    try {
      // This backend refuses to save as BMP with ImageParseException.
      image.save(ImageFormat.BITMAP, new ByteArrayOutputStream());
      fail("BMP saved");
    } catch (ImageParseException expected) {
    }
  }

  @Test
  public void setRgbTakesAPackedColour() throws Exception {
    PortableAndroidImage image = new PortableAndroidImage(4, 3, PortableImageType.TYPE_INT_RGB);
    // 0xFF0000 is a packed RGB int, red in the top byte.
    image.setRGB(1, 2, 0xFF0000);
    assertEquals(Color.RED, image.getImage().getPixel(1, 2));
    // The same colour write through the overload that takes red, green and blue separately.
    image.setRGB(2, 1, 0, 0, 255);
    assertEquals(Color.BLUE, image.getImage().getPixel(2, 1));
    // asked for grey, a colour bitmap gives each pixel's luminance
    byte[] luminance = image.getData(true);
    // The data has 4 bytes per row, so index 2 * 4 + 1 is the red pixel at (1,2) and 4 + 2 is the
    // blue pixel at (2,1); 76 and 29 are 255 times 0.299 and 0.114, rounded down.
    assertEquals(76, luminance[2 * 4 + 1] & 0xFF);
    assertEquals(29, luminance[4 + 2] & 0xFF);
    // Wrapping an existing colour Bitmap keeps the RGB colour space.
    assertEquals(ImageColorSpace.RGB, new PortableAndroidImage(image.getImage()).getColorSpace());
    PortableAndroidImage grey = new PortableAndroidImage(20, 10, PortableImageType.TYPE_BYTE_GRAY);
    // 200 bytes is one byte for each pixel of the 20 by 10 image.
    grey.setData(new byte[200]);
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    grey.save(ImageFormat.RAW, raw); // a blank image has the bit depth of its type
    // 200 bytes means the RAW output has one byte per pixel, the depth of TYPE_BYTE_GRAY.
    assertEquals(200, raw.size());
  }
}
