package com.sydador.biometrics.pgmparse;

import com.sydador.biometrics.wsqparse.RawImage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * 
 * PGMDecoder is simple Netpbm format decoder (with PGM support).
 */
public class PGMDecoder {

	private static final int PBM_ASCII = 1;
	private static final int PGM_ASCII = 2;
	private static final int PPM_ASCII = 3;
	private static final int PBM_RAW = 4;
	private static final int PGM_RAW = 5;
	private static final int PPM_RAW = 6;

	/**
	 * Reads only the binary Netpbm variants P4, P5 and P6; the ASCII variants P1 to P3 are
	 * rejected. The returned image has resolution -1. One-byte samples are kept as they are;
	 * two-byte samples (maxcolval above 255) are scaled to one byte by maxcolval.
	 */
	public static RawImage decode(DataInput in) throws IOException {

		int format = -1;

		int width = -1;
		int height = -1;
		int maxcolval = 0;

		byte[] pn = new byte[2];
		in.readFully(pn);

		if (pn[0] != 'P')
			throw new IOException(PGMDecoder.class.getName() + ".readHeader: Invalid PPM File. Missing 'P'.");

		// The magic digit becomes a format number, so "P5" gives 5; any byte outside '1' to '6'
		// ends up in the default branch.
		format = pn[1] - '0'; // byte to int, remove ascii byte offset

		// process header data
		switch (format) {
			case PBM_ASCII:
			case PGM_ASCII:
			case PPM_ASCII:
				throw new IOException(PGMDecoder.class.getName() + ".readHeader: Unsupported ASCII PPM File Format : P" + (char) pn[1]);

			case PBM_RAW:
				width = readAsciiInt(in);
				height = readAsciiInt(in);
				// PBM has no maxval field in its header, so the header ends after the height.
				maxcolval = 1;
				break;
			case PGM_RAW:
				width = readAsciiInt(in);
				height = readAsciiInt(in);
				maxcolval = readAsciiInt(in);
				break;
			case PPM_RAW:
				width = readAsciiInt(in);
				height = readAsciiInt(in);
				maxcolval = readAsciiInt(in);
				break;
			default:
				throw new IOException("Invalid PPM File. Unknown Format [" + format + "]");
		}


		// process pixels
		switch (format) {
			case PBM_RAW: {
				// Each row is padded to whole bytes, so 10x3 asks for 2 bytes a row, 6 in all; the
				// long cast keeps the product from overflowing int.
				byte[] data = readPixels(in, (((long) width + 7) >> 3) * height);

				return new RawImage(data, width, height, -1);
			}

			case PGM_RAW: {
				byte[] data = readSamples(in, (long) width * height, maxcolval);

				return new RawImage(data, width, height, -1);
			}

			case PPM_RAW: {
				// Three samples per pixel for RGB, so 4x2 needs 24 one-byte samples.
				byte[] data = readSamples(in, (long) width * height * 3, maxcolval);

				return new RawImage(data, width, height, -1);
			}

			default:
				throw new IOException(PGMDecoder.class.getName() + ".read: Unsupported File Format.");
		}
	}

	/**
	 * Reads count samples. Above a maxcolval of 255 each sample takes two bytes, most significant
	 * first, and is scaled to 0 to 255; so with maxcolval 1023 the sample 1023 becomes 255.
	 */
	private static byte[] readSamples(DataInput in, long count, int maxcolval) throws IOException {
		if (maxcolval <= 255)
			return readPixels(in, count);
		byte[] wide = readPixels(in, count * 2);
		byte[] data = new byte[wide.length / 2];
		for (int i = 0; i < data.length; i++) {
			int sample = (wide[2 * i] & 0xFF) << 8 | (wide[2 * i + 1] & 0xFF);
			data[i] = (byte) (sample * 255 / maxcolval);
		}
		return data;
	}

	private static byte[] readPixels(DataInput in, long size) throws IOException {
		// Rejects sizes that cannot fit a Java byte array before any buffer is allocated.
		if (size < 0 || size > Integer.MAX_VALUE)
			throw new IOException(PGMDecoder.class.getName() + ".read: Image dimensions too large.");

		// Reading in blocks of at most 8 KB means a lying header cannot force a huge allocation up
		// front; the output grows only as real bytes arrive, and a short stream ends in
		// EOFException.
		int chunk = (int) Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		long remaining = size;
		while (remaining > 0) {
			int n = (int) Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Returns the next byte that is not whitespace, skipping any comment from '#' to the end of
	 * its line; hitting end of input throws EOFException.
	 */
	private static char readAsciiChar(DataInput in) throws IOException {
		char c;

		do {
			c = (char) in.readByte();

			// skip comments
			if (c == '#') {
				do {
					c = (char) in.readByte();
				} while (c != '\n' && c != '\r');
			}
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r');

		return c;
	}

	private static int readAsciiInt(DataInput in) throws IOException {
		char c = readAsciiChar(in);

		// A header field must start with a digit, so signs and a missing value both fail here.
		if (c < '0' || '9' < c) throw new IOException(PGMDecoder.class.getName() + ".readAsciiInt: Expected ascii integer.");

		int i = 0;
		do {
			int digit = c - '0';
			// Overflow check made before the multiply: with i=214748364 the digit 8 fails because
			// 2147483648 would pass Integer.MAX_VALUE.
			if (i > (Integer.MAX_VALUE - digit) / 10)
				throw new IOException(PGMDecoder.class.getName() + ".readAsciiInt: Integer value too large.");
			i = i * 10 + digit;
			// The one byte after the number is consumed and dropped; for the last header field
			// this is the single whitespace byte before the binary pixels.
			c = (char) in.readByte();
		} while ('0' <= c && c <= '9');

		return i;
	}
}
