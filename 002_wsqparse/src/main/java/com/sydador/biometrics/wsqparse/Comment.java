/*
 * Reads and writes the comment segments of a WSQ stream, and looks up values in key/value comments
 * whose text starts with "NIST_COM". readComment appends each segment's text to token.comments.
 * findComment and getPpi scan that list, parse each matching comment line by line into a map, and
 * return the first value found for a key. writeComments writes the caller's comments and, unless
 * one of them starts with "NIST_COM", adds a default one built from the image size, ppi and
 * bitrate.
 */
package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Comment {

	/**
	 * Returns -1 when no NIST_COM comment has a PPI key or its value is not an integer; a line
	 * "PPI 500" gives 500.
	 */
	static int getPpi(List<String> comments) {
		String ppi = findComment(comments, "PPI");
		if (ppi != null) {
			try {
				return Integer.parseInt(ppi);
			} catch (NumberFormatException e) {
				// not a number, fall through to -1.
			}
		}
		return -1;
	}

	/**
	 * Comments are searched in list order, so the first comment holding the key wins; a null list
	 * gives null.
	 */
	static String findComment(List<String> comments, String key) {
		if (comments != null) {

			for (String c : comments) {
				if (c != null && c.startsWith("NIST_COM")) {
					Map<String, String> map = parseComments(c);
					if (map != null) {
						String value = map.get(key);
						if (value != null) {
							return value;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each line is split at its first space and both halves are URL-decoded, so "PPI 500" maps
	 * "PPI" to "500" and a '+' becomes a space. Lines with no space are skipped, and a repeated
	 * key keeps its last value.
	 */
	private static Map<String, String> parseComments(String text) {
		Map<String, String> comments = new LinkedHashMap<String, String>();
		if (text != null && text.startsWith("NIST_COM")) {
			Scanner s = null;
			try {
				s = new Scanner(text);
				while (s.hasNextLine()) {
					String line = s.nextLine();
					int separatorLoc = line.indexOf(' ');
					if (separatorLoc < 0) {
						continue;
					}
					comments.put(URLDecoder.decode(line.substring(0, separatorLoc), "UTF-8"),
							URLDecoder.decode(line.substring(separatorLoc + 1), "UTF-8"));
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) { // a bad %-escape: return null
				return null;
			} finally {
				if (s != null) {
					s.close();
				}
			}
		}
		return comments;
	}

	static void readComment(final DataInput in, final Token token) throws IOException {
		// The length field counts its own two bytes, so a field of 12 leaves 10 bytes of text.
		final int l = in.readUnsignedShort() - 2;
		byte[] b = new byte[l];
		in.readFully(b);
		token.comments.add(new String(b, "UTF-8"));
	}

	static final void writeComments(final DataOutput out, final RawImage rawImage, final float bitrate,
			final String[] comments) throws IOException, WsqException {

		boolean writePrebuilt = false;

		if (comments != null) {

			for (String c : comments) {
				if (c != null) {
					writeComment(out, c);
					// Writing stops at the first NIST_COM comment, so any comments after it in the
					// array are not written.
					if (c.startsWith("NIST_COM")) {
						/*
						 * If a preconstructed comment is passed in, don't build one of our own.
						 */
						writePrebuilt = true;
						break;
					}
				}
			}
		}
		if (!writePrebuilt) {
			/*
			 * Produce defaults for writing out a comment to the stream.
			 */
			final String bitrateString = new BigDecimal(bitrate).toPlainString();
			// Lines end in CRLF; Scanner.nextLine in parseComments splits on it, so a default
			// comment can be parsed back.
			writeComment(out,
					String.format(
							"NIST_COM 9\r\nPIX_WIDTH %d\r\nPIX_HEIGHT %d\r\nPPI %d\r\nPIX_DEPTH 8\r\nLOSSY 1\r\nCOLORSPACE GRAY\r\nCOMPRESSION WSQ\r\nWSQ_BITRATE %s\r\n",
							rawImage.getWidth(), rawImage.getHeight(), rawImage.getPpi(), bitrateString));
		}
	}

	private final static void writeComment(final DataOutput out, final String s) throws IOException {
		// The length is written after the marker and counts the bytes produced by getBytes, so "é"
		// adds 2.
		out.writeShort(WsqMarker.COM_WSQ.code);
		final byte[] bytes = s.getBytes("UTF-8");
		// segment length counts the encoded bytes, not the characters
		final int length = 2 + bytes.length;
		out.writeShort(length & 0xFFFF);
		out.write(bytes);
	}

	private Comment() {
	}
}
