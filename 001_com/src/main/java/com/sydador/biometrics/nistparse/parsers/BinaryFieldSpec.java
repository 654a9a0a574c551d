package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistParse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One fixed-size field of a binary record: its number, the size of one value in bytes and how
 * many values it holds. The record's data follows the last field.
 */
public class BinaryFieldSpec implements Comparable<BinaryFieldSpec> {

	final int fieldNumber;
	final int byteSize;
	final int count;

	/**
	 * A field takes byteSize times count bytes. The header before the data is therefore 12 bytes
	 * for Type-8 (4+1+1+1+1+2+2), 18 for Types 3 to 6 (FGP adds 6) and 5 for Type-7.
	 */
	BinaryFieldSpec(int fieldNumber, int byteSize, int count) {
		this.fieldNumber = fieldNumber;
		this.byteSize = byteSize;
		this.count = count;
	}

	@Override
	public int compareTo(BinaryFieldSpec other) {
		// Orders by field number alone, so two specs with the same number but other sizes compare
		// equal.
		return Integer.compare(fieldNumber, other.fieldNumber);
	}

	/**
	 * Immutable; types outside 3 to 7 get this list.
	 */
	public static final List<BinaryFieldSpec> EMPTY = Collections.emptyList();

	/** Type-8: LEN, IDC, SIG, SRT, ISR, HLL, VLL, then the signature data. */
	public static final List<BinaryFieldSpec> SIGNATURE = Arrays.asList(
			new BinaryFieldSpec(1, 4, 1), new BinaryFieldSpec(2, 1, 1), new BinaryFieldSpec(3, 1, 1),
			new BinaryFieldSpec(4, 1, 1), new BinaryFieldSpec(5, 1, 1), new BinaryFieldSpec(6, 2, 1),
			new BinaryFieldSpec(7, 2, 1));

	/** Type-3 to 6: LEN, IDC, IMP, FGP (6 positions, 255 unused), ISR, HLL, VLL, GCA, then the image. */
	private static final List<BinaryFieldSpec> FINGERPRINT = Arrays.asList(
			new BinaryFieldSpec(1, 4, 1), new BinaryFieldSpec(2, 1, 1), new BinaryFieldSpec(3, 1, 1),
			new BinaryFieldSpec(4, 1, 6), new BinaryFieldSpec(5, 1, 1), new BinaryFieldSpec(6, 2, 1),
			new BinaryFieldSpec(7, 2, 1), new BinaryFieldSpec(8, 1, 1));

	/** Type-7: LEN, IDC, then the rest of the record as data. */
	private static final List<BinaryFieldSpec> USER_DEFINED = Arrays.asList(
			new BinaryFieldSpec(1, 4, 1), new BinaryFieldSpec(2, 1, 1));

	/**
	 * The standard layout of a Type-3 to Type-7 record; no layout for other types.
	 */
	public static List<BinaryFieldSpec> getCustomFieldSpecs(NistParse nistParse, int recordType) {
		if (recordType >= 3 && recordType <= 6) {
			return FINGERPRINT;
		}
		// Type-8 is not covered here; its layout is SIGNATURE.
		return recordType == 7 ? USER_DEFINED : EMPTY;
	}
}
