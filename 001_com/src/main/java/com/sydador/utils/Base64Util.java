package com.sydador.utils;

import java.util.Base64;

/**
 * Base64 text for the licence reader.
 */
public final class Base64Util {

  /**
   * The standard alphabet. URL-safe '-' and '_' are not in it, so they are dropped as noise.
   */
  private static final String ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private Base64Util() {
  }

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Decodes Base64 text up to its padding. As a MIME decoder does, characters outside the Base64
   * alphabet (line breaks, the zero bytes after a decrypted buffer) are skipped; a last lone
   * character, which holds no whole byte, is dropped. Null gives null.
   */
  public static byte[] decode(String encoded) {
    if (encoded == null) {
      return null;
    }
    StringBuilder text = new StringBuilder(encoded.length());
    // Stops at the first '=', so anything after the padding is ignored.
    for (int i = 0; i < encoded.length() && encoded.charAt(i) != '='; i++) {
      if (ALPHABET.indexOf(encoded.charAt(i)) >= 0) {
        text.append(encoded.charAt(i));
      }
    }
    // One leftover character carries only 6 bits and the JDK decoder rejects it. With 5
    // characters, the last is dropped and 4 decode to 3 bytes. Leftovers of 2 or 3 decode without
    // padding to 1 or 2 bytes.
    if (text.length() % 4 == 1) {
      text.setLength(text.length() - 1);
    }
    return Base64.getDecoder().decode(text.toString());
  }
}
