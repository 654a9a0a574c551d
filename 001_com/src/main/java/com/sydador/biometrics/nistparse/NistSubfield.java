/*
 * Holds the items of one subfield in a TreeMap keyed by item number, which starts at 1 and may
 * have gaps. It resolves its field, record and parse at construction and uses the parse's
 * read/write lock for every access, as the other levels of the tree do. Items can be appended,
 * set, inserted with renumbering, or removed. toAscii writes them in number order, separated by
 * ParserUtil.ITEM_SEP, with an empty slot for each missing number.
 */
package com.sydador.biometrics.nistparse;

import com.sydador.biometrics.nistparse.compliance.NistFieldRequirement;
import com.sydador.biometrics.nistparse.compliance.NistItemRequirement;
import com.sydador.biometrics.nistparse.parsers.ParserUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NistSubfield implements Serializable, Comparable<NistSubfield> {
    private static final long serialVersionUID = 1L;

    protected final TreeMap<Integer, NistItem> items = new TreeMap<Integer, NistItem>();

    private final NistField parentField;

    private final NistRecord parentRecord;

    private final NistParse parentParse;

    /**
     * The record and the parse are resolved once here from the field and kept for locking and
     * navigation.
     */
    public NistSubfield( NistField field ) {
        if ( field == null )
            throw new IllegalArgumentException( "Parent cannot be null" );
        parentField = field;
        parentRecord = field.getParent();
        parentParse = parentRecord.getParent();
    }

    /**
     * Items must have been created with this subfield as parent; a null item fails the same way.
     */
    private void validateItem( NistItem item ) {
        if ( (item == null) || (item.getParent() != this) )
            throw new IllegalArgumentException( "NistItem parent must be equal to this NistSubfield." );
    }

    public void addItem( String str ) {
        NistItem item = new NistItem( this, str.getBytes( ParserUtil.UTF8_CHARSET ) );
        addItem( item );
    }

    public void addItem( byte[] raw ) {
        NistItem item = new NistItem( this, raw );
        addItem( item );
    }

    /**
     * Appends after the highest number instead of filling gaps: with items {1, 3} the new item
     * gets 4, and an empty subfield starts at 1.
     */
    public void addItem( NistItem item ) {
        validateItem( item );
        
        beginWrite();
        try {
            if ( items.size() > 0 ) {
                int next = items.lastKey().intValue() + 1;
                items.put( Integer.valueOf( next ), item );
            } else {
                items.put( Integer.valueOf( 1 ), item );
            }
        } finally {
            endWrite();
        }
    }

    @Override
    public int compareTo( NistSubfield other ) {
        // Order follows the parent field's numbering, which is looked up again on every
        // comparison.
        return getNumber() - other.getNumber();
    }

    /**
     * UTF-8 re-encoding of toString, so it matches the toAscii bytes once they are decoded as
     * UTF-8.
     */
    public byte[] getBytes() {
        return toString().getBytes( ParserUtil.UTF8_CHARSET );
    }

    /**
     * A missing number raises INVALID_ITEM_NUMBER instead of returning null.
     */
    public NistItem getItem( int itemNumber )
            throws NistParseException {
        beginRead();
        try {
            NistItem result = items.get( Integer.valueOf( itemNumber ) );
            if ( result == null )
                throw new NistParseException( NistParseErrorCode.INVALID_ITEM_NUMBER );

            return result;
        } finally {
            endRead();
        }
    }

    public boolean containsItem( int itemNumber ) {
        beginRead();
        try {
            return items.containsKey( Integer.valueOf( itemNumber ) );
        } finally {
            endRead();
        }
    }

    public String getItemValue( int itemNumber )
            throws NistParseException {
        beginRead();
        try {
            NistItem item = getItem( itemNumber );
            return item.getValue();
        } finally {
            endRead();
        }
    }

    public byte[] getItemRawValue( int itemNumber )
            throws NistParseException {
        beginRead();
        try {
            NistItem item = getItem( itemNumber );
            return item.getRawValue();
        } finally {
            endRead();
        }
    }

    public int getItemCount() {
        beginRead();
        try {
            return items.size();
        } finally {
            endRead();
        }
    }

    public Set<Integer> getItemNumbers() {
        beginRead();
        try {
            return new TreeSet<Integer>( items.keySet() );
        } finally {
            endRead();
        }
    }

    public List<NistItem> getItems() {
        beginRead();
        try {
            // no need to sort since TreeMap is inherently sorted.
            return new ArrayList<NistItem>( items.values() );
        } finally {
            endRead();
        }
    }

    // Returns -1 if the item is not part of this subfield.
    public int getItemNumber( NistItem item ) {
        if ( item == null )
            throw new IllegalArgumentException( "NistItem cannot be null." );
        beginRead();
        try {
            // Matches by identity (==), not by equals, using a linear scan.
            for ( Map.Entry<Integer, NistItem> entry : items.entrySet() ) {
                if ( entry.getValue() == item ) {
                    return entry.getKey().intValue();
                }
            }
            return -1;
        } finally {
            endRead();
        }
    }

    /**
     * Counts the characters of the decoded text, which can differ from getBytes().length for
     * non-ASCII content.
     */
    public int getLength() {
        return toString().length();
    }

    /**
     * The parent field computes the number on each call; remove treats a non-positive result as
     * nothing to remove.
     */
    public int getNumber() {
        return parentField.getSubfieldNumber( this );
    }

    public void insertItem( byte[] raw, int itemNumber ) {
        insertItem( new NistItem( this, raw ), itemNumber );
    }

    public void insertItem( String str, int itemNumber ) {
        insertItem( new NistItem( this, str ), itemNumber );
    }

    /**
     * If the slot is free, the item is placed without renumbering. If it is taken, items from
     * itemNumber upward shift up by one until the first gap. For example, with items {1, 2, 4} and
     * an insert at 2: item 1 stays, the old item 2 moves to 3, the gap at 3 stops the shift, item
     * 4 stays, and the new item takes 2.
     */
    public void insertItem( NistItem item, int itemNumber ) {
        validateItem( item );
        beginWrite();
        try {
            if ( items.containsKey( Integer.valueOf( itemNumber ) ) ) {
                // Need to renumber the items greater than or equal to itemNumber.
                // Shifting stops at the first gap found at or after itemNumber.

                TreeMap<Integer, NistItem> copy = new TreeMap<Integer, NistItem>();
                int lastItemNum = items.size() == 0 ? 0 : this.items.lastKey();

                boolean gapFound = false; // once a gap is found, later items keep their numbers
				for ( int i = 1; i <= lastItemNum; ++i ) {
                    Integer index = Integer.valueOf( i );
                    boolean isGap = !items.containsKey( index );
                    if ( i < itemNumber ) {
                        if ( !isGap )
                            copy.put( index, items.get( index ) );
                    } else {
                        if ( isGap )
                            gapFound = true;
                        else
                            copy.put( Integer.valueOf( i + (gapFound ? 0 : 1) ), items.get( index ) );
                    }
                }

                // The rebuilt map is copied back into the final field instead of replacing it.
                items.clear();
                items.putAll( copy );
            }

            items.put( Integer.valueOf( itemNumber ), item );
        } finally {
            endWrite();
        }
    }

    /**
     * Removing an absent number does nothing, and the other items keep their numbers.
     */
    public void removeItem( int itemNumber ) {
        beginWrite();
        try {
            items.remove( Integer.valueOf( itemNumber ) );
        } finally {
            endWrite();
        }
    }

    public void setItem( String str, int itemNumber ) {
        setItem( new NistItem( this, str ), itemNumber );
    }

    public void setItem( byte[] raw, int itemNumber ) {
        setItem( new NistItem( this, raw ), itemNumber );
    }

    /**
     * Overwrites any item with this number; nothing is renumbered.
     */
    public void setItem( NistItem item, int itemNumber ) {
        validateItem( item );
        beginWrite();
        try {
            items.put( Integer.valueOf( itemNumber ), item );
        } finally {
            endWrite();
        }
    }

    /**
     * Writes items 1 to the highest number with a separator between slots. For example, {1, 3}
     * gives value1, SEP, SEP, value3, and an empty subfield gives an empty array. The read lock is
     * taken before the try block and released in its finally block.
     */
    public byte[] toAscii() {
        beginRead();
        byte[] result = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int lastItemNum = items.size() == 0 ? 0 : items.lastKey().intValue();
            for ( int i = 1; i <= lastItemNum; ++i ) {
                if ( items.containsKey( Integer.valueOf( i ) ) ) {
                    baos.write( items.get( Integer.valueOf( i ) ).getRawValue() );
                }
                if ( i != lastItemNum )  {// no separator after the last item
                    baos.write( ParserUtil.ITEM_SEP ); // unit separator between items
                }
            }
            result = baos.toByteArray();
        } catch ( IOException e ) {
            // Ignore: we are writing to a byte array output stream
        } finally {
            try {
                baos.close();
            } catch ( IOException e ) {
                // Ignore: we are writing to a byte array output stream
            }
            endRead();
        }

        return result;
    }

    public NistField getParent() {
        return parentField;
    }

    public NistRecord getParentNistRecord() {
        return parentRecord;
    }

    public NistParse getParentNistParse() {
        return parentParse;
    }

    public NistFieldRequirement getFieldRequirement()
            throws NistParseException {
        return parentField.getFieldRequirement();
    }

    public NistItemRequirement getItemRequirement( int itemNum )
            throws NistParseException {
        return parentField.getItemRequirement( itemNum );
    }

    final void beginRead() {
        parentParse.acquireReadLock();
    }

    final void endRead() {
        parentParse.releaseReadLock();
    }

    final void beginWrite() {
        parentParse.acquireWriteLock();
    }

    final void endWrite() {
        parentParse.releaseWriteLock();
    }
    
    /**
     * Removes this subfield from its field by its current number, under the write lock; only a
     * positive number leads to removal.
     */
    public void remove() {
        beginWrite();
        try {
            int idx = getNumber();
            if ( idx > 0 )
                parentField.removeSubfield( idx );
        } finally {
            endWrite();
        }
    }

    @Override
    public String toString() {
        // Decodes the toAscii bytes as UTF-8.
        return new String(this.toAscii(), ParserUtil.UTF8_CHARSET);
    }
}
