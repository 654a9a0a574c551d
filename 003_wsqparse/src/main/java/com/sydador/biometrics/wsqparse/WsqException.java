/*
 * Checked exception that pairs a WsqExceptionCode with the usual message and cause; the
 * constructors are package-private, so only code in this package creates one.
 */
package com.sydador.biometrics.wsqparse;

/**
 * Exceptions for WSQ Decoding/Encoding
 */
public class WsqException extends Exception {

  private static final long serialVersionUID = -5343993635716948003L;

  /**
   * Set by every constructor and final, so each instance keeps one code for life.
   */
  private final WsqExceptionCode exceptionCode;

  WsqException(WsqExceptionCode exceptionCode, String message) {
    super(message);
    this.exceptionCode = exceptionCode;
  }

  WsqException(WsqExceptionCode exceptionCode, String message, Exception e) {
    super(message, e);
    this.exceptionCode = exceptionCode;
  }

  WsqException(WsqExceptionCode exceptionCode, Exception e) {
    super(e);
    this.exceptionCode = exceptionCode;
  }

  public WsqExceptionCode getExceptionCode() {
    return exceptionCode;
  }
}
