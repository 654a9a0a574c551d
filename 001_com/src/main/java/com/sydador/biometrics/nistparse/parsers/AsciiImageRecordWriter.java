package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistField;
import com.sydador.biometrics.nistparse.NistParseErrorCode;
import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * A Writer for ASCII image records
 */
public class AsciiImageRecordWriter implements IRecordWriter {
	
	/**
	 * Builds the record with an empty LEN item, then splices the final LEN digits in right after
	 * the "type.001:" tag, so every later byte shifts by the digit count.
	 */
	@Override
	public byte[] write(NistRecord record) throws NistParseException
	{	
		// Temporarily set length to something small
		record.setItem("", 1, 1, 1);
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isFirst = true;
			for(Iterator<Integer> it = record.getFieldNumbers().iterator(); it.hasNext();)
			{
				Integer fieldNumber = it.next();
				if (isFirst) isFirst = false;
				else baos.write(AsciiRecordParser.FIELD_SEP);
				NistField nf = record.getField(fieldNumber);
				baos.write(nf.toAscii());
			}
			// Close the nist record
			baos.write(AsciiRecordParser.RECORD_SEP);
			
			baos.flush();
			byte[] bytes = baos.toByteArray();
			
			// Adds LEN's own digits: 98 bytes without LEN become 101, since 101 needs three
			// digits.
			int length = ParserUtil.getAdjustedLength(bytes.length);
			
			byte[] fixedLenBytes = new byte[length];
			// First type.field: occupies first n characters of fixedLenBytes,
			// copy these first in to ensure that fixedLenBytes will
			// be accurate
			String firstField = String.format("%d.%03d:", record.getRecordType(), 1);
			byte[] fieldBytes = firstField.getBytes(ParserUtil.UTF8_CHARSET);
			
			// Copy the field bytes in to the byte array which will be returned
			for(int i = 0; i < fieldBytes.length; i++)
			{
				// The tag bytes match the start of the serialized bytes because field 1 is written
				// first and its value is empty at this point.
				fixedLenBytes[i] = bytes[i];
			}
			
			byte[] lenBytes = String.valueOf(length).getBytes(ParserUtil.UTF8_CHARSET);
			// Now put the length field in the byte array
			for(int i = fieldBytes.length; i < fieldBytes.length + lenBytes.length; i++)
			{
				fixedLenBytes[i] = lenBytes[i - fieldBytes.length];
			}
			
			// Add the remaining fields
			for (int i = fieldBytes.length + lenBytes.length; i < fixedLenBytes.length; i++)
			{
				// Shifted by the LEN digits; since length is bytes.length plus those digits, this
				// copies the rest of bytes exactly.
				fixedLenBytes[i] = bytes[i - lenBytes.length];
			}
			
			// Reset the length back to the adjusted length for the output file
			record.setItem(lenBytes, 1, 1, 1);
			
			baos.close();
			return fixedLenBytes;
		}
		catch (IOException ioe)
		{
			throw new NistParseException(NistParseErrorCode.OUTPUT_EXCEPTION);
		}
	}
	
	/**
	 * Get the length of this record in bytes Note: This is expensive so only
	 * use when absolutely necessary
	 */
	protected int getLength(NistRecord record) throws NistParseException
	{
		int totalByteLength = 0;
		int fieldCount = record.getFieldCount();
		// Returns -1 for a record with no fields.
		if (fieldCount == 0) return -1;
		
		// Temporarily set length to something small, and put it back after measuring
		String length = record.getItemValue(1, 1, 1);
		record.setItem("", 1, 1, 1);
		
		// One separator per field: fieldCount - 1 field separators plus the closing record
		// separator.
		for(NistField field : record.getFields())
		{
			totalByteLength += field.toAscii().length;
		}
		record.setItem(length, 1, 1, 1);
		
		// +1 for those field separators
		return totalByteLength + fieldCount;
	}
}
