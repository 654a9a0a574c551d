/*
 * Utilities for raw pixel buffers: guessing the row width of a headerless byte array, swapping the
 * outer bytes of each 3-byte pixel, and packing 8-bit gray pixels into 1-bit rows and back. Width
 * guessing tries each width that divides the buffer length within an aspect-ratio range and keeps
 * the one whose vertically adjacent bytes differ least on average. The packing pair share one
 * layout: rows padded to whole bytes, most significant bit first. Conversions return new arrays
 * and signal rejected input with null.
 */
package com.sydador.image.utils;

/** 原始图像数据处理 */
public class RawImageUtil {

  private static final byte BLACK = (byte) 0;
  private static final byte WHITE = (byte) 255;

  public static int getWidthEstimate(byte[] raw) {
    float minRatio = 9.0f / 32.0f;
    float maxRatio = 32.0f / 9.0f;
    return getWidthEstimate(raw, minRatio, maxRatio);
  }

  /** 在宽高比范围内选取相邻行差值平均最小的宽度作为估算宽度 */
  public static int getWidthEstimate(byte[] raw, float minRatio, float maxRatio) {
      // The expression reduces to sqrt(length * ratio); for 1,000,000 bytes the defaults give
      // widths 530 to 1885.
      int minWidth = (int) (raw.length / Math.sqrt((double) raw.length / minRatio));
      int maxWidth = (int) (raw.length / Math.sqrt((double) raw.length / maxRatio));
      if (minWidth < maxWidth) {
        int bestWidth = -1;
        float minDelta = Float.MAX_VALUE;
        // Starting at 1 keeps the modulo below from dividing by zero on tiny buffers.
        for (int width = Math.max(minWidth, 1); width <= maxWidth; ++width) {
          if ((raw.length % width) == 0) {
            float avg = getDeltaAvg(raw, width);
            // Strict comparison keeps the smaller width on ties, and a NaN average is never
            // chosen.
            if (avg < minDelta) {
              minDelta = avg;
              bestWidth = width;
            }
          }
        }
        return bestWidth;
      } else {
        return -1;
      }
  }

  public static float getDeltaAvg(byte[] raw, int width) {
    if (width <= 0) {
      return Float.MAX_VALUE;
    }
    long deltaSum = 0L;
    long deltaCnt = 0L;
    // Each byte is compared with the byte one row below; if the buffer is not longer than width,
    // no pairs exist and 0/0 yields NaN.
    int limit = raw.length - width;
    for (int offset = 0; offset < limit; ++offset) {
      // The bytes are taken unsigned, so 0 and 0xFF differ by 255.
      deltaSum += Math.abs((raw[offset] & 0xFF) - (raw[offset + width] & 0xFF));
      ++deltaCnt;
    }
    return (float) deltaSum / deltaCnt;
  }

  /** RGB和BGR转换 */
  public static byte[] bgrToRgb(byte[] raw) {
    // Swapping the first and third byte is its own inverse, so one routine serves both directions.
    return rgbToBgr(raw);
  }

  public static byte[] rgbToBgr(byte[] raw) {
    if (raw == null || raw.length % 3 != 0) {
      return null;
    }
    byte[] newPixels = new byte[raw.length];
    for (int i = 0; i < raw.length; i += 3) {
      newPixels[i] = raw[i + 2];
      newPixels[i + 1] = raw[i + 1];
      newPixels[i + 2] = raw[i];
    }
    return newPixels;
  }

  /** 字节灰度转二值化 */
  public static byte[] byteToBinary(byte[] raw, int width, int height) {
    return byteToBinary(raw, width, height, (byte) 0x80, false);
  }

  public static byte[] byteToBinary(
      byte[] raw, int width, int height, byte threshold, boolean invert) {
    if (raw == null || raw.length != width * height) {
      return null;
    }
    // Width 10 needs 2 bytes per row; the last 6 bits stay zero as padding.
    int widthBytes = (width + 7) / 8;
    int totalBytes = widthBytes * height;
    byte[] packedBytes = new byte[totalBytes];
    for (int h = 0, i = 0, offset = 0; h < height; h++, offset += widthBytes) {
      for (int w = 0; w < width; w++) {
        byte rawVal = raw[i++];
        // Both sides are compared as unsigned values, 0 to 255: dark pixels set their bit.
        int value = rawVal & 0xFF;
        int limit = threshold & 0xFF;
        // With the default threshold 0x80, a value of 128 sets its bit and 129 does not; invert
        // flips this.
        if ((!invert && value <= limit) || (invert && value > limit)) {
          int rawIdx = offset + (w / 8);
          // Pixel 10 lands in the row's second byte at shift 5.
          int sftCnt = 7 - (w % 8);
          packedBytes[rawIdx] |= (1 << sftCnt);
        }
      }
    }
    return packedBytes;
  }

  /** 二值化转字节灰度 */
  public static byte[] binaryToByte(byte[] raw, int width, int height) {
    // Set bits become 0 and clear bits 255, matching the default packing where dark pixels set
    // bits.
    return binaryToByte(raw, width, height, BLACK, WHITE);
  }

  public static byte[] binaryToByte(
      byte[] raw, int width, int height, byte setBitColor, byte unsetBitColor) {
    int widthBytes = (width + 7) / 8;
    if (raw == null || raw.length != widthBytes * height) {
      return null;
    }
    byte[] newPixels = new byte[width * height];
    for (int h = 0, i = 0, offset = 0; h < height; h++, offset += widthBytes) {
      for (int w = 0; w < width; w++) {
        int rawIdx = offset + (w / 8);
        int sftCnt = 7 - (w % 8);
        // Padding bits past width are never read.
        newPixels[i++] = (((raw[rawIdx] >> sftCnt) & 1) == 0) ? unsetBitColor : setBitColor;
      }
    }
    return newPixels;
  }
}
