package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.InputStream;

/**
 * Decoder interface for WSQ.
 * In order to decode, validate, or decode metadata from a WSQ they must first be instantiated.
 */
public interface WsqDecoder extends WsqCommon {

  //********************************************************************************************************************
  //* Validate 
  //********************************************************************************************************************
  /**
   * Validate a WSQ. Fast, minimally intensive way to ensure the WSQ is in a valid format.
   *
   * @param bytes the WSQ bytes.
   * @throws WsqException if invalid.
   */
  void validateWsq(byte[] bytes) throws WsqException;

  /**
   * Validate a WSQ. Fast, minimally intensive way to ensure the WSQ is in a valid format.
   *
   * @param in InputStream that converts bytes to WSQ bytes.
   * @throws WsqException if invalid.
   */
  void validateWsq(InputStream in) throws WsqException;

  /**
   * Validate a WSQ. Fast, minimally intensive way to ensure the WSQ is in a valid format.
   *
   * @param in DataInput that converts bytes to WSQ bytes.
   * @throws WsqException if invalid.
   */
  void validateWsq(DataInput in) throws WsqException;

  //********************************************************************************************************************
  //* Is valid
  //********************************************************************************************************************
  /**
   * Determine if WSQ is valid.
   *
   * @param bytes WSQ bytes to check.
   * @return true if it is a WSQ file.
   */
  boolean isValidWsq(byte[] bytes);

  /**
   * Determine if WSQ is valid.
   *
   * @param in {@link InputStream} that converts bytes to WSQ bytes.
   * @return true if it is a WSQ file.
   */
  boolean isValidWsq(InputStream in);

  /**
   * Determine if WSQ is valid.
   *
   * @param in {@link DataInput} that converts data into WSQ bytes.
   * @return true if it is a WSQ file.
   */
  boolean isValidWsq(DataInput in);

  //********************************************************************************************************************
  //* Decode header only
  //********************************************************************************************************************

  /**
   * Decode the WSQ header only.
   *
   * @param bytes WSQ bytes
   * @return {@link WsqHeader}
   * @throws WsqException if WSQ not valid.
   */
  WsqHeader decodeHeader(byte[] bytes) throws WsqException;

  /**
   * Decode the WSQ header only.
   *
   * @param in {@link InputStream} that converts bytes to WSQ data.
   * @return {@link WsqHeader}
   * @throws WsqException if WSQ not valid.
   */
  WsqHeader decodeHeader(InputStream in) throws WsqException;

  /**
   * Decode the WSQ header only.
   *
   * @param in {@link DataInput} that converts bytes to WSQ data.
   * @return {@link WsqHeader}
   * @throws WsqException if WSQ not valid.
   */
  WsqHeader decodeHeader(DataInput in) throws WsqException;

  //****************************************************************************************
  //* Decode Metadata
  //****************************************************************************************

  /**
   * Decode the WSQs metadata.
   *
   * @param bytes the WSQ bytes.
   * @return the {@link WsqMetadata}.
   * @throws WsqException if invalid
   */
  WsqMetadata decodeMetadata(byte[] bytes) throws WsqException;

  /**
   * Decode the WSQs metadata.
   *
   * @param in {@link InputStream} that converts bytes to WSQ data.
   * @return the {@link WsqMetadata}.
   * @throws WsqException if invalid.
   */
  WsqMetadata decodeMetadata(InputStream in) throws WsqException;

  /**
   * Decode the WSQs metadata.
   *
   * @param in {@link DataInput} that converts bytes to WSQ data.
   * @return the {@link WsqMetadata}.
   * @throws WsqException if invalid.
   */
  WsqMetadata decodeMetadata(DataInput in) throws WsqException;

  //****************************************************************************************
  //* Decode Raw image
  //****************************************************************************************

  /**
   * Decode the WSQ into a {@link RawImage}.
   *
   * @param bytes WSQ bytes
   * @return WsqDecoderResult
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decode(byte[] bytes) throws WsqException;

  /**
   * Decode the WSQ into a {@link RawImage}.
   *
   * @param in {@link InputStream} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decode(InputStream in) throws WsqException;

  /**
   * Decode the WSQ into a {@link RawImage}.
   *
   * @param in {@link DataInput} that converts WSQ data.
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decode(DataInput in) throws WsqException;

  //****************************************************************************************
  //* Decode Thumbnails
  //****************************************************************************************

  /**
   * Decode a small thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param bytes WSQ bytes
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailSmall(byte[] bytes) throws WsqException;

  /**
   * Decode a small thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param in {@link InputStream} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailSmall(InputStream in) throws WsqException;

  /**
   * Decode a small thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param in {@link DataInput} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}.
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailSmall(DataInput in) throws WsqException;

  /**
   * Decode a medium thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param bytes WSQ bytes
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailMedium(byte[] bytes) throws WsqException;

  /**
   * Decode a medium thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param in {@link InputStream} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailMedium(InputStream in) throws WsqException;

  /**
   * Decode a medium thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param in {@link DataInput} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}.
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailMedium(DataInput in) throws WsqException;

  /**
   * Decode a large thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param bytes WSQ bytes
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailLarge(byte[] bytes) throws WsqException;

  /**
   * Decode a large thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param in {@link InputStream} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailLarge(InputStream in) throws WsqException;

  /**
   * Decode a large thumbnail of the WSQ into a {@link RawImage}.
   *
   * @param in {@link DataInput} that converts bytes to WSQ data.
   * @return {@link WsqDecoderResult}.
   * @throws WsqException if WSQ not valid.
   */
  WsqDecoderResult decodeThumbnailLarge(DataInput in) throws WsqException;
}
