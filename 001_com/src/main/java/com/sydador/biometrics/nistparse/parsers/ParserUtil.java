package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistField;
import com.sydador.biometrics.nistparse.NistRecord;
import com.sydador.biometrics.nistparse.NistSubfield;

import java.nio.charset.Charset;

public abstract class ParserUtil
{
	public final static Charset UTF8_CHARSET = Charset.forName("UTF-8");

	public final static char RECORD_SEP = 28; // The ASCII file separator
												// (0x1C). Ends a record.
	public final static char FIELD_SEP = 29; // The ASCII group separator (0x1D)
												// Separates data fields.
	public final static char SUBFIELD_SEP = 30; // The ASCII record separator
												// (0x1E). Separates subfield
												// data items.
	public final static char ITEM_SEP = 31; // The ASCII unit separator (0x1F)
											// Separates items.
	
	/**
	 * Create a new NistField with a single subfield containing the specified data
	 */
	public static NistField createSingletonField(NistRecord record,
			int fieldNumber, String fieldContent)
	{
		NistField field = new NistField(record, fieldNumber);
		addSingletonSubfield(field, fieldContent);
		return field;
	}
	
	/**
	 * Create a new NistSubfield containing only specified data and add it to the field
	 */
	public static void addSingletonSubfield(NistField field, String content)
	{
		NistSubfield subfield = new NistSubfield(field);
		// A null content is stored as the text "null".
		subfield.addItem(String.valueOf(content));
		field.addSubfield(subfield);
	}
	
	/**
	 * Takes an ACTUAL length (in characters) as arg and returns an adjusted length based on
	 * the absolute value of the length. This is needed in ASCII records to ensure that the LEN
	 * field contains an accurate number of bytes (need to add the number of bytes in the field to
	 * the length value) this method takes care of that for you
	 */
	public static int getAdjustedLength(int actualLength)
	{
		// Adds the digits LEN will occupy: 95 becomes 97, but 98 becomes 101, because 98 + 2 = 100
		// needs three digits. Non-positive input returns 1.
		if (actualLength <= 0) return 1;
		int countA = countDigits(actualLength);
		int lengthA = actualLength + countA;
		int countB = countDigits(lengthA);
		return actualLength + (countA + (countB - countA));
	}
	
	private static int countDigits(int n)
	{
		// Negative values count as 1 digit; getAdjustedLength never passes them.
		if (n <= 9) return 1;
		if (n <= 99) return 2;
		if (n <= 999) return 3;
		if (n <= 9999) return 4;
		if (n <= 99999) return 5;
		if (n <= 999999) return 6;
		if (n <= 9999999) return 7;
		if (n <= 99999999) return 8;
		if (n <= 999999999) return 9;
		return 10;
	}
}
