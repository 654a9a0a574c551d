/*
 * Parses binary signature records with the inherited binary parser, which reads one value per spec
 * in sorted order, then image data.
 */
package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseException;

import java.util.List;

/**
 * Parses BINARY Signature records
 */
public class SignatureBinaryRecordParser extends BinaryRecordParser {

	@Override
	List<BinaryFieldSpec> getFieldSpecs(NistParse parent, int recordType)
			throws NistParseException {
		// Both arguments are ignored, so every record type gets the same list.
		return BinaryFieldSpec.SIGNATURE;
	}

}
