package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The DTT segment: the lowpass and highpass filters of the wavelet transform.
 */
class TransformTable {

	int lowFilterLength;
	int highFilterLength;
	float[] lowFilter;
	float[] highFilter;
	/* Set to 1 once the filter has been read. */
	int lowFilterDefined;
	int highFilterDefined;

	static void read(DataInput in, Token token) throws IOException {
		// The segment length is skipped. The bytes read below follow from the two filter lengths
		// alone.
		in.readUnsignedShort(); //data len
		TransformTable table = token.transformTable = new TransformTable();
		
		table.lowFilterLength = in.readUnsignedByte();
		table.highFilterLength = in.readUnsignedByte();

		table.lowFilter = new float[table.lowFilterLength];
		table.highFilter = new float[table.highFilterLength];

		final int lowCount;
		// A symmetric filter is stored as half of itself: 9 taps as 5 values, 8 as 4, 7 as 4.
		if (table.lowFilterLength%2 != 0) {
			lowCount = (table.lowFilterLength + 1) / 2;
		} else {
			lowCount = table.lowFilterLength / 2;
		}
		float[] vals = new float[lowCount];
		for (int i = 0, last = lowCount-1; i <= last; i++) {

			int sign = in.readUnsignedByte();
			int decLen = in.readUnsignedByte();

			// The mantissa is an unsigned 32-bit value. The coefficient is mantissa / 10^decLen,
			// negated when the sign byte is not 0.
			long mantissa = in.readInt() & 0xffffffffL;
			vals[i] = MathUtil.divideByPowerOfTen(mantissa, decLen);
			if (sign != 0) {
				vals[i] = -vals[i];
			}
			
			//the starting index
			int q = i + last;
			
			// Odd length: entry i goes to last + i and is mirrored to last - i. For 9 taps (last
			// 4), i 0 fills the centre 4, and i 1 fills 5 and 3.
			if (table.lowFilterLength%2 != 0) {
				table.lowFilter[q] = MathUtil.alternatingSign(i) * vals[i];

				if (i > 0) {
					table.lowFilter[last - i] = table.lowFilter[q];
				}
			} else {
				// Even length: entry i goes to last + 1 + i and to last - i with the opposite
				// sign. For 8 taps (last 3), i 0 fills 4 and 3.
				table.lowFilter[q + 1] = MathUtil.alternatingSign(i) * vals[i];

				table.lowFilter[last - i] = -table.lowFilter[q + 1];
			}
		} 

		final int highCount;
		if (table.highFilterLength%2 != 0) {
			highCount = (table.highFilterLength+1)/2;
		} else {
			highCount = table.highFilterLength/2;
		} 
		vals = new float[highCount];
		for (int i = 0, last = highCount-1; i <= last; i++) {
			int sign = in.readUnsignedByte();
			int decLen = in.readUnsignedByte();
			long mantissa = in.readInt() & 0xffffffffL;
			vals[i] = MathUtil.divideByPowerOfTen(mantissa, decLen);
			if (sign != 0) {
				vals[i] = -vals[i];
			}
			
			int q = i + last;
			if (table.highFilterLength%2 != 0) {	
				table.highFilter[q] = MathUtil.alternatingSign(i) * vals[i];

				//If i is greater than 0 store hip value in next slot
				if (i > 0) {
					table.highFilter[last - i] = table.highFilter[q];
				}   
			} else {
				// Unlike the lowpass case, the even highpass takes alternatingSign(i + 1) and
				// mirrors without a sign change.
				table.highFilter[q + 1] = MathUtil.alternatingSign(i+1) * vals[i];
				table.highFilter[last - i] = table.highFilter[q + 1];
			}
		} 
		table.lowFilterDefined = 1;
		table.highFilterDefined = 1;
	}

	/**
	 * Always writes the same pair of filters, 9 lowpass and 7 highpass taps, whatever the image.
	 */
	static void write(DataOutput buffer) throws IOException {
		// Encode the marker code.
		buffer.writeShort(WsqMarker.DTT_WSQ.code);

		// Encode the length of the table (not counting the marker code itself).
		buffer.writeShort(58);

		// The length of the lowpass filter.
		buffer.writeByte(9);

		// The length of the highpass filter.
		buffer.writeByte(7);

		// Each filter coefficient follows as a sign byte, a scale byte and a 32-bit value.

		// The lowpass filter coefficients.
		buffer.writeByte(0);
		buffer.writeByte(9);
		// Each coefficient is a sign byte, a scale byte and a 32-bit value. The lowpass filter of
		// length 9 is stored as 5 coefficients and the highpass filter of length 7 as 4, so 9
		// entries of 6 bytes plus the two length bytes and the length field give 58.
		buffer.writeInt(852698573);
		buffer.writeByte(0);
		buffer.writeByte(10);
		// A negative argument stands for a mantissa of 2^31 or more: writeInt keeps the 32 bits,
		// and read masks them back to unsigned.
		buffer.writeInt(-520939110);
		buffer.writeByte(1);
		buffer.writeByte(10);
		buffer.writeInt(1106243994);
		buffer.writeByte(1);
		buffer.writeByte(11);
		buffer.writeInt(-1910020915);
		buffer.writeByte(0);
		buffer.writeByte(11);
		buffer.writeInt(-512122061);

		// The highpass filter coefficients.
		buffer.writeByte(0);
		buffer.writeByte(9);
		buffer.writeInt(788485632);
		buffer.writeByte(1);
		buffer.writeByte(10);
		buffer.writeInt(-114044109);
		buffer.writeByte(1);
		buffer.writeByte(11);
		buffer.writeInt(-226025062);
		buffer.writeByte(0);
		buffer.writeByte(10);
		buffer.writeInt(645388851);
	}
}
