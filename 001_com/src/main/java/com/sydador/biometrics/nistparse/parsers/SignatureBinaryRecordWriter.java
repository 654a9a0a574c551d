/*
 * Writes binary signature records: the inherited writer emits a 4-byte total length, then each
 * spec's values or -1 fillers, then image bytes.
 */
package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseException;

import java.util.List;

/**
 * Writes signature binary records
 */
public class SignatureBinaryRecordWriter extends BinaryRecordWriter 
{
	@Override
	List<BinaryFieldSpec> getFieldSpecs(NistParse parent, int recordType) throws NistParseException
	{
		// Same list the signature parser reads with; both parameters are unused.
		return BinaryFieldSpec.SIGNATURE;
	}
}
