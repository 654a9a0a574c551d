package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;

/**
 * An interface for objects that can write type-specific records in a 
 * {@link com.sydador.biometrics.nistparse.NistParse} object to a byte array
 */
public interface IRecordWriter
{
	/**
	 * Returns the record's full bytes; the ASCII writers also rewrite its LEN item (1.1.1).
	 */
	public byte[] write(NistRecord record) throws NistParseException;
}
