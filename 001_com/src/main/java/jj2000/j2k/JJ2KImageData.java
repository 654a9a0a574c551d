package jj2000.j2k;

/**
 * A decoded JPEG 2000 image: its size, its layout and its pixels as data[x][y].
 */
public class JJ2KImageData {

	/** Format of an RGB image: each value is 0xRRGGBB. */
	public static final int RGB = 1;
	/** Format of an RGBA image: each value is 0xAARRGGBB. */
	public static final int RGBA = 2;
	/** Format of a grey image: each value is 0 to 255. */
	public static final int GRAY = 0;

	private final int width;
	private final int height;
	private final int format;
	/**
	 * Indexed [x][y], so the outer array has width entries, each one a column of height values.
	 */
	private final int[][] data;

	/**
	 * The array is kept, not copied, so later changes to it show through getData.
	 */
	public JJ2KImageData(int width, int height, int format, int[][] data) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.data = data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return {@link #RGB}, {@link #RGBA} or, for anything else, grey.
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * @return the pixels, int[width][height].
	 */
	public int[][] getData() {
		return data;
	}
}
