/*
 * Runs the WSQ encoder and decoder together on synthetic grey images. The main tests encode,
 * decode and check size, start and end markers, compression ratio and PSNR, and compare each pixel
 * with the JNBIS decoder's output. Other tests cover header and comment metadata, thumbnails at
 * 1/8, 1/4 and 1/2 scale, refusal of cut or segment-stripped data, argument checks, BMP export,
 * independence from thread count, and agreement of lifting and convolution synthesis. ENCODER and
 * DECODER are shared singletons, so one test resets the encoder's processor count in a finally
 * block.
 */
package com.sydador.biometrics.wsqparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.util.List;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;
import org.junit.Test;

public class WsqCodecTest {

  /**
   * Shared by every test, so a setting changed on it stays changed for later tests unless reset.
   */
  private static final WsqEncoder ENCODER = WsqEncoderJava.getInstance();
  private static final WsqDecoder DECODER = WsqDecoderJava.getInstance();

  /** A fingerprint-like grey image: curved ridges with a slow brightness drift. */
  static RawImage ridges(int width, int height, int ppi) {
    byte[] pixels = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        double dx = x - width * 0.45, dy = y - height * 0.6;
        double r = Math.sqrt(dx * dx + dy * dy);
        // A radial sine centred at (0.45w, 0.6h) with a ring period of 2.2·2π ≈ 13.8 px, bent by a
        // slow sine in x and damped by exp(-r/2w), plus a cosine of 20 grey levels along y; at the
        // centre r = 0, so v = 128 + 20·cos(y/40).
        double v = 128 + 90 * Math.sin(r / 2.2 + 0.3 * Math.sin(x / 17.0)) * Math.exp(-r / (2.0 * width))
            + 20 * Math.cos(y / 40.0);
        // Rounded and clamped to 0..255 before the byte cast, so values above 127 are stored as
        // negative bytes and must be read back with & 0xFF.
        pixels[y * width + x] = (byte) Math.max(0, Math.min(255, (int) Math.round(v)));
      }
    }
    return new RawImage(pixels, width, height, ppi);
  }

  /**
   * PSNR = 10·log10(255² / MSE) over unsigned bytes, using a.length for both arrays; an MSE of 1
   * gives 48.1 dB, and identical arrays give MSE 0 and +Infinity, which passes any "greater than"
   * check.
   */
  static double psnr(byte[] a, byte[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      double d = (a[i] & 0xFF) - (b[i] & 0xFF);
      sum += d * d;
    }
    return 10 * Math.log10(255.0 * 255.0 / (sum / a.length));
  }

  @Test
  public void encodeAndDecodeKeepSizeAndPixels() throws Exception {
    // The odd sizes check dimensions that do not halve evenly through the decomposition levels.
    for (int[] size : new int[][] {{400, 360}, {512, 512}, {401, 357}}) {
      RawImage image = ridges(size[0], size[1], 500);
      byte[] wsq = ENCODER.encode(image, 0.75f);
      // The first two bytes must be the FF A0 start marker and the last two the FF A1 end marker.
      assertEquals(0xFF, wsq[0] & 0xFF);
      assertEquals(0xA0, wsq[1] & 0xFF);
      assertEquals(0xFF, wsq[wsq.length - 2] & 0xFF);
      assertEquals(0xA1, wsq[wsq.length - 1] & 0xFF);
      // At 0.75 bits per pixel the output should be about 0.75/8 of the raw size, so a limit of
      // one fifth leaves room; for 400x360 that is 144000 raw bytes and a limit of 28800.
      assertTrue("compressed " + wsq.length, wsq.length < image.getPixels().length / 5);

      RawImage decoded = DECODER.decode(wsq).getRawImage();
      assertEquals(size[0], decoded.getWidth());
      assertEquals(size[1], decoded.getHeight());
      double psnr = psnr(image.getPixels(), decoded.getPixels());
      // seen at 0.75 bpp: 42 dB (400x360), 47 dB (512x512), 50 dB (401x357)
      assertTrue("PSNR " + psnr, psnr > 38);
    }
    // a blank image has no spread: its pixels normalize to 0, and it decodes back unchanged
    byte[] blank = new byte[400 * 360];
    Arrays.fill(blank, (byte) 128);
    assertEquals(0f, ImageQuantizer.normalize(blank).getData()[0], 0f);
    // The blank image must come back exactly, not just within a PSNR bound.
    assertArrayEquals(blank, DECODER.decode(ENCODER.encode(new RawImage(blank, 400, 360, 500), 0.75f)).getRawImage().getPixels());
  }

  @Test
  public void anIndependentDecoderAgrees() throws Exception {
    for (int[] size : new int[][] {{400, 360}, {512, 512}, {401, 357}, {97, 130}}) {
      byte[] wsq = ENCODER.encode(ridges(size[0], size[1], 500), 0.75f);
      byte[] ours = DECODER.decode(wsq).getRawImage().getPixels();
      Bitmap theirs = Jnbis.wsq().decode(wsq).asBitmap();
      assertEquals(size[0], theirs.getWidth());
      assertEquals(size[1], theirs.getHeight());
      int worst = 0;
      for (int i = 0; i < ours.length; i++) {
        worst = Math.max(worst, Math.abs((ours[i] & 0xFF) - (theirs.getPixels()[i] & 0xFF)));
      }
      // Both decoders may round differently, so up to 2 grey levels of difference per pixel is
      // allowed.
      assertTrue(size[0] + "x" + size[1] + " differs by " + worst, worst <= 2);
    }
  }

  @Test
  public void coefficientsBeyond16BitsWidenTheirBin() throws Exception {
    byte[] ramp = new byte[256 * 200];
    for (int i = 0; i < ramp.length; i++) {
      // Since the width equals the modulus, every row holds the same full 0..255 ramp.
      ramp[i] = (byte) (i % 256);
    }
    byte[] wsq = ENCODER.encode(new RawImage(ramp, 256, 200, 500), 0.75f);
    double psnr = psnr(ramp, DECODER.decode(wsq).getRawImage().getPixels());
    // seen: 44.7 dB; with 16-bit overflow the ramp decoded to a flat grey (10.8 dB)
    assertTrue("PSNR " + psnr, psnr > 30);
  }

  @Test
  public void headerMetadataAndPpi() throws Exception {
    // Encoded with the default rate; the byte comparison below with the explicit 0.75f call
    // requires the default to produce the same bytes.
    byte[] wsq = ENCODER.encode(ridges(400, 360, 500), "first comment");
    WsqHeader header = DECODER.decodeHeader((java.io.DataInput) new DataInputStream(new ByteArrayInputStream(wsq)));
    assertEquals(400, header.getWidth());
    assertEquals(360, header.getHeight());
    assertEquals(0, header.getScannerBlack());
    assertEquals(255, header.getScannerWhite());

    List<String> comments = DECODER.decodeMetadata(new ByteArrayInputStream(wsq)).getComments();
    // The caller's comment comes first, then a NIST_COM comment that records the 500 ppi.
    assertEquals(2, comments.size());
    assertEquals("first comment", comments.get(0));
    assertTrue(comments.get(1), comments.get(1).startsWith("NIST_COM") && comments.get(1).contains("PPI 500"));
    assertEquals(500, DECODER.decode(wsq).getRawImage().getPpi());

    // the stream and DataOutput forms write the same bytes
    ByteArrayOutputStream viaStream = new ByteArrayOutputStream();
    ENCODER.encode(viaStream, ridges(400, 360, 500), "first comment");
    ByteArrayOutputStream viaData = new ByteArrayOutputStream();
    ENCODER.encode((java.io.DataOutput) new DataOutputStream(viaData), ridges(400, 360, 500), 0.75f, "first comment");
    assertArrayEquals(wsq, viaStream.toByteArray());
    assertArrayEquals(wsq, viaData.toByteArray());
  }

  @Test
  public void thumbnailsAreScaledDownImages() throws Exception {
    // large shapes that a thumbnail keeps, under fine ridges that it averages away
    byte[] pixels = new byte[512 * 512];
    for (int y = 0; y < 512; y++) {
      for (int x = 0; x < 512; x++) {
        // A horizontal ramp of about 120 levels, a slow 40-level wave along y and fine 15-level
        // diagonal ridges with a period near 9.4 px; values stay between 5 and 234, so the cast
        // never wraps.
        pixels[y * 512 + x] = (byte) (60 + x * 120 / 512 + 40 * Math.sin(y / 50.0) + 15 * Math.sin((x + y) / 1.5));
      }
    }
    RawImage image = new RawImage(pixels, 512, 512, 500);
    byte[] wsq = ENCODER.encode(image);
    RawImage[] thumbs = {
        DECODER.decodeThumbnailSmall(wsq).getRawImage(),
        DECODER.decodeThumbnailMedium(new ByteArrayInputStream(wsq)).getRawImage(),
        DECODER.decodeThumbnailLarge((java.io.DataInput) new DataInputStream(new ByteArrayInputStream(wsq))).getRawImage()};
    // Each scale is paired by index with the small, medium and large thumbnails above.
    int[] scales = {8, 4, 2};
    for (int t = 0; t < 3; t++) {
      int scale = scales[t];
      assertEquals(512 / scale, thumbs[t].getWidth());
      assertEquals(512 / scale, thumbs[t].getHeight());
      // compare with the image averaged over scale x scale blocks
      byte[] reduced = new byte[thumbs[t].getWidth() * thumbs[t].getHeight()];
      for (int y = 0; y < thumbs[t].getHeight(); y++) {
        for (int x = 0; x < thumbs[t].getWidth(); x++) {
          int sum = 0;
          for (int j = 0; j < scale; j++) {
            for (int i = 0; i < scale; i++) {
              sum += image.getPixels()[(y * scale + j) * 512 + x * scale + i] & 0xFF;
            }
          }
          // Block mean with integer division, so it is truncated down.
          reduced[y * thumbs[t].getWidth() + x] = (byte) (sum / (scale * scale));
        }
      }
      // seen: 41 dB at 1/8, 27 dB at 1/4, 32 dB at 1/2 (the fine ridges alias differently)
      double psnr = psnr(reduced, thumbs[t].getPixels());
      assertTrue("1/" + scale + " PSNR " + psnr, psnr > 20);
    }
  }

  @Test
  public void brokenDataIsRefused() throws Exception {
    // Resolution -1 marks it as unknown, which the encoder must still accept.
    byte[] wsq = ENCODER.encode(ridges(200, 200, -1));
    assertTrue(DECODER.isValidWsq(wsq));
    DECODER.validateWsq(new ByteArrayInputStream(wsq));

    // Cutting the data in half fails as a read error, not as a format error.
    assertRefused(Arrays.copyOf(wsq, wsq.length / 2), WsqExceptionCode.INPUT_STREAM_READ_ERROR);
    byte[] wrongStart = wsq.clone();
    // The second byte now makes the first marker FF A1, the end marker.
    wrongStart[1] = (byte) 0xA1;
    assertRefused(wrongStart, WsqExceptionCode.UNEXPECTED_EOI_MARKER);
    // Codes A4, A5 and A6 start the transform, quantization and Huffman table segments
    // respectively.
    assertRefused(withoutSegment(wsq, 0xA4), WsqExceptionCode.MISSING_TRANSFORM_TABLE);
    assertRefused(withoutSegment(wsq, 0xA5), WsqExceptionCode.MISSING_QUANTIZATION_TABLE);
    assertRefused(withoutSegment(wsq, 0xA6), WsqExceptionCode.MISSING_HUFFMAN_TABLE);
  }

  @Test
  public void badArgumentsAreRefused() {
    // A zero, negative or too-high bit rate must each be refused before any encoding.
    for (float rate : new float[] {0f, -1f, 11.3f}) {
      try {
        ENCODER.encode(ridges(200, 200, 500), rate);
        fail("bit rate " + rate);
      } catch (WsqException e) {
        assertEquals(WsqExceptionCode.ILLEGAL_ARGUMENT_BIT_RATE, e.getExceptionCode());
      }
    }
    // lines too short for the transform
    try {
      ENCODER.encode(ridges(80, 200, 500));
      fail("width 80");
    } catch (WsqException e) {
      assertEquals(WsqExceptionCode.UNSUPPORTED_IMAGE_WIDTH, e.getExceptionCode());
    }
    try {
      ENCODER.encode(ridges(200, 64, 500));
      fail("height 64");
    } catch (WsqException e) {
      assertEquals(WsqExceptionCode.UNSUPPORTED_IMAGE_HEIGHT, e.getExceptionCode());
    }
  }

  @Test
  public void bmpOfARawImageReadsBack() throws Exception {
    RawImage image = ridges(101, 37, 500);
    BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(BmpImage.fromRawImage(image).getBytes()));
    assertEquals(101, bmp.getWidth());
    assertEquals(37, bmp.getHeight());
    for (int y = 0; y < 37; y++) {
      for (int x = 0; x < 101; x++) {
        assertEquals(image.getPixels()[y * 101 + x] & 0xFF, bmp.getRaster().getSample(x, y, 0));
      }
    }
  }

  @Test
  public void threadSettingsDoNotChangeTheResult() throws Exception {
    RawImage image = ridges(512, 512, 500);
    byte[] wsq = ENCODER.encode(image);
    byte[] pixels = DECODER.decode(wsq).getRawImage().getPixels();
    ENCODER.setNumLogicalProcessors(1);
    try {
      // With one logical processor the encoded bytes and decoded pixels must match the
      // multithreaded result exactly.
      assertArrayEquals(wsq, ENCODER.encode(image));
      assertArrayEquals(pixels, DECODER.decode(wsq).getRawImage().getPixels());
    } finally {
      // Resets to the machine's processor count, not to whatever value was set before the test.
      ENCODER.setNumLogicalProcessors(Runtime.getRuntime().availableProcessors());
    }
  }

  /** The generic convolution, used where the lifting path does not apply, gives the same image. */
  @Test
  public void convolutionAndLiftingSynthesisAgree() throws Exception {
    // An odd width makes the two synthesis paths handle unequal halves.
    byte[] wsq = ENCODER.encode(ridges(401, 357, 500), 1.0f);
    Token lifting = dequantized(wsq);
    // Two separate tokens are built from the same bytes because each path writes its result into
    // its token's imageData.
    Token convolution = dequantized(wsq);
    ParallelConfig.reconstruct(lifting, WsqDecoderJava.DecodeMode.NORMAL);
    WsqSynthesis.applyFilters(convolution, 401, WsqDecoderJava.DecodeMode.NORMAL);
    for (int i = 0; i < lifting.imageData.length; i++) {
      // Both paths work in floating point, so a small tolerance stands in for exact equality.
      assertEquals(lifting.imageData[i], convolution.imageData[i], 1e-3);
    }
  }

  /**
   * Runs the decoder's steps up to dequantization by hand: the start marker, then table segments
   * until SOF_WSQ, then the frame header, token set-up, Huffman decoding and dequantization. The
   * tables must be read first because the Huffman step decodes with them.
   */
  private static Token dequantized(byte[] wsq) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(wsq));
    Token token = new Token();
    WsqMarker.readExpected(in, WsqMarker.soiSet);
    for (WsqMarker m; (m = WsqMarker.readExpected(in, WsqMarker.headerSet)) != WsqMarker.SOF_WSQ; ) {
      WsqDecoderJava.readSegment(in, token, m);
    }
    token.header = WsqHeaderIo.readHeader(in);
    Token.initialize(token, token.header.getWidth(), token.header.getHeight());
    token.coefficients = WsqHuffmanDecoder.decodeHuffmanBlock(in, token);
    token.imageData = WaveletDecomposer.dequantize(token);
    return token;
  }

  private static void assertRefused(byte[] data, WsqExceptionCode code) {
    // Broken data must fail both ways: isValidWsq returns false, and decode throws with the
    // expected code.
    assertFalse(DECODER.isValidWsq(data));
    try {
      DECODER.decode(data);
      fail("decoded broken data, expected " + code);
    } catch (WsqException e) {
      assertEquals(code, e.getExceptionCode());
    }
  }

  /** The data with the first segment that starts with marker FF code left out. */
  private static byte[] withoutSegment(byte[] wsq, int code) {
    // Starts at 2 to pass over the start marker, and stops 3 bytes before the end so that i + 3 is
    // still in range.
    for (int i = 2; i < wsq.length - 3; i++) {
      if ((wsq[i] & 0xFF) == 0xFF && (wsq[i + 1] & 0xFF) == code) {
        // The big-endian 16-bit length counts its own two bytes but not the marker, so the segment
        // ends at i + 2 + length; a marker at 100 with length 16 keeps bytes 0..99 and resumes at
        // 118.
        int length = ((wsq[i + 2] & 0xFF) << 8) | (wsq[i + 3] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wsq, 0, i);
        out.write(wsq, i + 2 + length, wsq.length - i - 2 - length);
        return out.toByteArray();
      }
    }
    throw new AssertionError("no segment " + Integer.toHexString(code));
  }
}
