/*
 * Encodes one or more 8-bit bands into JPEG 2000 bytes and decodes such bytes back into packed
 * pixel values. encode writes each band as a PGM file, hands the comma-joined paths to the encoder
 * and reads back its single output file. decode writes the bytes to a file and runs the decoder
 * with PGM output, and readBands then counts and merges the component files it produced. Both
 * methods build their parameter lists from the tool's own default table and remove the temporary
 * folder in a finally block, so it also goes when a run fails.
 */
package jj2000.j2k.util;

import com.sydador.biometrics.pgmparse.PGMDecoder;
import com.sydador.biometrics.pgmparse.PGMEncoder;
import com.sydador.biometrics.wsqparse.RawImage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import jj2000.j2k.JJ2KImageData;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.encoder.Encoder;

/**
 * Runs the JJ2000 encoder and decoder on images held in memory. JJ2000 reads and writes files, so
 * the bands travel through PGM files in a temporary folder that is deleted afterwards.
 */
public class Jp2EncoderUtil {

	/**
	 * Copies each non-null default (column 3) under its option name (column 0), then builds a new
	 * list from it before turning lossless on and verbose off.
	 */
	public static ParameterList getSimpParameters() {
		ParameterList pl = new ParameterList();
		String[][] param = Encoder.getAllParameters();
		for (int i = param.length - 1; i >= 0; i--) {
			if (param[i][3] != null) {
				pl.put(param[i][0], param[i][3]);
			}
		}
		pl = new ParameterList(pl);
		pl.put("lossless", "on");
		pl.put("verbose", "off");
		return pl;
	}

	public static byte[] encode(byte[][] imgBytes, int width, int height, float rate) throws IOException {
		File dir = Files.createTempDirectory("jp2").toFile();
		try {
			String inputs = "";
			for (int i = 0; i < imgBytes.length; i++) {
				File band = new File(dir, "band" + i + ".pgm");
				PGMEncoder.encode(new FileOutputStream(band), new RawImage(imgBytes[i], width, height, -1));
				// For two bands this gives "dir/band0.pgm,dir/band1.pgm", one input file per
				// component.
				inputs += (i == 0 ? "" : ",") + band.getPath();
			}
			ParameterList parameterList = getSimpParameters();
			parameterList.put("i", inputs);
			parameterList.put("file_format", "on");

			parameterList.put("o", new File(dir, "image.jp2").getPath());
			parameterList.put("debug", "off");
			// A rate of 100 or more means lossless; a rate of 0.5, for example, turns lossless off
			// and passes "0.5" as the rate option.
			if (rate >= 100.0f) {
				parameterList.put("lossless", "on");
			} else {
				parameterList.put("lossless", "off");
				parameterList.put("rate", String.valueOf(rate));
			}
			Encoder encoder = new Encoder(parameterList);
			encoder.run();
			// A non-zero exit code becomes an IOException, and the finally block still deletes the
			// folder.
			if (encoder.getExitCode() != 0) {
				throw new IOException("JPEG 2000 encoding failed with code " + encoder.getExitCode());
			}
			return Files.readAllBytes(new File(dir, "image.jp2").toPath());
		} finally {
			deleteFolder(dir);
		}
	}

	public static JJ2KImageData decode(byte[] jp2EncodeBytes) throws IOException {
		File dir = Files.createTempDirectory("jp2").toFile();
		try {
			File in = new File(dir, "image.jp2");
			Files.write(in.toPath(), jp2EncodeBytes);
			ParameterList defaults = new ParameterList();
			for (String[] param : Decoder.getAllParameters()) {
				if (param[3] != null) {
					defaults.put(param[0], param[3]);
				}
			}
			ParameterList parameterList = new ParameterList(defaults);
			double rateValue = 1000.0;
			parameterList.put("v", "off");
			parameterList.put("i", in.getPath());
			// one PGM file per component: image.pgm, or image-1.pgm, image-2.pgm, ...
			parameterList.put("o", new File(dir, "image.pgm").getPath());
			// JJ2000 misreads the colour space of its own 4-component files
			parameterList.put("nocolorspace", "on");
			parameterList.put("verbose", "off");
			parameterList.put("debug", "on");
			parameterList.put("cdstr_info", "off");
			parameterList.put("parsing", "off");
			parameterList.put("rate", String.valueOf(rateValue));
			parameterList.put("u", "off");
			parameterList.put("Cer", "off");
			parameterList.put("Cverber", "off");

			Decoder decoder = new Decoder(parameterList);
			decoder.run();
			if (decoder.getExitCode() != 0) {
				throw new IOException("JPEG 2000 decoding failed with code " + decoder.getExitCode());
			}
			return readBands(dir);
		} finally {
			deleteFolder(dir);
		}
	}

	/**
	 * Joins the decoder's PGM files: one is grey, three are RGB, four are RGBA.
	 */
	private static JJ2KImageData readBands(File dir) throws IOException {
		File single = new File(dir, "image.pgm");
		// A lone image.pgm counts as one band; otherwise files image-1.pgm, image-2.pgm and so on
		// are counted until the first missing number, so three numbered files give 3.
		int count = single.exists() ? 1 : 0;
		while (new File(dir, "image-" + (count + 1) + ".pgm").exists()) {
			count++;
		}
		if (count == 0) {
			throw new IOException("JPEG 2000 decoding gave no image");
		}
		RawImage[] bands = new RawImage[count];
		for (int i = 0; i < count; i++) {
			// When image.pgm exists the count is 1, so this reads it exactly once.
			File band = single.exists() ? single : new File(dir, "image-" + (i + 1) + ".pgm");
			DataInputStream in = new DataInputStream(new FileInputStream(band));
			try {
				bands[i] = PGMDecoder.decode(in);
			} finally {
				in.close();
			}
		}
		int width = bands[0].getWidth();
		int height = bands[0].getHeight();
		// Counts other than 3 or 4, such as 2, fall back to GRAY and only the first band is used.
		int format = count == 3 ? JJ2KImageData.RGB : count == 4 ? JJ2KImageData.RGBA : JJ2KImageData.GRAY;
		// The array is indexed as [x][y], not row by row.
		int[][] data = new int[width][height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Bands are stored row by row, so with width 4 the pixel at x=1, y=2 sits at 2*4+1
				// = 9.
				int i = y * width + x;
				if (format == JJ2KImageData.GRAY) {
					data[x][y] = bands[0].getPixels()[i] & 0xFF;
				} else {
					// RGB pixels get 0 in the top byte; with RGBA, band values R=255, G=128, B=0,
					// A=255 pack to 0xFFFF8000.
					int alpha = format == JJ2KImageData.RGBA ? bands[3].getPixels()[i] & 0xFF : 0;
					data[x][y] = alpha << 24 | (bands[0].getPixels()[i] & 0xFF) << 16
							| (bands[1].getPixels()[i] & 0xFF) << 8 | (bands[2].getPixels()[i] & 0xFF);
				}
			}
		}
		return new JJ2KImageData(width, height, format, data);
	}

	/**
	 * Removes only files directly inside the folder, which is all that encode and decode put
	 * there, before removing the folder itself.
	 */
	private static void deleteFolder(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}
}
