/*
 * Holds one item that a transaction type names (its record type, field number and item number)
 * with that item's mnemonic. NistTransactionType.getItemRequirement returns the first requirement
 * whose three numbers all match.
 */
package com.sydador.biometrics.nistparse.compliance;

import java.io.Serializable;

/**
 * An item that a transaction type defines: where it is and its mnemonic.
 */
public class NistItemRequirement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All four values are final and set only in the constructor, so a requirement cannot change
	 * after it is added to a transaction type.
	 */
	private final int recordType;
	private final int fieldNum;
	private final int itemNum;
	private final String mnemonic;

	public NistItemRequirement(int recordType, int fieldNum, int itemNum, String mnemonic) {
		this.recordType = recordType;
		this.fieldNum = fieldNum;
		this.itemNum = itemNum;
		this.mnemonic = mnemonic;
	}

	public int getRecordType() {
		return recordType;
	}

	public int getFieldNum() {
		return fieldNum;
	}

	public int getItemNum() {
		return itemNum;
	}

	public String getMnemonic() {
		return mnemonic;
	}
}
