package com.sydador.biometrics.vectorparse;

import com.sydador.biometrics.wsqparse.RawImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws the vector form of an ANSI/NIST-ITL Type-8 signature (8.004 SRT = 2) as a grey image.
 * The data is a list of 5-byte points: X and Y (2 bytes each, unsigned, big-endian) in units of
 * 0.0254 mm with the origin at the bottom left, then the pen pressure (0 = pen up, 1 to 254 =
 * pressure, 255 = end of the list).
 */
public class EBTSVectorDecoder {

	/** 0.0254 mm is a thousandth of an inch, so one unit is one pixel at 1000 ppi. */
	public static final int PPI = 1000;

	private static final int PEN_UP = 0;
	private static final int END = 255;

	/**
	 * Reads the points up to the end mark (or the end of the data) and draws black lines between
	 * consecutive pen-down points on white; a lone pen-down point is a dot. The image is as large
	 * as the largest X and Y, its top row being the largest Y.
	 *
	 * @throws IOException if there is no point, or the data ends inside a point.
	 */
	public static RawImage decode(DataInputStream in) throws IOException {
		List<int[]> points = new ArrayList<int[]>();
		int first;
		// read() returns -1 only at a clean end between points. The reads after it throw
		// EOFException when the data stops inside a point.
		while ((first = in.read()) != -1) {
			// The first byte is the high one. Bytes 0x01 0x2C give X = 300.
			int x = first << 8 | in.readUnsignedByte();
			int y = in.readUnsignedShort();
			int pressure = in.readUnsignedByte();
			// The end mark is never drawn, and any bytes after it are ignored.
			if (pressure == END) {
				break;
			}
			points.add(new int[] {x, y, pressure});
		}
		// This also happens when the very first point is the end mark.
		if (points.isEmpty()) {
			throw new IOException("The vector data holds no point.");
		}
		int maxX = 0;
		int maxY = 0;
		for (int[] p : points) {
			maxX = Math.max(maxX, p[0]);
			maxY = Math.max(maxY, p[1]);
		}
		// Coordinates start at 0, so a largest X of 80 needs 81 columns.
		int width = maxX + 1;
		int height = maxY + 1;
		byte[] pixels = new byte[width * height];
		// White background; lines are drawn as 0.
		Arrays.fill(pixels, (byte) 0xFF);
		int[] previous = null;
		for (int[] p : points) {
			if (p[2] == PEN_UP) {
				// A pen-up point breaks the stroke and is not drawn itself.
				previous = null;
				continue;
			}
			// The first pen-down point of a stroke draws a line from itself to itself, which is a
			// dot.
			int[] from = previous == null ? p : previous;
			drawLine(pixels, width, maxY, from[0], from[1], p[0], p[1]);
			previous = p;
		}
		return new RawImage(pixels, width, height, PPI);
	}

	/** Bresenham's line from (x0, y0) to (x1, y1), Y counted up from the bottom row. */
	private static void drawLine(byte[] pixels, int width, int maxY, int x0, int y0, int x1, int y1) {
		int dx = Math.abs(x1 - x0);
		int dy = -Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1;
		int sy = y0 < y1 ? 1 : -1;
		int err = dx + dy;
		while (true) {
			// Row 0 is the top, so Y is flipped. With maxY 50, Y 50 lands in row 0 and Y 0 in row
			// 50.
			pixels[(maxY - y0) * width + x0] = 0;
			if (x0 == x1 && y0 == y1) {
				return;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x0 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y0 += sy;
			}
		}
	}
}
