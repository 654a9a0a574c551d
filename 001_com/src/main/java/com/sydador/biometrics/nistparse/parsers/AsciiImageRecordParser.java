package com.sydador.biometrics.nistparse.parsers;

/**
 * A parser for generic ASCII records, i.e. those whose length field has not
 * been set to 999 or an image record that has set its length field correctly
 */
public class AsciiImageRecordParser extends AsciiRecordParser implements
		IRecordParser {
	
}
