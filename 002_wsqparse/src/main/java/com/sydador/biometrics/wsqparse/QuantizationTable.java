package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes the WSQ quantization table segment.
 */

public class QuantizationTable {

	/* Padding written for subbands 60 to 63. */
	private static final byte[] ZEROS = new byte[] { 0, 0, 0, 0, 0, 0 };

	/**
	 * The bin center.
	 */
	public float binCenter;
	/**
	 * Quantization bin widths per subband.
	 */
	public float[] qBin = new float[64];
	/**
	 * Zero bin widths per subband.
	 */
	public float[] zBin = new float[64];
	/**
	 * Set to 1 once the table has been read.
	 */
	public char dqtDef;

	/**
	 * Reads the quantization table from the input stream into the token.
	 *
	 * @param in    the input stream.
	 * @param token receives the table.
	 * @throws IOException on IO error.
	 */

	static void read(final DataInput in, final Token token) throws IOException {

		final QuantizationTable qt = token.quantization = new QuantizationTable();
		in.readUnsignedShort(); // length, not used
		int scale = in.readUnsignedByte();
		int raw = in.readUnsignedShort();

		qt.binCenter = MathUtil.divideByPowerOfTen(raw, scale);

		// Each of the 64 entries holds two (scale, value) pairs.
		for (int i = 0; i < 64; i++) {
			// iterate over scale and value for each bin.

			scale = in.readUnsignedByte();
			raw = in.readUnsignedShort();
			qt.qBin[i] = MathUtil.divideByPowerOfTen(raw, scale);

			scale = in.readUnsignedByte();
			raw = in.readUnsignedShort();
			qt.zBin[i] = MathUtil.divideByPowerOfTen(raw, scale);
		}

		qt.dqtDef = 0x01; // always 1.
	}

	final static void write(final DataOutput out, final Token token) throws IOException, WsqException {

		// Length field, bin center (scale and value) and 6 bytes for each of the 64 bins.
		final int length = 2 + 3 + 6 * 64;

		out.writeShort(WsqMarker.DQT_WSQ.code);
		out.writeShort(length & 0xFFFF);
		// Bin center written as scale 2, value 44.
		final int binCenterScale = 2;
		out.writeByte(binCenterScale & 0xFF);

		// The quantization's own binCenter is not consulted.
		out.writeShort(44);
		for (int i = 0; i < 64; i++) {

			float zBinValue = token.quantization.zBin[i];
			float qBinValue = token.quantization.qBin[i];

			// The range check also applies to subbands 60..63, even though they are written as
			// zeros.
			if (zBinValue < 0 || zBinValue >= 0xFFFF) {
				throw new WsqException(WsqExceptionCode.ZBIN_VALUE_OUT_OF_RANGE,
						"zBin value [" + zBinValue + "] for subband [" + i
								+ "] is outside the allowable range of 0 to 65535.");
			}
			if (qBinValue < 0 || qBinValue >= 0xFFFF) {
				throw new WsqException(WsqExceptionCode.QBIN_VALUE_OUT_OF_RANGE,
						"qBin value [" + qBinValue + "] for subband [" + i
								+ "] is outside the allowable range of 0 to 65535.");
			}

			/*
			 * Subbands 60 to 63 are not used and are written as zeros.
			 */
			if (i < 60) {
				writeBin(out, qBinValue);
				writeBin(out, zBinValue);
			} else {
				out.write(ZEROS);
			}
		}
	}

	/**
	 * Writes the value as (p, round(v·10^p)) with the smallest p that lifts it to at least 6553.5,
	 * so the result stays below 65535. For example, 12.5 becomes scale 3, value 12500, and 7000.4
	 * becomes scale 0, value 7000. Zero gives scale 0, value 0.
	 */
	private final static void writeBin(final DataOutput out, float value) throws IOException {
		if (value > 0) {
			/*
			 * Scale up by powers of ten until the value fills the 16-bit field.
			 */
			int precision = 0;
			while (value < 6553.5f) {
				precision++;
				value *= 10.0f;
			}
			out.writeByte(precision & 0xFF);
			out.writeShort(Math.round(value) & 0xFFFF);
		} else { // eliminate 0 quantization.
			out.writeByte(0);
			out.writeShort(0);
		}
	}
}
