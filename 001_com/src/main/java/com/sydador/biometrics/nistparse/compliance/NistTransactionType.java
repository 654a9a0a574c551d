package com.sydador.biometrics.nistparse.compliance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What one transaction type (TOT) requires of its fields and items.
 */
public class NistTransactionType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tot;
	/**
	 * Lists searched in order, so duplicates are kept and the first one added answers.
	 */
	private final List<NistFieldRequirement> fieldRequirements = new ArrayList<NistFieldRequirement>();
	private final List<NistItemRequirement> itemRequirements = new ArrayList<NistItemRequirement>();

	public NistTransactionType(String tot) {
		this.tot = tot;
	}

	public String getTot() {
		return tot;
	}

	public void addFieldRequirement(NistFieldRequirement requirement) {
		fieldRequirements.add(requirement);
	}

	public void addItemRequirement(NistItemRequirement requirement) {
		itemRequirements.add(requirement);
	}

	/**
	 * @return the requirement of that field, or null.
	 */
	public NistFieldRequirement getFieldRequirement(int recordType, int fieldNum) {
		// First match wins. Adding a second requirement for the same field does not replace the
		// first.
		for (NistFieldRequirement requirement : fieldRequirements) {
			if (requirement.getRecordType() == recordType && requirement.getFieldNum() == fieldNum) {
				return requirement;
			}
		}
		return null;
	}

	/**
	 * @return the requirement of the field that has this mnemonic, such as "T14_DAT", or null.
	 */
	public NistFieldRequirement findFieldRequirementByMnemonic(String mnemonic) {
		for (NistFieldRequirement requirement : fieldRequirements) {
			// Exact, case-sensitive match; a null argument finds nothing.
			if (requirement.getMnemonic().equals(mnemonic)) {
				return requirement;
			}
		}
		return null;
	}

	/**
	 * @return the requirement of that item, or null.
	 */
	public NistItemRequirement getItemRequirement(int recordType, int fieldNum, int itemNum) {
		for (NistItemRequirement requirement : itemRequirements) {
			// All three numbers must match; a field-level requirement never answers here.
			if (requirement.getRecordType() == recordType && requirement.getFieldNum() == fieldNum
					&& requirement.getItemNum() == itemNum) {
				return requirement;
			}
		}
		return null;
	}
}
