package com.sydador.biometrics.wsqparse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 8 bit grayscale BMP image.
 */
public class BmpImage {

  /**
   * Holds 256 palette entries of 4 bytes each, the fixed size of an 8 bit BMP color table.
   */
  private static final int COLOR_TABLE_SIZE = 1024;
  private static final byte[] COLOR_TABLE = new byte[COLOR_TABLE_SIZE];
  private static final byte[] ZERO_BYTE_PAD = new byte[] {0,0,0};
  static {
    // Entry i maps to blue, green and red all equal to i, so each pixel byte reads as its own gray
    // level.
    int idx = 0;
    for(int i=0; i<256; i++) {
      COLOR_TABLE[idx++] = (byte)i;
      COLOR_TABLE[idx++] = (byte)i;
      COLOR_TABLE[idx++] = (byte)i;
      COLOR_TABLE[idx++] = (byte)0;
    }
  }

  /**
   * The complete BMP file, headers included; the getter returns this array itself, not a copy.
   */
  private final byte[] bytes;
  private final int width;
  private final int height;

  BmpImage(byte[] bytes, int width, int height) {
    this.bytes = bytes;
    this.width = width;
    this.height = height;
  }

  public byte[] getBytes() {
    return this.bytes;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Generate a BMP image from a RawImage.
   *
   * @param rawImage {@link RawImage}
   * @return {@link BmpImage}.
   */
  public static BmpImage fromRawImage(RawImage rawImage) {
    // Output format is an 8 bit grayscale BMP with a BITMAPINFOHEADER and a 256 entry color table.
    final int BMPFILEHEADER_SIZE = 14;
    final int BITMAP_SIZE = 40;
    final int TOTAL_HEADER_LENGTH = BMPFILEHEADER_SIZE + BITMAP_SIZE + COLOR_TABLE_SIZE;

    int ppi = rawImage.getPpi();
    int width = rawImage.getWidth();
    int height = rawImage.getHeight();

    // row stride, return amount required to get the next whole block of 4 (32 bits)
    int padBytes = (4 - (width % 4)) % 4;

    // A missing or non-positive resolution falls back to 500 ppi before conversion.
    if (ppi <= 0) ppi = 500;
    // Inches to meters, rounded to nearest: 500 ppi gives 19685 px/m.
    int dpm = (int) ((ppi * 39.3701f) + 0.5f);

    // Each stored row is width plus padding bytes; width 101 gives 3 pad bytes and a 104 byte row.
    int pixelAreaLength = (width + padBytes) * height;
    int totalLength = TOTAL_HEADER_LENGTH + pixelAreaLength;
    byte[] bytes = new byte[totalLength];
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

    // FILE HEADER
    // signature: bytes 0, 1
    buffer.put((byte) 0x42); // the 'B'
    buffer.put((byte) 0x4D); // the 'M'

    // size: bytes 2, 3, 4, 5
    buffer.putInt(totalLength);

    // reserved: bytes 6, 7 and 8, 9
    buffer.putShort((short) 0);
    buffer.putShort((short) 0);

    // start of pixel data: bytes 10, 11, 12, 13
    buffer.putInt(TOTAL_HEADER_LENGTH);

    // DIB HEADER
    // DIB header size: bytes 14, 15, 16, 17
    buffer.putInt(BITMAP_SIZE);

    // bitmap width in pixels: bytes 18, 19, 20, 21
    buffer.putInt(width);

    // bitmap height in pixels: bytes 22, 23, 24, 25
    buffer.putInt(height);

    // number of color panes (must be 1): bytes 26, 27
    buffer.putShort((short) 1);

    // number of bits per pixel: bytes 28, 29
    buffer.putShort((short) 8);

    // compression method - no compression: bytes 30, 31, 32, 33
    buffer.putInt(0);

    // size of pixel data: bytes 34, 35, 36, 37
    buffer.putInt(pixelAreaLength);

    // horizontal resolution (px/meter): bytes 38, 39, 40, 41
    buffer.putInt(dpm);

    // vertical resolution (px/meter): bytes 42, 43, 44, 45
    buffer.putInt(dpm);

    // number of colors in the color table: bytes 46, 47, 48, 49
    buffer.putInt(256);

    // number of important colors utilized: bytes 50, 51, 52, 53
    buffer.putInt(256);

    // COLOR TABLE
    // Each 4 bytes: Blue, Green, Red, zero.
    buffer.put(COLOR_TABLE);

    // write pixels - rows are stored bottom-up, each padded to a multiple of 4 bytes.
    byte[] pixels = rawImage.getPixels();
    // A positive BMP height means bottom-up rows, so the last raw row is written first.
    for (int row = height - 1; row >= 0; row--) {
      // Assumes pixels holds width*height bytes in top-down row order with no row padding.
      buffer.put(pixels, row * width, width);
      buffer.put(ZERO_BYTE_PAD, 0, padBytes);
    }

    return new BmpImage(buffer.array(), width, height);

  }

}
