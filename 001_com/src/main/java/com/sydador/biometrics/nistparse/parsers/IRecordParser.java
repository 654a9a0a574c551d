package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;

import java.nio.ByteBuffer;

/**
 * An interface for parsing divisions of a {@link com.sydador.biometrics.nistparse.NistParse}.
 * Implementations of this interface will provide their own ways
 * of parsing records based on the record number for whatever domain they are relevant in.
 */
public interface IRecordParser
{
	/**
	 * Parse the specified record and return it, note that the record returned may be incomplete
	 * and require another pass depending on the type of record
	 * @param nistParse
	 * @param recordType
	 * @param buffer
	 * @return the parsed record
	 * @throws NistParseException
	 */
	public NistRecord parse(NistParse nistParse, int recordType, ByteBuffer buffer)
			throws NistParseException;

	/**
	 * Return the byte array containing the content of the record identified by
	 * the record's position in the byte buffer
	 */
	public byte[] getRecordBytes(ByteBuffer parseBuffer) throws NistParseException;
}
