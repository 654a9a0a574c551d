/*
 * Lists the library's error conditions, each pairing a numeric code with a fixed message;
 * NistParseException takes one of these and uses its message as the start of the exception text.
 */
package com.sydador.biometrics.nistparse;

public enum NistParseErrorCode {
	OUTPUT_ERROR(997),
	INPUT_ERROR(998),
	INVALID_STREAM(999),
	NULL_INPUT(1000),
	DUPLICATE_FIELD_ERROR(1001),
	INVALID_RECORD_LEN(1002),
	HLL_TOO_SMALL(1003),
	VLL_TOO_SMALL(1004),
	INVALID_IMAGE_TYPE(1005),
	MISSING_IMAGE_DATA(1006),
	IMAGE_DECOMPRESSION_FAILURE(1007),
	CORRUPT_SUBMISSION(1008),
	INVALID_RECORD_TYPE(2000),
	INVALID_RECORD_INDEX(2001),
	INVALID_FIELD_NUMBER(2002),
	INVALID_SUBFIELD_NUMBER(2003),
	INVALID_ITEM_NUMBER(2004),
	INVALID_MNEMONIC(2005),
	OUTPUT_EXCEPTION(3000),
	INVALID_RECORD_CONTENT(100),
	VERIFICATION_FILE_NOT_LOADED(4000),
	VERIFICATION_FILE_ERROR(4001);
	
	private final int code;
	private final String message;
	
	private NistParseErrorCode(int code) {
		this.code = code;
		// The message is built once per constant, for example "NP_1001 - DUPLICATE_FIELD_ERROR".
		this.message = "NP_" + code + " - " + name();
	}

	public String getMessage() {
		return message;
	}
	
	public int getErrorCode() {
		return code;
	}
}
