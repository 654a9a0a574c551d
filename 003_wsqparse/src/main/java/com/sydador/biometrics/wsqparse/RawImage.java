package com.sydador.biometrics.wsqparse;

/**
 * 8 bit grey-scale image: width x height bytes, rows top-down, no row padding.
 */
public class RawImage {

  private final byte[] pixels;
  /**
   * No check ties pixels.length to width * height.
   */
  private final int width;
  private final int height;
  private final int ppi;

  /**
   * @param pixels width x height grey bytes, rows top-down, no padding.
   * @param width image width in pixels.
   * @param height image height in pixels.
   * @param ppi resolution in pixels per inch, -1 when unknown.
   */
  public RawImage(byte[] pixels, int width, int height, int ppi) {
    // The array is kept, not copied, so later changes by the caller show through getPixels.
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.ppi = ppi;
  }

  /**
   * Returns the stored array itself; writes to it change this image.
   */
  public byte[] getPixels() {
    return pixels;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * @return resolution in pixels per inch, -1 when unknown.
   */
  public int getPpi() {
    return ppi;
  }
}
