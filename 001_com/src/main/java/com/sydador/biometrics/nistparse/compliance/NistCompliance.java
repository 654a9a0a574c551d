package com.sydador.biometrics.nistparse.compliance;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The transaction types that a profile knows, by their TOT (1.004). The library's caller builds
 * it and hands it to the transaction; an empty one knows no type.
 */
public class NistCompliance implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by TOT with an exact, case-sensitive match.
	 */
	private final Map<String, NistTransactionType> transactionTypes = new HashMap<String, NistTransactionType>();

	public void addTransactionType(NistTransactionType transactionType) {
		// A second type with the same TOT replaces the first one.
		transactionTypes.put(transactionType.getTot(), transactionType);
	}

	/**
	 * @return the transaction type of that TOT, or null when it is not known.
	 */
	public NistTransactionType getTransactionType(String tot) {
		return transactionTypes.get(tot);
	}
}
