package com.sydador.biometrics.wsqparse;

import java.io.DataOutput;
import java.io.OutputStream;

/**
 * Encoder interface for WSQ.
 */
public interface WsqEncoder extends WsqCommon {

  /**
   * Bit rate used by the encode overloads that take no bitRate argument.
   */
  float DEFAULT_BIT_RATE = 0.75f;

  //********************************************************************************************************************
  //* Encode - Compressed output
  //********************************************************************************************************************

  /**
   * Encode a {@link RawImage} into WSQ bytes.
   *
   * @param image {@link RawImage}
   * @param comments valid comments that meet the WSQ spec
   * @return the encoded WSQ
   * @throws WsqException if {@link RawImage} is invalid or comments are invalid
   */
  byte[] encode(RawImage image, String... comments) throws WsqException;

  /**
   * Encode a {@link RawImage} into WSQ bytes.
   * <strong>Encoding quality may degrade the image.</strong>
   *
   * @param image {@link RawImage}
   * @param bitRate the WSQ bit rate
   * @param comments valid comments that meet the WSQ spec
   * @return the encoded WSQ
   * @throws WsqException if {@link RawImage} is invalid or comments are invalid
   */
  byte[] encode(RawImage image, float bitRate, String... comments) throws WsqException;

  /**
   * Encode a {@link RawImage} into WSQ {@link OutputStream}.
   * <strong>Encoding quality may degrade the image.</strong>
   *
   * @param out as {@link OutputStream}
   * @param image {@link RawImage}
   * @param comments valid comment that meet the WSQ spec
   * @throws WsqException if {@link RawImage} is invalid or comments are invalid
   */
  void encode(OutputStream out, RawImage image, String... comments) throws WsqException;

  /**
   * Encode a {@link RawImage} into WSQ {@link DataOutput}.
   *
   * @param out as {@link DataOutput}
   * @param image {@link RawImage}
   * @param comments valid comments that meet the WSQ spec
   * @throws WsqException if {@link RawImage} is invalid or comments are invalid
   */
  void encode(DataOutput out, RawImage image, String... comments) throws WsqException;

  /**
   * Encode a {@link RawImage} into WSQ {@link OutputStream}.
   *
   * @param out as {@link OutputStream}
   * @param image {@link RawImage}
   * @param bitRate the WSQ bit rate
   * @param comments valid comments that meet the WSQ spec
   * @throws WsqException if {@link RawImage} is invalid or comments are invalid
   */
  void encode(OutputStream out, RawImage image, float bitRate, String... comments) throws WsqException;

  /**
   * Encode a {@link RawImage} into WSQ {@link DataOutput}.
   *
   * @param out as {@link DataOutput}
   * @param image {@link RawImage}
   * @param bitRate the WSQ bit rate
   * @param comments valid comments that meet the WSQ spec
   * @throws WsqException if {@link RawImage} is invalid or comments are invalid
   */
  void encode(DataOutput out, RawImage image, float bitRate, String... comments) throws WsqException;

}
