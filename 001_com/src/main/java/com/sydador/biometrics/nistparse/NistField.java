package com.sydador.biometrics.nistparse;

import com.sydador.biometrics.nistparse.compliance.NistFieldRequirement;
import com.sydador.biometrics.nistparse.compliance.NistItemRequirement;
import com.sydador.biometrics.nistparse.parsers.ParserUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a field within a NIST record.  This class can be found in the hierarchy as follows:
 * <br><br>
 * {@code NistParse -> NistRecord -> NistField -> NistSubfield -> NistItem }
 * <br><br>
 * As with all members of the {@link com.sydador.biometrics.nistparse.NistParse} hierarchy, access to a {@link NistField}
 * is guarded by the read/write locks of its root {@link com.sydador.biometrics.nistparse.NistParse} instance.
 */
public class NistField implements Serializable, Cloneable, Comparable<NistField> {
  /**
   * Default serial version id.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Parent that this NistField instance belongs to.
   */
  private final NistRecord parentRecord;
  /**
   * Root NistParse instance that this NistField instance's parent NistRecord is attached to.
   */
  private final NistParse nistParse;
  /**
   * The Field Number.
   */
  private int number;
  /**
   * The underlying Subfields
   */
  private final List<NistSubfield> subfields = new ArrayList<NistSubfield>();

  /**
   * Constructs a {@link NistField} from the specified parent record and field number.
   * @param parent The parent {@link NistRecord}.
   * @param field The Field Number.
   */
  public NistField(NistRecord parent, int field) {
    if (parent == null) {
      throw new IllegalArgumentException("Parent cannot be null");
    }
    parentRecord = parent;
    // The root parse is captured once here, so every later lock call in this field goes through
    // the same instance even if the record's parent changes.
    nistParse = parent.getParent();
    setNumber(field);
  }

  /**
   * Retrieves the one-based subfield number for a given NistSubfield instance.
   * @param subfield The NistSubfield instance.
   * @return The one-based subfield number (or -1 if not found).
   */
  public int getSubfieldNumber(NistSubfield subfield) {
    acquireReadLock();
    try {
      final int indexOfSubfield = subfields.indexOf(subfield);
      // Converts the zero-based list index to the one-based numbering used everywhere else, while
      // passing -1 through unchanged for a subfield that is not present.
      return indexOfSubfield < 0 ? indexOfSubfield : indexOfSubfield + 1;
    } 
    finally {
      releaseReadLock();
    }
  }

  /** Checks integrity of a NistSubfield on a call to one of {@code addSubfield, setSubfield, insertSubfield} */
  private void validateSubfield(NistSubfield subfield) {
    if (subfield.getParent() != this) {
      throw new IllegalArgumentException("NistSubfield parent must be equal to this NistField.");
    }
  }

  /**
   * Appends a {@link NistSubfield} to the end of the subfield collection.
   * @param subfield The {@link NistSubfield} instance to append.
   * @return The size of the resulting subfield collection.
   */
  public int addSubfield(NistSubfield subfield) {
    validateSubfield(subfield);
    acquireWriteLock();
    try {
      subfields.add(subfield);
      return subfields.size();
    }
    finally {
      releaseWriteLock();
    }    
  }

  /**
   * Creates a new field with the same parent and field number (subfields are not copied).
   */
  @Override
  public NistField clone() {
    acquireReadLock();
    try {
      // Only the parent and number are carried over; the clone starts with no subfields and is not
      // added to the parent record.
      return new NistField(parentRecord, number);
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Compares the field number of two NistField instances.
   */
  @Override
  public int compareTo(NistField field) {
    // Plain subtraction can overflow for numbers of opposite sign far apart, giving the wrong
    // sign; field numbers in normal use are small positive values.
    return this.number - field.number;
  }

  /**
   * Gets the bytes that represent the entire value of the field.
   * Delegates directly to {@code toAscii()}.
   * @return  byte array result of {@code toAscii()}.
   */
  public byte[] getBytes() {
    return toAscii();
  }

  /**
   * Gets the NistItem at the given subfield and item position.
   * @param subfieldNumber The 1-based indice in the Subfield collection.
   * @param item The 1-based indice in the subfield's item collection.
   * @return The {@link NistItem} returned by the subfield.
   * @throws NistParseException If the subfield does not exist in the collection, an
   * appropriate {@link NistParseException} is thrown.
   */
  public NistItem getItem(int subfieldNumber, int item) throws NistParseException {
    acquireReadLock();
    try {
      // getSubfield returns null for an out-of-range number rather than throwing, so the null test
      // below turns that into INVALID_SUBFIELD_NUMBER.
      NistSubfield subfield = getSubfield(subfieldNumber);
      if (subfield != null) {
        // Errors for a bad item number come from the subfield, not from this method.
        return subfield.getItem(item);
      }
      throw new NistParseException(NistParseErrorCode.INVALID_SUBFIELD_NUMBER);
    }
    finally {
      releaseReadLock();
    }
  }

  /**
   * Gets the NistItem value at the given subfield and item position.
   * @param subfieldNumber The 1-based indice in the Subfield collection.
   * @param item The 1-based indice in the subfield's item collection.
   * @return The {@link NistItem#getValue()} value of the item.
   * @throws NistParseException If the subfield does not exist in the collection, an
   * appropriate {@link NistParseException} is thrown.
   */
  public String getItemValue(int subfieldNumber, int item) throws NistParseException {
    acquireReadLock();
    try {
      // Re-acquiring the read lock inside getItem relies on the root lock allowing the same thread
      // to take it again.
      return getItem(subfieldNumber, item).getValue();
    }
    finally {
      releaseReadLock();
    }
  }

  /**
   * Gets the raw byte value of the NistItem.
   * @see NistItem#getRawValue()
   * @param subfieldNumber The 1-based indice in the Subfield collection.
   * @param item The 1-based indice in the subfield's item collection.
   * @return The NistItem raw byte array value.
   * @throws NistParseException If the subfield does not exist in the collection, an
   * appropriate {@link NistParseException} is thrown.
   */
  public byte[] getItemRawValue(int subfieldNumber, int item) throws NistParseException {
    acquireReadLock();
    try {
      return getItem(subfieldNumber, item).getRawValue();
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Gets the length of the field when converted to a String.
   * @return The number of characters in the String.
   */
  public int getLength() {
    // Builds the whole serialized field each call, so the cost grows with the subfield contents,
    // image data included.
    return this.toString().length();
  }

  /**
   * Gets the Field Number.
   * @return The Field Number.
   */
  public int getNumber() {
    acquireReadLock();
    try {
      return number;
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Gets the number of subfield instances in the collection for this field.
   * @return Number of Subfields in the collection.
   */
  public int getNumSubfields() {
    acquireReadLock();
    try {
      return subfields.size();
    }
    finally {
      releaseReadLock();
    }
  }

  /**
   * Gets the NistSubfield instance by index number.
   * @param subfield The one-based subfield instance index.
   * @return The {@link NistSubfield} object or {@code null} if {@code subfield} is out of bounds.
   */
  public NistSubfield getSubfield(int subfield) {
    acquireReadLock();
    try {
      if (subfield < 1 || subfield > subfields.size()) {
        return null;
      }
      return subfields.get(subfield - 1);
    }
    finally {
      releaseReadLock();
    }
  }

  /**
   * Checks if a particular subfield number is present in the collection of subfields.
   * @param subfield The one-based subfield number.
   * @return true if {@link NistSubfield} object exists in the collection, otherwise false.
   */
  public boolean containsSubfield(int subfield) {
    acquireReadLock();
    try {
      if (subfield < 1 || subfield > subfields.size()) {
        return false;
      }
      return true;
    }
    finally {
      releaseReadLock();
    }
  }

  /**
   * Gets the size of the underlying subfield collection.
   * @return The number of Subfields that exist within the underlying collection.
   */
  public int getSubfieldCount() {
    acquireReadLock();
    try {
      return subfields.size();
    }
    finally {
      releaseReadLock();
    }
  }

  public List<NistSubfield> getSubfields() {
    acquireReadLock();
    try {
      // Returns a copy so callers can iterate without holding the lock; the subfield objects
      // themselves are shared, not copied.
      return new ArrayList<NistSubfield>(this.subfields);
    }
    finally {
      releaseReadLock();
    }    
  }

  /**
   * Inserts a String value into the Subfield and Item indices in-place.
   * If the specified {@code subfield} does not exist, one will be created.
   * @param value The String value to be inserted.
   * @param subfieldNumber The subfield index (one-based).
   * @param item The item index (one-based).
   */
  public void insertItem(String value, int subfieldNumber, int item) {
    acquireWriteLock();
    try {
      NistSubfield subfieldInst;
      // Only an existing subfield is reused; any out-of-range number, including 0 or negative,
      // makes a new one placed by insertSubfield's clamping rules.
      if (subfieldNumber >= 1 && subfieldNumber <= subfields.size()) {
        subfieldInst = subfields.get(subfieldNumber - 1);
      }
      else {
        subfieldInst = new NistSubfield(this);
        insertSubfield(subfieldInst, subfieldNumber);
      }
      // The item is inserted, shifting later items, rather than overwriting one.
      subfieldInst.insertItem(value, item);
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Inserts a NistSubfield instance at the given {@code subfieldNumber} index in-place.  
   * Values of 1 or less insert at the start; values beyond the size append to the end of the collection.
   */
  public void insertSubfield(NistSubfield subfield, int subfieldNumber) {
    validateSubfield(subfield);
    acquireWriteLock();
    try {
      // Clamping means a number of 0 or below lands at position 1, and a number past the end
      // becomes the last subfield, so the resulting one-based position may differ from the number
      // passed.
      if (subfieldNumber <= 1) {
        subfields.add(0, subfield);
      }
      else if (subfieldNumber > subfields.size()) {
        subfields.add(subfield);
      }
      else {
        subfields.add(subfieldNumber - 1, subfield);
      }
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Removes a subfield instance from the underlying collection.
   * If the index is out of bounds, {@code null} is returned and the collection is left unchanged.
   * @param subfieldNumber The one-based index number of the subfield instance in the collection.
   * @return The removed subfield or {@code null} if unchanged.
   */
  public NistSubfield removeSubfield(int subfieldNumber) {
    acquireWriteLock();
    try {
      if (subfieldNumber < 1 || subfieldNumber > subfields.size()) {
        return null;
      }
      return subfields.remove(subfieldNumber - 1);
    }
    finally {
      releaseWriteLock();
    }    
  }

  /**
   * Removes all subfields from the collection.
   */
  public void removeSubfields() {
    acquireWriteLock();
    try {
      subfields.clear();
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Sets the String value of an item by subfield and item number.
   * If the specified {@code subfield} does not exist, one will be created.
   * @param value The String value to be inserted.
   * @param subfieldNumber The subfield index (one-based).
   * @param item The item index (one-based).
   */
  public void setItem(String value, int subfieldNumber, int item) {
    acquireWriteLock();
    try {
      // Calling getSubfield under the write lock relies on the root lock letting the writer also
      // take a read lock.
      NistSubfield subfieldInst = getSubfield(subfieldNumber);
      if (subfieldInst == null) {
        subfieldInst = new NistSubfield(this);
        // The new subfield goes through the same clamping, so for example setItem(v, 5, 1) on a
        // field with two subfields creates subfield 3, not 5.
        insertSubfield(subfieldInst, subfieldNumber);
      }
      subfieldInst.setItem(value, item);
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Sets the raw byte value of the {@link NistItem}.
   * If the specified subfield does not exist, one will be created.
   * @param value The raw byte value.
   * @param subfieldNumber The subfield index (one-based).
   * @param item The item index (one-based).
   */
  public void setItem(byte[] value, int subfieldNumber, int item) {
    acquireWriteLock();
    try {
      NistSubfield subfieldInst = getSubfield(subfieldNumber);
      if (subfieldInst == null) {
        subfieldInst = new NistSubfield(this);
        insertSubfield(subfieldInst, subfieldNumber);
      }
      subfieldInst.setItem(value, item);
    }
    finally {
      releaseWriteLock();
    }    
  }

  /**
   * Sets the field number.
   * @param number The field number.
   */
  public final void setNumber(int number) {
    // Called from the constructor, so the parent must already be attached to a NistParse or the
    // lock call fails.
    acquireWriteLock();
    try {
      this.number = number;
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Sets the {@link NistSubfield} instance by index number.
   * If the index is out of bounds, the subfield is inserted instead.
   * @param subfield The {@link NistSubfield} instance to set.
   * @param subfieldNumber One-based number of the subfield instance.
   */
  public void setSubfield(NistSubfield subfield, int subfieldNumber) {
    validateSubfield(subfield);
    acquireWriteLock();
    try {
      // An out-of-range number inserts instead of replacing, so the collection grows by one.
      if (subfieldNumber < 1 || subfieldNumber > subfields.size()) {
        insertSubfield(subfield, subfieldNumber);
      }
      else {
        subfields.set(subfieldNumber - 1, subfield);
      }
    }
    finally {
      releaseWriteLock();
    }
  }

  /**
   * Gets the bytes of the {@link NistField}.
   * @return The field header followed by the bytes of the underlying subfields, or {@code null} on a write error.
   */
  public byte[] toAscii() {
    acquireReadLock();
    byte[] result = null;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      /* First write the Field Header. */
      out.write(
          String.format("%d.%03d:", parentRecord.getRecordTypeInteger(), number).getBytes(ParserUtil.UTF8_CHARSET));
      final int subfieldsSize = subfields.size();
      final int lastIndex = subfieldsSize - 1;
      // Subfields are joined with 0x1E and no separator follows the last one; a field with no
      // subfields serializes to the header alone.
      for (int i = 0; i < subfieldsSize; ++i) {
        /* Delegate to subfield; 
         * if it is not the last index then write the separator (0x1E) */
        out.write(subfields.get(i).toAscii());
        if (i != lastIndex) {
          out.write(ParserUtil.SUBFIELD_SEP);
        }
      }
      // ByteArrayOutputStream does not throw on write, so result stays null only if a subfield's
      // toAscii throws IOException.
      result = out.toByteArray();
    }
    catch (final IOException ex) {
      // Should not get here.
    }
    finally {
      try {
        out.close();
      }
      catch (final IOException ex) {
        // Should not get here.
      }
      // The read lock is released after the stream is closed, so it is held for the whole
      // serialization.
      releaseReadLock();
    }
    return result;
  }

  /* Gets the parent NistRecord. */
  public NistRecord getParent() {
    return parentRecord;
  }

  /* Gets the parent NistParse. */
  public NistParse getParentNistParse() {
    return nistParse;
  }

  /**
   * Gets the {@link NistFieldRequirement} for the Field from the parent record.
   * @return The {@link NistFieldRequirement} identified by Type/Field number.
   */
  public NistFieldRequirement getFieldRequirement() throws NistParseException {
    return parentRecord.getFieldRequirement(getNumber());
  }

  /**
   * Gets the {@link NistItemRequirement} for the Field from the parent record.
   * @param item The Subfield/Item index.
   * @return The {@link NistItemRequirement} identified by Type/Field/Subfield/Item number.
   */
  public NistItemRequirement getItemRequirement(int item) throws NistParseException {
    return parentRecord.getItemRequirement(getNumber(),item);
  }

  /**
   * Acquires a read lock on the NistParse object.
   */
  final void acquireReadLock() {
    nistParse.acquireReadLock();
  }

  /**
   * Releases a read lock.
   */
  final void releaseReadLock() {
    nistParse.releaseReadLock();
  }

  /**
   * Acquires a write lock on the NistParse object.
   */
  final void acquireWriteLock() {
    nistParse.acquireWriteLock();
  }

  /**
   * Releases a write lock.
   */
  final void releaseWriteLock() {
    nistParse.releaseWriteLock();
  }

  public void remove() {
    acquireWriteLock();
    try {
      // A field that is not a positive number is left in place because the parent is asked to
      // remove by number.
      int number = getNumber();
      if (number > 0) {
        parentRecord.removeField(number);
      }
    }
    finally {
      releaseWriteLock();
    }
  }

  @Override
  public String toString() {
    // Decodes as UTF-8, so binary image bytes in the field may not survive a round trip through
    // this string.
    return new String(toAscii(), ParserUtil.UTF8_CHARSET);
  }

  /**
   * Determines whether this field is an image data field.  If a field requirement
   * exists, its answer is used; otherwise field 9 of Type-4 and Type-7 records and
   * field 999 of other records are treated as image data.
   * @return true if the field is a field containing image data, otherwise false.
   * @throws NistParseException Thrown if the field requirement cannot be determined.
   */
  public boolean isImageData() throws NistParseException {
    // A non-null requirement decides the answer; the record-type fallback below is used only when
    // none is defined.
    if (getFieldRequirement() != null) {
      return getFieldRequirement().isImageData();
    } 
    else {
      switch(getParent().getRecordType()) {
        case 4:
        case 7:
          // Type-4 and Type-7 records keep their image in field 9; every other record type uses
          // field 999.
          return this.number == 9;
        default:
          return this.number == 999;
      }
    }
  }
}
