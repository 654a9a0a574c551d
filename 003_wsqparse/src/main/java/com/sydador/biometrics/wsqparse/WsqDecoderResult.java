package com.sydador.biometrics.wsqparse;

import java.util.List;

/**
 * Result of a WSQ decoding
 */
public interface WsqDecoderResult {
  /**
   * Get the decoded {@link RawImage}.
   *
   * @return the {@link RawImage}
   */
  RawImage getRawImage();

  /**
   * Get the {@link WsqHeader} for the WSQ bytes
   *
   * @return {@link WsqHeader}
   */
  WsqHeader getHeader();

  /**
   * Get the WSQ comments
   *
   * @return comments {@link List} of {@link String}
   */
  List<String> getComments();
}
