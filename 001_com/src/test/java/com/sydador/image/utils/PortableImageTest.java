/*
 * Tests PortableImageFactory and the PortableImage it returns on the BufferedImage side, using
 * generated grey, colour and black-and-white images. Each image is decoded as RAW, saved in
 * another format and decoded back. Lossless formats must match exactly, and JPEG and WSQ must stay
 * within a mean error. Other tests cover format detection and lookups, refusal of bad input, the
 * ImageUtil and RawImageUtil helpers and the PGM codec. The JPEG 2000 test also checks that no
 * temporary file starting with "jp2" is left behind.
 */
package com.sydador.image.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageMetadata;
import com.sydador.biometrics.imageparse.ImageParseException;
import com.sydador.biometrics.pgmparse.PGMDecoder;
import com.sydador.biometrics.pgmparse.PGMEncoder;
import com.sydador.biometrics.wsqparse.RawImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class PortableImageTest {

  static final int W = 120;
  static final int H = 90;

  /** A grey gradient with a pattern: rows W bytes, top-down. */
  static byte[] grey() {
    byte[] pixels = new byte[W * H];
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        // The largest value is 119 * 3 / 2 + 89 / 3 + 20 = 178 + 29 + 20 = 227, so the byte cast
        // never wraps and the gradient stays smooth.
        pixels[y * W + x] = (byte) (x * 3 / 2 + y / 3 + ((x / 8 + y / 8) % 2) * 20);
      }
    }
    return pixels;
  }

  /** A colour image as RGB bytes. */
  static byte[] rgb() {
    byte[] pixels = new byte[W * H * 3];
    for (int i = 0; i < W * H; i++) {
      int x = i % W, y = i / W;
      // Red is x * 2 (up to 238), green is y * 2 (up to 178) and blue is (x + y) mod 256, so each
      // pixel has a distinct colour mix.
      pixels[3 * i] = (byte) (x * 2);
      pixels[3 * i + 1] = (byte) (y * 2);
      pixels[3 * i + 2] = (byte) ((x + y) % 256);
    }
    return pixels;
  }

  /** A black-and-white image, one grey byte per pixel (0 or 255). */
  static byte[] blackAndWhite() {
    byte[] pixels = new byte[W * H];
    for (int i = 0; i < pixels.length; i++) {
      int x = i % W, y = i / W;
      // Alternating 10 by 10 squares of black (0) and white (255).
      pixels[i] = (byte) ((x / 10 + y / 10) % 2 == 0 ? 0 : 255);
    }
    return pixels;
  }

  /**
   * For RAW the caller gives the size; the other formats are decoded with -1 for both.
   */
  static PortableImage<?> decode(byte[] data, int width, int height, ImageFormat format) throws ImageParseException {
    return PortableImageFactory.create(new ByteArrayInputStream(data), width, height, format);
  }

  static byte[] save(PortableImage<?> image, ImageFormat format, float compression) throws ImageParseException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The compression value means what each format makes of it: 1f for lossless saves, 0.95
    // quality for JPEG, 2.0 for WSQ, and 1.0 or 0.2 for JPEG 2000 in the tests below.
    image.save(format, out, compression);
    return out.toByteArray();
  }

  /** The mean absolute difference of two grey images. */
  static double meanDifference(byte[] a, byte[] b) {
    assertEquals(a.length, b.length);
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
    }
    // The result is in grey levels; identical arrays give 0, and arrays that differ by 2 in every
    // byte give 2.0.
    return sum / a.length;
  }

  @Test
  public void rawLayoutsSaveBackTheSameBytes() throws Exception {
    // One bit per pixel: 120 * 90 / 8 = 1350 bytes.
    byte[] packed = RawImageUtil.byteToBinary(blackAndWhite(), W, H);
    // The same 120 by 90 size is given with 10800, 32400 and 1350 bytes (one byte, three bytes or
    // one bit per pixel), and each must decode and save back byte for byte.
    for (byte[] raw : new byte[][] {grey(), rgb(), packed}) {
      PortableImage<?> image = decode(raw, W, H, ImageFormat.RAW);
      assertEquals(W, image.getWidth());
      assertEquals(H, image.getHeight());
      assertArrayEquals(raw, save(image, ImageFormat.RAW, 1f));
    }
    // a set bit is a black pixel
    assertArrayEquals(blackAndWhite(), decode(packed, W, H, ImageFormat.RAW).getData());
  }

  @Test
  public void losslessFormatsKeepThePixels() throws Exception {
    PortableImage<?> grey = decode(grey(), W, H, ImageFormat.RAW);
    PortableImage<?> colour = decode(rgb(), W, H, ImageFormat.RAW);
    for (ImageFormat format : new ImageFormat[] {ImageFormat.PGM, ImageFormat.PNG, ImageFormat.BITMAP, ImageFormat.TIFF}) {
      // 1f because all four formats in this loop are saved without loss.
      byte[] bytes = save(grey, format, 1f);
      // Detection from the bytes must recognise what save wrote.
      assertEquals(format, ImageFormat.getImageFormat(bytes, false));
      PortableImage<?> back = decode(bytes, -1, -1, format);
      assertEquals(W, back.getWidth());
      assertEquals(H, back.getHeight());
      // getData(true) asks for grey bytes, so formats that may decode to colour storage can still
      // be compared with grey().
      assertArrayEquals(format.name(), grey(), back.getData(true));
    }
    for (ImageFormat format : new ImageFormat[] {ImageFormat.PNG, ImageFormat.BITMAP, ImageFormat.TIFF}) {
      PortableBufferedImage back = (PortableBufferedImage) decode(save(colour, format, 1f), -1, -1, format);
      assertEquals(ImageColorSpace.RGB, back.getColorSpace());
      for (int i = 0; i < W * H; i++) {
        // The expected colour is packed from the three rgb() bytes, and only the low 24 bits of
        // getRGB are compared so alpha is ignored.
        int expected = (rgb()[3 * i] & 0xFF) << 16 | (rgb()[3 * i + 1] & 0xFF) << 8 | rgb()[3 * i + 2] & 0xFF;
        assertEquals(format.name(), expected, back.getImage().getRGB(i % W, i / W) & 0xFFFFFF);
      }
    }
  }

  @Test
  public void lossyFormatsComeBackClose() throws Exception {
    PortableImage<?> grey = decode(grey(), W, H, ImageFormat.RAW);
    byte[] jpeg = save(grey, ImageFormat.JPEG, 0.95f);
    assertEquals(ImageFormat.JPEG, ImageFormat.getImageFormat(jpeg, false));
    // Both error bounds are checked only after both formats have been decoded, so a failure
    // message reports the measured error.
    double jpegError = meanDifference(grey(), decode(jpeg, -1, -1, ImageFormat.JPEG).getData(true));
    byte[] wsq = save(grey, ImageFormat.WSQ, 2.0f);
    assertEquals(ImageFormat.WSQ, ImageFormat.getImageFormat(wsq, false));
    double wsqError = meanDifference(grey(), decode(wsq, -1, -1, ImageFormat.WSQ).getData());
    // seen: a mean error of 0.1 grey levels for JPEG at quality 0.95, 2.3 for WSQ at 2 bpp
    assertTrue("JPEG error " + jpegError, jpegError <= 1);
    assertTrue("WSQ error " + wsqError, wsqError <= 3);
  }

  @Test
  public void faxIsATiffWithT6Compression() throws Exception {
    byte[] fax = save(decode(blackAndWhite(), W, H, ImageFormat.RAW), ImageFormat.FAX, 1f);
    // FAX output is recognised as TIFF.
    assertEquals(ImageFormat.TIFF, ImageFormat.getImageFormat(fax, false));
    // The TIFF reader is created directly so that its metadata type, TIFFImageMetadata, can be
    // read.
    ImageReader reader = new com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi().createReaderInstance();
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(fax))) {
      reader.setInput(in);
      TIFFImageMetadata metadata = (TIFFImageMetadata) reader.getImageMetadata(0);
      assertEquals(4, metadata.getTIFFField(259).getAsInt(0)); // Compression: CCITT T.6
      BufferedImage image = reader.read(0);
      for (int i = 0; i < W * H; i++) {
        int expected = blackAndWhite()[i] & 0xFF;
        // Black and white have equal channels, so the low byte of getRGB is compared with 0 or
        // 255.
        assertEquals(expected, image.getRGB(i % W, i / W) & 0xFF);
      }
    }
  }

  @Test
  public void formatsAreDetectedFromTheirBytes() throws Exception {
    // a smooth grey buffer around 128, where signed bytes would jump by 255
    byte[] smooth = new byte[64 * 48];
    for (int i = 0; i < smooth.length; i++) {
      // Values go from 120 to 135 along each row of 64, across the 127/128 boundary where signed
      // bytes change sign.
      smooth[i] = (byte) (120 + (i % 64) / 4);
    }
    // The same bytes are detected as RAW when the flag is true and as UNKNOWN when it is false.
    assertEquals(ImageFormat.RAW, ImageFormat.getImageFormat(smooth, true));
    assertEquals(ImageFormat.UNKNOWN, ImageFormat.getImageFormat(smooth, false));
    byte[] noise = new byte[4096];
    // A fixed seed makes the noise the same on every run.
    new Random(3).nextBytes(noise);
    assertEquals(ImageFormat.UNKNOWN, ImageFormat.getImageFormat(noise, true));

    File file = File.createTempFile("image", ".png");
    try {
      java.nio.file.Files.write(file.toPath(), save(decode(grey(), W, H, ImageFormat.RAW), ImageFormat.PNG, 1f));
      // The File overload must detect PNG from the file's content.
      assertEquals(ImageFormat.PNG, ImageFormat.getImageFormat(file, false));
    } finally {
      file.delete();
    }
    // Lookups take a lower-case CGA name, a numeric code and an upper-case extension; a null name
    // gives null.
    assertEquals(ImageFormat.JPEG, ImageFormat.lookupByCga("jpeg"));
    assertEquals(ImageFormat.WSQ, ImageFormat.lookupByCode(1));
    assertEquals(ImageFormat.JPEG_2000, ImageFormat.lookupByExtension("JP2"));
    assertNull(ImageFormat.lookupByCga(null));
  }

  @Test
  public void badInputIsRefused() throws Exception {
    try {
      // 10801 bytes fits no layout of 120 by 90.
      decode(new byte[W * H + 1], W, H, ImageFormat.RAW);
      fail("a raw length that fits no layout");
    } catch (ImageParseException expected) {
    }
    try {
      // An ASCII PGM (P2) is refused, while P4 and P5 below decode.
      decode("P2\n2 1\n255\n0 255\n".getBytes(StandardCharsets.US_ASCII), -1, -1, ImageFormat.PGM);
      fail("an ASCII PGM");
    } catch (ImageParseException expected) {
    }
    try {
      // VECTOR can be decoded but not written.
      save(decode(grey(), W, H, ImageFormat.RAW), ImageFormat.VECTOR, 1f);
      fail("VECTOR cannot encode");
    } catch (ImageParseException expected) {
    }
  }

  @Test
  public void utilitiesConvertAndEstimate() throws Exception {
    RawImage raw = new RawImage(grey(), W, H, 500);
    // A RawImage converted to a PortableImage and back keeps its pixels and its 500 ppi.
    PortableImage<?> image = ImageUtil.convert(raw);
    RawImage back = ImageUtil.convert(image);
    assertArrayEquals(grey(), back.getPixels());
    assertEquals(500, back.getPpi());

    byte[] smooth = new byte[200 * 150];
    for (int i = 0; i < smooth.length; i++) {
      // Each run of 200 bytes rises by one per column and each row shifts by half a level, and the
      // width estimate must come out as 200.
      smooth[i] = (byte) ((i % 200) + (i / 200) / 2);
    }
    assertEquals(200, RawImageUtil.getWidthEstimate(smooth));
    // The first and third byte of each triple change places.
    assertArrayEquals(new byte[] {3, 2, 1, 6, 5, 4}, RawImageUtil.bgrToRgb(new byte[] {1, 2, 3, 4, 5, 6}));

    ByteArrayOutputStream pgm = new ByteArrayOutputStream();
    PGMEncoder.encode(pgm, raw);
    RawImage decoded = PGMDecoder.decode(new DataInputStream(new ByteArrayInputStream(pgm.toByteArray())));
    assertEquals(W, decoded.getWidth());
    assertArrayEquals(grey(), decoded.getPixels());
    // PBM rows are padded to whole bytes; two-byte PGM samples are scaled by the header's maximum
    byte[] pbm = concatenate("P4\n10 3\n", new byte[] {1, 2, 3, 4, 5, 6});
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, PGMDecoder.decode(new DataInputStream(new ByteArrayInputStream(pbm))).getPixels());
    byte[] wide = concatenate("P5\n2 1\n1023\n", new byte[] {3, (byte) 0xFF, 1, (byte) 0xFF});
    // With a maximum of 1023, 0x03FF becomes 1023 * 255 / 1023 = 255 and 0x01FF becomes 511 * 255
    // / 1023 = 127.4, kept as 127.
    assertArrayEquals(new byte[] {(byte) 255, 127}, PGMDecoder.decode(new DataInputStream(new ByteArrayInputStream(wide))).getPixels());

    PortableBufferedImage colour = (PortableBufferedImage) decode(rgb(), W, H, ImageFormat.RAW);
    colour.setRGB(1, 2, 10, 20, 30);
    // 10, 20 and 30 are 0x0A, 0x14 and 0x1E.
    assertEquals(0x0A141E, colour.getImage().getRGB(1, 2) & 0xFFFFFF);
  }

  static byte[] concatenate(String header, byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header is written as ASCII, and the binary samples follow with no separator.
    out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
    out.writeBytes(data);
    return out.toByteArray();
  }

  @Test
  public void blankImagesSaveAsRaw() throws Exception {
    byte[] pixels = Arrays.copyOf(grey(), 200);
    // A RawImage of the first 200 grey() bytes, converted and saved as RAW, must give the same 200
    // bytes.
    assertArrayEquals(pixels, save(ImageUtil.convert(new RawImage(pixels, 20, 10, 500)), ImageFormat.RAW, 1f));
  }

  @Test
  public void jpeg2000RoundTripsLosslessAndLossy() throws Exception {
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    // The names of temporary files starting with "jp2" are recorded now and compared again at the
    // end.
    Set<String> before = new HashSet<>(Arrays.asList(tmp.list((dir, name) -> name.startsWith("jp2"))));
    PortableImage<?> grey = decode(grey(), W, H, ImageFormat.RAW);
    byte[] jp2 = save(grey, ImageFormat.JPEG_2000, 1.0f);
    assertEquals(ImageFormat.JPEG_2000, ImageFormat.getImageFormat(jp2, false));
    PortableImage<?> back = decode(jp2, -1, -1, ImageFormat.JPEG_2000);
    assertEquals(W, back.getWidth());
    // At 1.0 the grey image must come back exactly.
    assertArrayEquals(grey(), back.getData());

    PortableBufferedImage colour = (PortableBufferedImage) decode(rgb(), W, H, ImageFormat.RAW);
    PortableBufferedImage colourBack = (PortableBufferedImage) decode(save(colour, ImageFormat.JPEG_2000, 1.0f), -1, -1, ImageFormat.JPEG_2000);
    assertEquals(ImageColorSpace.RGB, colourBack.getColorSpace());
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        assertEquals(colour.getImage().getRGB(x, y), colourBack.getImage().getRGB(x, y));
      }
    }

    // At 0.2 the output is lossy, so only the detected format and the height are checked.
    byte[] lossy = save(grey, ImageFormat.JPEG_2000, 0.2f);
    assertEquals(ImageFormat.JPEG_2000, ImageFormat.getImageFormat(lossy, false));
    assertEquals(H, decode(lossy, -1, -1, ImageFormat.JPEG_2000).getHeight());

    try {
      // The first 60 bytes of a valid file must be refused.
      decode(Arrays.copyOf(jp2, 60), -1, -1, ImageFormat.JPEG_2000);
      fail("garbage as JPEG 2000");
    } catch (ImageParseException expected) {
    }
    assertEquals(before, new HashSet<>(Arrays.asList(tmp.list((dir, name) -> name.startsWith("jp2")))));
  }
}
