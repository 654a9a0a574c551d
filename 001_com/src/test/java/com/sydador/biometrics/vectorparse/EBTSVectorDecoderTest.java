/*
 * Tests decoding of Type-8 vector point data through PortableImageFactory with ImageFormat.VECTOR.
 * points() packs coordinate triples into bytes, and decode() turns them into an image. The first
 * test checks pixel by pixel that strokes come out black (0) on white (255) and that a single
 * point leaves a dot. The second checks that empty, end-mark-only and cut-off input each throw
 * ImageParseException.
 */
package com.sydador.biometrics.vectorparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydador.biometrics.imageparse.ImageParseException;
import com.sydador.image.utils.ImageFormat;
import com.sydador.image.utils.PortableImage;
import com.sydador.image.utils.PortableImageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class EBTSVectorDecoderTest {

  /** Type-8 vector points: an "L", a pen-up, a second stroke, the end mark. */
  public static byte[] signaturePoints() {
    // Each triple is x, y and a third value; here 0 follows the pen-up move from (40,10) to
    // (60,30), and the last record, at 0,0, carries 255 as the end mark.
    return points(new int[][] {{10, 50, 100}, {10, 10, 100}, {40, 10, 100}, {40, 10, 0}, {60, 30, 0},
        {60, 30, 80}, {80, 30, 80}, {0, 0, 255}});
  }

  static byte[] points(int[][] points) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int[] p : points) {
      // Each point becomes five bytes: x and y as big-endian 16-bit values, then the third value
      // as one byte, so {300, 10, 100} gives 0x01 0x2C 0x00 0x0A 0x64.
      out.writeBytes(new byte[] {(byte) (p[0] >> 8), (byte) p[0], (byte) (p[1] >> 8), (byte) p[1], (byte) p[2]});
    }
    return out.toByteArray();
  }

  static PortableImage<?> decode(byte[] data) throws ImageParseException {
    // Width and height are passed as -1; the sizes the tests expect come from the points alone.
    return PortableImageFactory.create(new ByteArrayInputStream(data), -1, -1, ImageFormat.VECTOR);
  }

  @Test
  public void strokesAreDrawnBlackOnWhite() throws Exception {
    PortableImage<?> image = decode(signaturePoints());
    int width = image.getWidth();
    // 81 by 51 is one more than the largest x (80) and y (50), since coordinates start at 0.
    assertEquals(81, width);
    assertEquals(51, image.getHeight());
    byte[] pixels = image.getData();
    int black = 0;
    for (int row = 0; row < 51; row++) {
      for (int x = 0; x < 81; x++) {
        int y = 50 - row; // the origin is at the bottom left
        // The L runs from (10,50) down to (10,10) and across to (40,10); nothing is drawn on the
        // pen-up move to (60,30).
        boolean onL = (x == 10 && y >= 10 && y <= 50) || (y == 10 && x >= 10 && x <= 40);
        boolean onSecond = y == 30 && x >= 60 && x <= 80;
        int expected = onL || onSecond ? 0 : 255;
        assertEquals("pixel " + x + "," + y, expected, pixels[row * width + x] & 0xFF);
        black += expected == 0 ? 1 : 0;
      }
    }
    // 41 pixels for x = 10 with y from 10 to 50, 30 for y = 10 with x from 11 to 40 (the corner is
    // counted once), and 21 for x from 60 to 80.
    assertEquals(41 + 30 + 21, black);
    // a lone pen-down point is a dot
    PortableImage<?> dot = decode(points(new int[][] {{3, 2, 50}}));
    // The dot image is 4 wide and 3 high, and row 0 is y = 2, so index 0 * 4 + 3 is the point
    // (3,2).
    assertEquals(0, dot.getData()[0 * 4 + 3] & 0xFF);
  }

  @Test
  public void emptyOrCutDataIsRefused() {
    // The three inputs are no bytes at all, the end mark alone, and the first 12 bytes: two whole
    // records plus two bytes of a third.
    for (byte[] data : new byte[][] {new byte[0], points(new int[][] {{0, 0, 255}}), Arrays.copyOf(signaturePoints(), 12)}) {
      try {
        decode(data);
        fail("decoded " + data.length + " bytes");
      } catch (ImageParseException expected) {
      }
    }
  }
}
