package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistField;
import com.sydador.biometrics.nistparse.NistParseErrorCode;
import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TreeSet;

/**
 * A Writer for regular ntl records, i.e. ones that have their length set such
 * that it isn't an IDC
 */
public class AsciiRecordWriter implements IRecordWriter
{

	@Override
	public byte[] write(NistRecord record) throws NistParseException
	{
		try
		{
			// LEN is set before serializing so that the written bytes carry the final value; an
			// empty record makes getLength return -1, which becomes 1.
			record.setItem(String.valueOf(ParserUtil.getAdjustedLength(getLength(record))), 1, 1, 1);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			TreeSet<Integer> fieldNums = record.getFieldNumbers();
			// A record with no fields makes last() throw NoSuchElementException.
			int lastFieldNum = fieldNums.last();
			for (Integer fieldNum : fieldNums)
			{
				baos.write(record.getField(fieldNum).getBytes());
				// lastFieldNum is an int, so this unboxes and compares values, not Integer
				// references.
				if (fieldNum != lastFieldNum) baos.write(AsciiRecordParser.FIELD_SEP);
			}
			// Close the nist record
			baos.write(AsciiRecordParser.RECORD_SEP);
			baos.flush();
			byte[] recordBytes = baos.toByteArray();
			baos.close();
			return recordBytes;
		} catch (IOException ioe)
		{
			throw new NistParseException(NistParseErrorCode.OUTPUT_EXCEPTION);
		}
	}

	/**
	 * Get the length of this record in bytes
	 * Note: This is expensive so only use when absolutely necessary
	 */
	protected int getLength(NistRecord record)
	{
		int totalByteLength = 0;
		if (record.getFieldCount() == 0) return -1;
		// Set the length temporarily 
		record.setItem("", 1, 1, 1);
		
		int fieldCount = record.getFieldCount();
		for (NistField field : record.getFields())
		{
			totalByteLength += field.getBytes().length;
		}
		// +1 for those separators
		return totalByteLength + fieldCount;
	}
}
