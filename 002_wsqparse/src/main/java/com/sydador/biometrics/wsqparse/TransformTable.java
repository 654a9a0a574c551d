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
		in.readUnsignedShort(); //data len
		TransformTable table = token.frame = new TransformTable();
		
		table.lowFilterLength = in.readUnsignedByte();
		table.highFilterLength = in.readUnsignedByte();

		table.lowFilter = new float[table.lowFilterLength];
		table.highFilter = new float[table.highFilterLength];

		final int nlofp;
		if (table.lowFilterLength%2 != 0) {
			nlofp = (table.lowFilterLength + 1) / 2;
		} else {
			nlofp = table.lowFilterLength / 2;
		}
		float[] vals = new float[nlofp];
		for (int rev_count = 0, rev2_count = nlofp-1; rev_count <= rev2_count; rev_count++) {

			int sign = in.readUnsignedByte();
			int decLen = in.readUnsignedByte();

			long alof_int = in.readInt() & 0xffffffffL;
			vals[rev_count] = (float) MathUtil.divideByPowerOfTen(alof_int, decLen);
			if (sign != 0) {
				vals[rev_count] = (float)(vals[rev_count] * -1.0);
			}
			
			//the starting index
			int q = rev_count + rev2_count;
			
			if (table.lowFilterLength%2 != 0) {
				table.lowFilter[q] = MathUtil.sign(rev_count) * vals[rev_count];

				if (rev_count > 0) {
					table.lowFilter[rev2_count - rev_count] = table.lowFilter[q];
				}
			} else {
				table.lowFilter[q + 1] = MathUtil.sign(rev_count) * vals[rev_count];

				table.lowFilter[rev2_count - rev_count] = (table.lowFilter[q + 1]) * -1.0f;
			}
		} 

		final int nhifp;
		if (table.highFilterLength%2 != 0) {
			nhifp = (table.highFilterLength+1)/2;
		} else {
			nhifp = table.highFilterLength/2;
		} 
		vals = new float[nhifp];
		for (int rev_count = 0, rev2_count = nhifp-1; rev_count <= rev2_count; rev_count++) {
			int sign = in.readUnsignedByte();
			int decLen = in.readUnsignedByte();
			long ahip_int = in.readInt() & 0xffffffffL;
			vals[rev_count] = (float)MathUtil.divideByPowerOfTen(ahip_int, decLen);
			if (sign != 0) {
				vals[rev_count] = (float)(vals[rev_count] * -1.0);
			}
			
			int q = rev_count + rev2_count;
			if (table.highFilterLength%2 != 0) {	
				table.highFilter[q] = MathUtil.sign(rev_count) * vals[rev_count];

				//If rev_count is greater than 0 store hip value in next slot
				if (rev_count > 0) {
					table.highFilter[rev2_count - rev_count] = table.highFilter[q];
				}   
			} else {
				table.highFilter[q + 1] = MathUtil.sign(rev_count+1) * vals[rev_count];
				table.highFilter[rev2_count - rev_count] = table.highFilter[q + 1];
			}
		} 
		table.lowFilterDefined = 1;
		table.highFilterDefined = 1;
	}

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
