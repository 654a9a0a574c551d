package com.sydador.biometrics.nistparse.compliance;

import java.io.Serializable;

/**
 * A field that a transaction type defines: where it is, its mnemonic and whether it holds image
 * data.
 */
public class NistFieldRequirement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int recordType;
	private final int fieldNum;
	private final String mnemonic;
	private final boolean imageData;

	/**
	 * Values are kept as given, with no check that the field exists in that record type. Lookups
	 * match on recordType and fieldNum together.
	 */
	public NistFieldRequirement(int recordType, int fieldNum, String mnemonic, boolean imageData) {
		this.recordType = recordType;
		this.fieldNum = fieldNum;
		this.mnemonic = mnemonic;
		this.imageData = imageData;
	}

	public int getRecordType() {
		return recordType;
	}

	public int getFieldNum() {
		return fieldNum;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public boolean isImageData() {
		return imageData;
	}
}
