package com.sydador.biometrics.wsqparse;

/**
 * WSQ Header
 */
public class WsqHeader {

  private final short scannerBlack;
  private final short scannerWhite;
  private final int height;
  private final int width;
  private final float mShift;
  private final float rScale;
  private final short wsqEncoder;
  private final int software;

  /**
   * Stores the values as given; no range or consistency checks happen here.
   */
  WsqHeader(short scannerBlack, short scannerWhite, int height, int width, float mShift, float rScale, short wsqEncoder, int software) {
    this.scannerBlack = scannerBlack;
    this.scannerWhite = scannerWhite;
    this.height = height;
    this.width = width;
    this.mShift = mShift;
    this.rScale = rScale;
    this.wsqEncoder = wsqEncoder;
    this.software = software;
  }

  /**
   * Get the maximum scanner value considered black.
   *
   * @return short - the maximum scanner value considered black.
   */
  public short getScannerBlack() {
    return scannerBlack;
  }

  /**
   * Get the minimum scanner value considered white.
   *
   * @return short - the minimum scanner value considered white.
   */
  public short getScannerWhite() {
    return scannerWhite;
  }

  /**
   * Get the image height.
   *
   * @return int - the image height in pixels.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Get the image width.
   *
   * @return int - the image width in pixels.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Returns the stored mShift value unchanged.
   */
  public float getmShift() {
    return mShift;
  }

  /**
   * Returns the stored rScale value unchanged.
   */
  public float getrScale() {
    return rScale;
  }

  /**
   * Get the WSQ encoder value.
   *
   * @return short - the WSQ encoder value.
   */
  public short getWsqEncoder() {
    return wsqEncoder;
  }

  /**
   * Get the software value.
   *
   * @return int - the software value.
   */
  public int getSoftware() {
    return software;
  }

}
