/*
 * Lists the error codes a WsqException can carry, each tied to a fixed integer grouped by
 * hundreds: 1xx marker problems, 2xx early end of input, 3xx bad table values, Huffman trees or
 * dimensions, 4xx I/O, memory, thread and argument errors, 5xx internal Huffman, quantization and
 * encode-plan failures. A static map built once at class load turns an integer back into its
 * constant through getMarkerFromCode, and getCode gives the integer for a constant.
 */
package com.sydador.biometrics.wsqparse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All possible exceptions for WSQ processing
 */
public enum WsqExceptionCode {

  /**
   * Code 0 marks the absence of an error, outside every failure range.
   */
  NO_EXCEPTION(0),
  //* Missing markers
  MISSING_MARKER(100),
  MISSING_SOI_MARKER(101),
  MISSING_TABLE_OR_COMMENT_MARKER(102),
  MISSING_TRANSFORM_TABLE(103),
  MISSING_QUANTIZATION_TABLE(104),
  MISSING_HUFFMAN_TABLE(105),
  /**
   * Because the lookup map is filled in declaration order and HashMap.put replaces an existing
   * key, code 105 resolves to this constant, never to MISSING_HUFFMAN_TABLE.
   */
  MISSING_FRAME_HEADER(105), // yes same number as MISSING_HUFFMAN_TABLE

  //* Multiple Tables
  MULTIPLE_TRANSFORM_TABLES(107),
  MULTIPLE_QUANTIZATION_TABLES(108),

  //* Unescaped byte values
  UNESCAPED_0XFF(120),

  //* Unexpected markers
  UNEXPECTED_SOI_MARKER(121),
  UNEXPECTED_EOI_MARKER(122),
  UNEXPECTED_SOF_MARKER(123),
  UNEXPECTED_SOB_MARKER(124),
  UNEXPECTED_DTT_MARKER(125),
  UNEXPECTED_DQT_MARKER(126),
  UNEXPECTED_DHT_MARKER(127),
  UNEXPECTED_DRT_MARKER(128),
  UNEXPECTED_COM_MARKER(129),
  UNEXPECTED_RST_0_MARKER(130),
  UNEXPECTED_RST_1_MARKER(131),
  UNEXPECTED_RST_2_MARKER(132),
  UNEXPECTED_RST_3_MARKER(133),
  UNEXPECTED_RST_4_MARKER(134),
  UNEXPECTED_RST_5_MARKER(135),
  UNEXPECTED_RST_6_MARKER(136),
  UNEXPECTED_RST_7_MARKER(137),

  //* End of files
  UNEXPECTED_EOF_READING_MARKER(200),
  UNEXPECTED_EOF_READING_SOI(201),
  UNEXPECTED_EOF_READING_TT(202),
  UNEXPECTED_EOF_READING_QT(203),
  UNEXPECTED_EOF_READING_HT(204),
  UNEXPECTED_EOF_READING_COM(205),
  UNEXPECTED_EOF_READING_FH(206),
  UNEXPECTED_EOF_READING_HBH(207),
  UNEXPECTED_EOF_READING_HD(208),

  //* Invalid table values or ranges
  INVALID_HEADER_DIMENSIONS(300),
  INVALID_HUFFMAN_TABLE_LENGTH(301),
  DUPLICATE_HUFFMAN_TABLE(302),
  TOO_MANY_HUFFMAN_TABLES(303),

  //* Invalid huffman tree
  TOO_MANY_LEAVES_IN_HUFFMAN_TREE(304),

  //* Invalid huffman symbol (an escape code was not followed by the correct symbol)
  INVALID_HUFFMAN_SYMBOL(305),

  //* Invalid image dimensions
  UNSUPPORTED_IMAGE_WIDTH(306),
  UNSUPPORTED_IMAGE_HEIGHT(307),

  //* I/O and memory error
  MEMORY_ALLOCATION_FAILURE(400),
  MEMORY_FREE_FAILURE(401),
  INPUT_STREAM_READ_ERROR(402),
  OUTPUT_STREAM_WRITE_ERROR(403),
  INTERRUPTED_THREAD_ERROR(404),

  //* Illegal arguments
  ILLEGAL_ARGUMENT_DECODER_RESULT(410),
  ILLEGAL_ARGUMENT_ENCODER_RESULT(411),
  ILLEGAL_ARGUMENT_HEADER(412),
  ILLEGAL_ARGUMENT_METADATA(413),
  ILLEGAL_ARGUMENT_IMAGE_BYTES(414),
  ILLEGAL_ARGUMENT_IMAGE(415),
  ILLEGAL_ARGUMENT_IMAGE_PIXELS(416),
  ILLEGAL_ARGUMENT_IMAGE_WIDTH(417),
  ILLEGAL_ARGUMENT_IMAGE_HEIGHT(418),
  ILLEGAL_ARGUMENT_IMAGE_PPI(419),
  ILLEGAL_ARGUMENT_DECODER_MODE(420),
  ILLEGAL_ARGUMENT_BIT_RATE(421),
  ILLEGAL_ARGUMENT_INPUT_STREAM(422),
  ILLEGAL_ARGUMENT_OUTPUT_STREAM(423),

  //* Errors that should not happen...
  FAILED_TO_BUILD_HUFFMAN_TREE(500),
  NO_SYMBOLS_FOR_HUFFMAN_TREE(501),
  TOO_MANY_SYMBOLS_FOR_HUFFMAN_TREE(502),
  INVALID_HUFFMAN_SYMBOL_GENERATED(503),
  QBIN_VALUE_OUT_OF_RANGE(504),
  ZBIN_VALUE_OUT_OF_RANGE(505),
  FAILED_TO_FIND_ENCODE_PLAN(506),

  ;

  /**
   * Keyed by the integer code and wrapped unmodifiable, so the shared static view cannot change
   * after class initialization.
   */
  private static final Map<Integer, WsqExceptionCode> reverseLookup;
  static {
    Map<Integer, WsqExceptionCode> tmpReverseLookup = new HashMap<>(WsqExceptionCode.values().length);
    for (WsqExceptionCode code : WsqExceptionCode.values())
      tmpReverseLookup.put(code.code, code);
    reverseLookup = Collections.unmodifiableMap(tmpReverseLookup);
  }

  /**
   * Not unique across constants, as the 105 case shows, so it cannot always identify a single
   * constant.
   */
  private final int code;

  public int getCode() {
    return this.code;
  }

  WsqExceptionCode(int code) {
    this.code = code;
  }

  /**
   * Returns the constant with the given integer code, or null when no constant uses it, for
   * example 106 or 999.
   */
  public static WsqExceptionCode getMarkerFromCode(int value) {
    return reverseLookup.get(value);
  }

}
