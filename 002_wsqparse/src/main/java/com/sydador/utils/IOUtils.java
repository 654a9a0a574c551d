package com.sydador.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers shared by the WSQ codec, the image layer, the NIST parser and the licence reader.
 */
public final class IOUtils {

  /**
   * Only static helpers; no instances.
   */
  private IOUtils() {
  }

  /**
   * Reads the stream to its end. The stream is not closed.
   */
  public static byte[] toByteArray(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Stops only when read returns -1. A short read is not taken as the end, so streams that
    // deliver data in pieces are read in full.
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Reads the stream to its end as UTF-8 text. The stream is not closed.
   */
  public static String toString(InputStream in) throws IOException {
    // Malformed UTF-8 becomes replacement characters instead of raising an exception.
    return new String(toByteArray(in), StandardCharsets.UTF_8);
  }

  /**
   * Closes the given closeable, ignoring null and any IOException.
   */
  public static void closeQuietly(Closeable closeable) {
    // A null is skipped, so callers can close in finally without a check.
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
        // nothing to do
      }
    }
  }
}
