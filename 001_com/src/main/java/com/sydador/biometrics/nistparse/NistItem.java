package com.sydador.biometrics.nistparse;

import com.sydador.biometrics.nistparse.compliance.NistItemRequirement;
import com.sydador.biometrics.nistparse.parsers.ParserUtil;

import java.io.Serializable;

/**
 * Represents an item in the NIST Parse object hierarchy, the lowest level below
 * {@link NistSubfield}.
 * <br><br>
 * As with all members of the {@link com.sydador.biometrics.nistparse.NistParse} hierarchy, access to a {@link NistItem}
 * is guarded by the read/write locks of its root {@link com.sydador.biometrics.nistparse.NistParse} instance.
 */
public class NistItem implements Serializable, Comparable<NistItem> {
  /**
   * Default serial version id.
   */
  private static final long serialVersionUID = -8107149965046393474L;
  /**
   * The local subfield from which this NistItem object was instantiated.
   */
  private final NistSubfield subfield;
  /**
   * The local field from which this NistItem object was instantiated.
   */
  private final NistField field;
  /**
   * The local record from which this NistItem object was instantiated.
   */
  private final NistRecord record;
  /**
   * The local root parse from which this NistItem object was instantiated.
   */
  private final NistParse parse;
  /**
   * The underlying item value as raw bytes.
   */
  private byte[] value;

  /**
   * Constructs a {@link NistItem} via a parent {@link NistSubfield} instance with an empty value.
   * @param parent The parent NistSubfield.
   */
  public NistItem(NistSubfield parent) {
    this(parent, "".getBytes(ParserUtil.UTF8_CHARSET));
  }

  /**
   * Constructs a {@link NistItem} via a parent {@link NistSubfield} instance with a String value.
   * @param parent The parent NistSubfield.
   * @param value The item's string value.
   */
  public NistItem(NistSubfield parent, String value) {
    this(parent, value.getBytes(ParserUtil.UTF8_CHARSET));
  }

  /**
   * Constructs a {@link NistItem} via a parent {@link NistSubfield} instance with a raw byte array.
   * @param parent The parent NistSubfield.
   * @param value The item's raw value.
   */
  public NistItem(NistSubfield parent, byte[] value) {
    if (parent == null) {
      throw new IllegalArgumentException("Parent cannot be null");
    }
    this.subfield = parent;
    // The item caches its whole ancestor chain at construction, so the subfield must already be
    // attached to a field, record and parse.
    this.field = parent.getParent();
    this.record = field.getParent();
    this.parse = record.getParent();
    // The array is stored without a copy; later changes by the caller to it show through this
    // item.
    this.value = value;
  }

  /**
   * Compares between underlying numbers of this NistItem instance and the specified NistItem instance.
   * @param o The NistItem instance to compare against.
   * @return int value representing the sign of the comparison
   */
  @Override
  public int compareTo(NistItem o) {
    // Each side's number is looked up from its parent, so two items of different subfields are
    // compared by position only.
    final int number = this.getNumber();
    final int otherNumber = o.getNumber();
    if (number == otherNumber) {
      return 0;
    }
    return (number < otherNumber ? -1 : 1);
  }

  /**
   * Gets the {@link NistItemRequirement} for this item from the parent subfield.
   * @return The {@link NistItemRequirement} object for the Item.
   * @throws NistParseException Thrown if there is an error obtaining the {@link NistItemRequirement}.
   */
  public NistItemRequirement getItemRequirement() throws NistParseException {
    acquireReadLock();
    try {
      return subfield.getItemRequirement(getNumber());
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Gets the 1-based index of this NistItem object from the parent NistSubfield instance.
   *  @see NistSubfield#getItemNumber(NistItem)
   *  @return The 1-based index of this NistItem instance.
   */
  public int getNumber() {
    // Returns -1 when the item has been removed from its subfield, per the index lookup on the
    // parent.
    return this.subfield.getItemNumber(this);
  }
  
  /**
   * Gets the NistSubfield instance that this NistItem instance belongs to.
   */
  public NistSubfield getParent() {
    return subfield;
  }

  /**
   * Gets the NistField instance that this NistItem instance belongs to.
   */
  public NistField getParentNistField() {
    return field;
  }

  /**
   * Gets the NistRecord instance that this NistItem instance belongs to.
   */
  public NistRecord getParentNistRecord() {
    return record;
  }

  /**
   * Gets the NistParse instance that this NistItem instance belongs to.
   */
  public NistParse getParentNistParse() {
    return parse;
  }

  /**
   * Gets the raw underlying item value.
   * @return The raw value.
   */
  public byte[] getRawValue() {
    acquireReadLock();
    try {
      // The stored array itself is returned, so a caller who changes it changes the item outside
      // the write lock.
      return value;
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Gets the underlying string representation of the item value.
   * @return The item value as a string.
   */
  public String getValue() {
    acquireReadLock();
    try {
      return new String(value, ParserUtil.UTF8_CHARSET);
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Sets the raw byte array value; {@code null} becomes an empty value.
   * @param value The raw byte array value.
   */
  public void setRawValue(byte[] value) {
    acquireWriteLock();
    try {
      // A null becomes an empty array so getValue never has to decode null.
      this.value = (value == null ? "".getBytes() : value);
    }
    finally {
      releaseWriteLock();
    }    
  }

  /**
   * Sets the String value of the NistItem instance; {@code null} becomes an empty value.
   * @param value The String value for the NistItem instance.
   */
  public void setValue(String value) {
    acquireWriteLock();
    try {
      // Encoded as UTF-8, as getValue decodes it.
      this.value = (value == null ? "".getBytes(ParserUtil.UTF8_CHARSET) : value.getBytes(ParserUtil.UTF8_CHARSET));
    }
    finally {
      releaseWriteLock();
    }    
  }

  /**
   * Removes this NistItem instance from its parent.
   * If this item is not found in its parent, this method does nothing.
   */
  public void remove() {
    acquireWriteLock();
    try {
      final int number = this.getNumber();
      // The number is read under the write lock so the position cannot shift between lookup and
      // removal.
      if (number > 0) {
        subfield.removeItem(number);
      }
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Acquires a read lock on the {@link com.sydador.biometrics.nistparse.NistParse} root object.
   */
  final void acquireReadLock() {
    parse.acquireReadLock();
  }

  /**
   * Acquires a write lock on the {@link com.sydador.biometrics.nistparse.NistParse} root object.
   */
  final void acquireWriteLock() {
    parse.acquireWriteLock();
  }

  /**
   * Releases a read lock on the {@link com.sydador.biometrics.nistparse.NistParse} root object.
   */
  final void releaseReadLock() {
    parse.releaseReadLock();
  }

  /**
   * Releases a write lock on the {@link com.sydador.biometrics.nistparse.NistParse} root object.
   */
  final void releaseWriteLock() {
    parse.releaseWriteLock();
  }

  @Override
  public String toString() {
    return this.getValue();
  }

}
