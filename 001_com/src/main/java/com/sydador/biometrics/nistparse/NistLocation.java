package com.sydador.biometrics.nistparse;

/**
 * Wraps a complete location by Record, Index, Field, Subfield, and Item notation
 * by chaining each in hierarchical order.
 * <br>
 * For example, {@code location( 1, 1, 8, 1, 5) } is expressed as {@code 1[1].8.1.5}.
 */
public class NistLocation {
	/**
	 * The record type.
	 */
	private int record;
	/**
	 * The 1-based index of the record, if multiple instances of this record type exist.
	 */
	private Integer index;
	/**
	 * The field identifier of the NistField, if applicable.
	 */
	private Integer field;
	/**
	 * The subfield identifier of the NistSubfield, if applicable.
	 */
	private Integer subfield;
	/**
	 * The item identifier of the NistItem, if applicable.
	 */
	private Integer item;
	
	/**
	 * Only the record type is required; index, field, subfield and item stay null until set.
	 */
	public NistLocation(int record) {
		this.record = record;
	}
	
	public NistLocation(int record, int index) {
	  this(record);
	  this.index = index;
	}
	
	public NistLocation(int record, int index, int field) {
    this(record, index);
    this.field = field;
  }
	
	public NistLocation(int record, int index, int field, int subfield) {
	  this(record, index, field);
    this.subfield = subfield;
  }
	
	public NistLocation(int record, int index, int field, int subfield, int item) {
    this(record, index, field, subfield);
    this.item = item;
  }
	
	public Integer getField() {
		return field;
	}

	public Integer getIndex() {
		return index;
	}

	public Integer getItem() {
		return item;
	}

	public int getRecord() {
		return record;
	}

	public Integer getSubfield() {
		return subfield;
	}

	/**
	 * The int and Integer overloads both exist so callers can clear a level by passing null to the
	 * Integer form.
	 */
	public final void setField(int field) {
		this.field = field;
	}
	
	public void setField(Integer field) {
		this.field = field;
	}
	
	public void setIndex(Integer index) {
		this.index = index;
	}

	public final void setItem(int item) {
		this.item = item;
	}
	
	public void setItem(Integer item) {
		this.item = item;
	}

	public final void setRecord(int record) {
		this.record = record;
	}

	public final void setSubfield(int subfield) {
		this.subfield = subfield;
	}
	
	public void setSubfield(Integer subfield) {
		this.subfield = subfield;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.valueOf(record));
		// The index is printed only when set, so a location built with only a record shows as "2".
		if (index != null)
			builder.append("[" + index + "]");
		// Levels are appended independently, so a set item with a null subfield would print as
		// "1[1].8.5" and be read as a subfield.
		if (field != null)
			builder.append("." + field);
		if (subfield != null)
			builder.append("." + subfield);
		if (item != null)
			builder.append("." + item);
		return builder.toString();
	}
}
