package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseException;

import java.util.List;

/**
 * Writes custom binary records
 */
public class CustomBinaryRecordWriter extends BinaryRecordWriter
{	
	@Override
	List<BinaryFieldSpec> getFieldSpecs(NistParse nistParse, int recordType) throws NistParseException
	{
		// Custom specs apply only when compliance is set and getRecord(1, 1) has field 4.
		// Otherwise only the 4-byte length and the image bytes are written.
		if (nistParse.getNistCompliance() != null && nistParse.getRecord(1, 1).containsField(4))
		{
			
			// We should be in compliance since a valid 1.4 record setting this value
			// has already been parsed
			return BinaryFieldSpec.getCustomFieldSpecs(nistParse, recordType);
		}
		else
		{
			return super.getFieldSpecs(nistParse, recordType);
		}
	}
}
