package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistField;
import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseErrorCode;
import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A Writer for Binary only records, i.e. ones that have no ASCII except for the
 * literal name. They can not be IDC's
 */
public class BinaryRecordWriter implements IRecordWriter
{
	
	List<BinaryFieldSpec> getFieldSpecs(NistParse parent, int recordType) throws NistParseException
	{
		return BinaryFieldSpec.EMPTY;
	}
	
	@Override
	public byte[] write(NistRecord record) throws NistParseException
	{
		try
		{
			// Write out the binary fields
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Specs are written in list order without sorting, so the output lines up with the
			// parser only if the list is already in sorted order.
			List<BinaryFieldSpec> specs = getFieldSpecs(record.getParent(), record.getRecordType());
			// Include the first field
			baos.write(toBytes(4, getTotalLength(record, specs)));
			
			for (BinaryFieldSpec spec : specs)
			{
				if (spec.fieldNumber == 1) {
					continue;
				}
				// Absent fields, and slots beyond a field's subfields, are written as -1; the
				// parser drops these after the first slot.
				if (!record.containsField(spec.fieldNumber)) {
					for (int i = 0; i < spec.count; i++) {
						baos.write(toBytes(spec.byteSize, -1));
					}
					continue;
				}
				NistField field = record.getField(spec.fieldNumber);
				for (int i = 1; i <= spec.count; i++) {
					if (i <= field.getNumSubfields()) {
						// Only item 1 of each subfield is written, parsed as an int; non-numeric
						// text ends as OUTPUT_EXCEPTION.
						baos.write(toBytes(spec.byteSize, Integer.parseInt(field.getItemValue(i, 1))));
					}
					else {
						baos.write(toBytes(spec.byteSize, -1));
					}
				}
			}
			
			// Add image bytes
			byte[] imageBytes = record.getImageData();
			baos.write(imageBytes);
			
			baos.flush();
			byte[] recordBytes = baos.toByteArray();
			baos.close();
			return recordBytes;
		} catch (IOException ioe)
		{
			throw new NistParseException(NistParseErrorCode.OUTPUT_EXCEPTION);
		}
		catch (NumberFormatException nfe)
		{
			throw new NistParseException(NistParseErrorCode.OUTPUT_EXCEPTION);
		}
	}
	
	/**
	 * Return the value as big-endian bytes
	 * @param length the number of bytes
	 * @param value the value to encode
	 * @return the encoded bytes
	 */
	private static byte[] toBytes(int length, int value) {
		// Writes the low length bytes of the sign-extended value, big-endian: 300 in 2 bytes is 01
		// 2C, and -1 is FF FF.
		byte[] bytes = new byte[length];
		for (int j = 0; j < bytes.length; j++) {
			bytes[j] = (byte) ((((long) value) >> ((bytes.length - 1 - j) * 8)) & 0xFF);
		}
		return bytes;
	}
	
	/**
	 * Get the total length of this record in bytes
	 * 
	 * @param record
	 * @param specs
	 * @return the image length plus the size of all specified fields
	 */
	private static int getTotalLength(NistRecord record, List<BinaryFieldSpec> specs)
			throws NistParseException {
		// E.g. specs totalling 12 bytes with 1000 image bytes give 1012.
		int totalLength = 0;

		int imageBytes = record.getImageLength();
		totalLength += imageBytes;
		for (BinaryFieldSpec spec : specs) {
			totalLength += spec.byteSize * spec.count;
		}

		return totalLength;
	}
}
