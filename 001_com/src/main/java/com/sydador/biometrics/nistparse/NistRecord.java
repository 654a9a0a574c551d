/*
 * Holds one record of a NIST transaction as a map from field number to NistField, and adds helpers
 * for storing and reading an image inside it. Every read or write goes through the owning
 * NistParse's read/write lock via beginRead/endRead and beginWrite/endWrite, so the record shares
 * one lock with its parent, its fields and their subfields. Item accessors resolve field, then
 * subfield, then item, and the setItem and insertItem methods create a missing field on demand.
 * importImage decodes the input once to fill the width, height, compression and format items,
 * stores the bytes in the image data field, and may keep the decoded PortableImage so later
 * getPortableImage calls need not decode again.
 */
package com.sydador.biometrics.nistparse;

import com.sydador.biometrics.nistparse.compliance.NistCompliance;
import com.sydador.biometrics.nistparse.compliance.NistFieldRequirement;
import com.sydador.biometrics.nistparse.compliance.NistItemRequirement;
import com.sydador.biometrics.nistparse.compliance.NistTransactionType;
import com.sydador.image.utils.ImageFormat;
import com.sydador.image.utils.PortableImage;
import com.sydador.image.utils.PortableImageFactory;
import com.sydador.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

public class NistRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private final NistParse parent;
    protected final int recordType;
    protected final Integer recordTypeInteger;
    /**
     * A LinkedHashMap keeps fields in insertion order, which toString follows; getFields and
     * getFieldNumbers sort by number instead.
     */
    protected final HashMap<Integer, NistField> fields = new LinkedHashMap<Integer, NistField>();

    public static final int NO_SCALE = 0;
    public static final int PIXELS_PER_INCH = 1;
    public static final int PIXELS_PER_CENTIMETER_SCALE = 2;

    // Indicates whether caching PortableImage object after creating from the underlying image data.
    // If false, each call to getPortableImage() will result in decompressing the underlying image data.
    private boolean cachePortableImage;

    /**
     * The parent is required because all locking and requirement lookups go through it; after that
     * check, a recordType outside 1..99 (for example 0 or 100) is rejected.
     */
    public NistRecord( NistParse parent, int recordType ) {
        if ( parent == null )
            throw new IllegalArgumentException( "Parent cannot be null" );

        cachePortableImage = true;
        this.parent = parent;

        if ( recordType < 1 || recordType > 99 )
            throw new IllegalArgumentException( "Record Type must be between 1 and 99" );

        this.recordType = recordType;
        recordTypeInteger = Integer.valueOf( recordType );
    }

    /**
     * Unlike setField, this never replaces a field: a second field with the same number raises
     * DUPLICATE_FIELD_ERROR and the map is left unchanged. validateField runs before the lock is
     * taken, so a field built for another record fails with IllegalArgumentException.
     */
    public void addField( NistField field )
            throws NistParseException {
        validateField( field );
        beginWrite();
        try {
            int fieldNumber = field.getNumber();

            if ( fields.containsKey( Integer.valueOf( fieldNumber ) ) )
                throw new NistParseException( NistParseErrorCode.DUPLICATE_FIELD_ERROR );

            fields.put( Integer.valueOf( fieldNumber ), field );
        } finally {
            endWrite();
        }
    }

    /**
     * A missing number raises INVALID_FIELD_NUMBER instead of returning null; getSubfield is the
     * variant that returns null.
     */
    public NistField getField( int fieldNumber )
            throws NistParseException {
        beginRead();
        try {
            NistField result = fields.get( Integer.valueOf( fieldNumber ) );
            if ( result == null )
                throw new NistParseException( NistParseErrorCode.INVALID_FIELD_NUMBER );
            return result;
        } finally {
            endRead();
        }
    }

    public int getFieldCount() {
        beginRead();
        try {
            return fields.size();
        } finally {
            endRead();
        }
    }

    public boolean containsField( int fieldNumber ) {
        beginRead();
        try {
            return fields.containsKey( Integer.valueOf( fieldNumber ) );
        } finally {
            endRead();
        }
    }

    /**
     * Returns a new set in numeric order rather than insertion order, so callers can change it
     * without touching the record.
     */
    public TreeSet<Integer> getFieldNumbers() {
        beginRead();
        try {
            return new TreeSet<Integer>( fields.keySet() );
        } finally {
            endRead();
        }
    }

    public List<NistField> getFields() {
        beginRead();
        try {
            List<NistField> result = new ArrayList<NistField>( fields.values() ); // get a copy of the values

            // Order comes from NistField's Comparable implementation.
            Collections.sort( result );
            return result;
        } finally {
            endRead();
        }
    }

    /**
     * Errors for an unknown field come from getField, and errors for an unknown subfield or item
     * come from NistField.getItem; both propagate unchanged.
     */
    public NistItem getItem( int fieldNumber, int subfieldNumber, int itemNumber )
            throws NistParseException {
        beginRead();
        try {
            NistField field = getField( fieldNumber );
            return field.getItem( subfieldNumber, itemNumber );
        } finally {
            endRead();
        }
    }

    public String getItemValue( int fieldNumber, int subfieldNumber, int itemNumber )
            throws NistParseException {
        beginRead();
        try {
            NistItem item = getItem( fieldNumber, subfieldNumber, itemNumber );
            return item.getValue();
        } finally {
            endRead();
        }
    }

    public byte[] getItemRawValue( int fieldNumber, int subfieldNumber, int itemNumber )
            throws NistParseException {
        beginRead();
        try {
            NistItem item = getItem( fieldNumber, subfieldNumber, itemNumber );
            return item.getRawValue();
        } finally {
            endRead();
        }
    }

    public int getRecordType() {
        return recordType;
    }

    public Integer getRecordTypeInteger() {
        return recordTypeInteger;
    }

    /**
     * Returns null when the field is absent; otherwise it returns whatever NistField.getSubfield
     * gives.
     */
    public NistSubfield getSubfield( int fieldNumber, int subfieldNumber ) {
        beginRead();
        try {
            NistSubfield result = null;
            NistField field = fields.get( Integer.valueOf( fieldNumber ) );

            if ( field != null ) {
                result = field.getSubfield( subfieldNumber );
            }
            return result;
        } finally {
            endRead();
        }
    }

    /**
     * Creates an empty field when needed, then delegates; NistField decides how an insert differs
     * from a set.
     */
    public void insertItem( String itemValue, int fieldNumber, int subfieldNumber, int itemNumber ) {
        beginWrite();
        try {
            NistField field = fields.get( Integer.valueOf( fieldNumber ) );
            if ( field == null ) {
                field = new NistField( this, fieldNumber );
                fields.put( Integer.valueOf( fieldNumber ), field );
            }
            field.insertItem( itemValue, subfieldNumber, itemNumber );
        } finally {
            endWrite();
        }
    }

    /**
     * Removing an absent field does nothing.
     */
    public void removeField( int fieldNumber ) {
        beginWrite();
        try {
            if ( fields.containsKey( Integer.valueOf( fieldNumber ) ) )
                fields.remove( Integer.valueOf( fieldNumber ) );
        } finally {
            endWrite();
        }
    }

    /**
     * Replaces any field with the same number, unlike addField.
     */
    public void setField( NistField field ) {
        validateField( field );
        beginWrite();
        try {
            int fieldNumber = field.getNumber();

            fields.put( Integer.valueOf( fieldNumber ), field );
        } finally {
            endWrite();
        }
    }

    public void setItem( String itemValue, int fieldNumber, int subfieldNumber, int itemNumber ) {
        beginWrite();
        try {
            NistField field = fields.get( Integer.valueOf( fieldNumber ) );
            if ( field == null ) {
                field = new NistField( this, fieldNumber );
                fields.put( Integer.valueOf( fieldNumber ), field );
            }
            field.setItem( itemValue, subfieldNumber, itemNumber );
        } finally {
            endWrite();
        }
    }

    /**
     * Byte overload used for binary payloads, such as the image bytes written by setImageData.
     */
    public void setItem( byte[] itemValue, int fieldNumber, int subfieldNumber, int itemNumber ) {
        beginWrite();
        try {
            NistField field = fields.get( Integer.valueOf( fieldNumber ) );
            if ( field == null ) {
                field = new NistField( this, fieldNumber );
                fields.put( Integer.valueOf( fieldNumber ), field );
            }
            field.setItem( itemValue, subfieldNumber, itemNumber );
        } finally {
            endWrite();
        }
    }

    @Override
    public String toString() {
        beginRead();
        try {
            StringBuilder result = new StringBuilder();
            // Emits one line per field, in insertion order.
            for ( Integer fieldNumber : fields.keySet() ) {
                result.append( (fields.get( fieldNumber )).toString() ).append( '\n' );
            }
            return result.toString();
        } finally {
            endRead();
        }
    }

    public NistParse getParent() {
        beginRead();
        try {
            return this.parent;
        } finally {
            endRead();
        }
    }

    /**
     * The parent defines the index; remove acts only when it is positive.
     */
    public int getRecordIndex() {
        return parent.getRecordIndex( this );
    }

    public NistFieldRequirement getFieldRequirement( int fieldNum )
            throws NistParseException {
        return parent.getFieldRequirement( recordType, fieldNum );
    }

    public NistItemRequirement getItemRequirement( int fieldNum, int itemNum )
            throws NistParseException {
        return parent.getItemRequirement( recordType, fieldNum, itemNum );
    }

    /**
     * These four wrap the parent's lock; each begin call in this class is paired with an end call
     * in a finally block, so an exception does not leave the lock held.
     */
    final void beginRead() {
        parent.acquireReadLock();
    }

    final void endRead() {
        parent.releaseReadLock();
    }

    final void beginWrite() {
        parent.acquireWriteLock();
    }

    final void endWrite() {
        parent.releaseWriteLock();
    }

    /**
     * The check is by identity, so a field created for a different record fails even if its
     * contents match.
     */
    private void validateField( NistField field ) {
        if ( field.getParent() != this )
            throw new IllegalArgumentException( "NistField parent must be equal to this NistRecord." );
    }

    /**
     * Stores the image in the format it arrives in, passing -1 for width and height to the
     * factory.
     */
    public void importImage( InputStream inputStream, ImageFormat imageType )
            throws NistParseException {
        importImage( inputStream, imageType, imageType, -1, -1 );
    }

    /**
     * The input is copied into memory first, so the original bytes can be stored as they are when
     * loadType equals storeType; they are re-encoded through image.save only when the two differ.
     * Any failure, including one in the setItem calls, is wrapped as IMAGE_DECOMPRESSION_FAILURE.
     */
    public void importImage( InputStream inputStream, ImageFormat storeType, ImageFormat loadType, int width, int height )
            throws NistParseException {
        ByteArrayInputStream readStream = null;
        try {
            byte[] inputData = IOUtils.toByteArray( inputStream );
            readStream = new ByteArrayInputStream( inputData );
            PortableImage image = PortableImageFactory.create( readStream, width, height, loadType );
            setImageWidth( Integer.valueOf( image.getWidth() ) );
            setImageHeight( Integer.valueOf( image.getHeight() ) );
            // Types 4 and 7 get fixed values in fields 3, 4 and 5 and no scan size; every other
            // type records a scan size (fields 9 and 10) equal to the decoded image size.
            if ( (recordType == 4) || (recordType == 7) ) {
                setItem( "29", 3, 1, 1 );
                setItem( "0", 4, 1, 1 );
                setItem( "0", 5, 1, 1 );
            } else {
                setScanWidth( Integer.valueOf( image.getWidth() ) );
                setScanHeight( Integer.valueOf( image.getHeight() ) );
            }
            // Type 10 gets its color space in field 12 below instead.
            if ((recordType >= 13) && (recordType <= 17)) {
                setItem("8", 12, 1, 1);
            }
            // Type 17 also gets "8" in field 12 from the block above, so its color space goes into
            // field 13.
            if (recordType == 10) 
                setItem(image.getColorSpace().name(), 12, 1, 1); // color space
            else if(recordType == 17)
                setItem(image.getColorSpace().name(), 13, 1, 1); // color space
            // For types 4 and 7 this writes nothing, because field 8 there holds the compression
            // code that setImageType sets next.
            setCompressionCode( 0 );

            byte[] data = null;
            if ( loadType != storeType ) {
                ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
                image.save( storeType, saveStream );
                data = saveStream.toByteArray();
            } else {
                data = inputData;
            }
            setImageType( storeType );
            setImageData( data );

            // Must come after setImageData, which clears the cached image.
            if ( cachePortableImage )
                setPortableImage( image );

        } catch ( Exception e ) {
            throw new NistParseException( NistParseErrorCode.IMAGE_DECOMPRESSION_FAILURE, e );
        } finally {
            IOUtils.closeQuietly( readStream );
        }
    }

    /**
     * Width and height live in item 1 of subfield 1 of fields 6 and 7; getImageWidth and
     * getImageHeight read them back for decoding.
     */
    private void setImageWidth( Integer imageWidth ) {
        setItem( imageWidth.toString(), 6, 1, 1 );
    }

    private void setImageHeight( Integer imageHeight ) {
        setItem( imageHeight.toString(), 7, 1, 1 );
    }

    private void setScanWidth( Integer imageWidth ) {
        setItem( imageWidth.toString(), 9, 1, 1 );
    }

    private void setScanHeight( Integer imageHeight ) {
        setItem( imageHeight.toString(), 10, 1, 1 );
    }

    private void setCompressionCode( int compressionCode ) {
        if (!isBinaryImageRecord()) {
            setItem(String.valueOf(compressionCode), 8, 1, 1);
        }
    }

    /**
     * Binary types 4 and 7 store the numeric compression code in field 8; the others store the
     * format's CGA string in field 11. getImageType reads the same places back.
     */
    public void setImageType( ImageFormat imageType ) {
        if (isBinaryImageRecord()) {
            setItem(String.valueOf(imageType.getCompressionCode()), 8, 1, 1);
        } else {
            setItem(imageType.getCga(), 11, 1, 1);
        }
    }

    /**
     * Decoded-image cache: set by importImage or setPortableImage, cleared by setImageData, and
     * filled lazily by getPortableImage when caching is on.
     */
    private PortableImage<?> portableImage;

    public void setPortableImage( PortableImage<?> portableImage ) {
        this.portableImage = portableImage;
    }

    private boolean isBinaryImageRecord() {
        return (recordType == 4) || (recordType == 7);
    }

    /**
     * Returns null, with the exception swallowed, when field 6 is missing or not a number.
     */
    private Integer getImageWidth() {
        try {
            return Integer.valueOf( getItemValue( 6, 1, 1 ) );
        } catch ( Exception e ) {
        }
        return null;
    }

    private Integer getImageHeight() {
        try {
            return Integer.valueOf( getItemValue( 7, 1, 1 ) );
        } catch ( Exception e ) {
        }
        return null;
    }

    public PortableImage<?> getPortableImage()
    throws NistParseException {
        return getPortableImage( false );
    }

	public <T> PortableImage<T> getPortableImage( Class<T> clazz )
    throws NistParseException {
        return getPortableImage( false, clazz );
    }

    /**
     * Decodes getImageData using the width, height and type read back from the record's fields.
     * When a cached image exists it is returned as is, whatever thumbnail asks for. With caching
     * off, each call decodes afresh and stores nothing. A null width or height causes an exception
     * that is reported as IMAGE_DECOMPRESSION_FAILURE.
     */
    public PortableImage<?> getPortableImage( boolean thumbnail ) 
    throws NistParseException {
        byte[] data = getImageData();

        if ( (data == null) || (data.length == 0) )
            throw new NistParseException( NistParseErrorCode.MISSING_IMAGE_DATA );

        try {
            if ( portableImage == null ) {
                PortableImage<?> im = PortableImageFactory.create( new ByteArrayInputStream( data ), getImageWidth().intValue(), getImageHeight().intValue(), getImageType(), thumbnail );
                if ( !cachePortableImage )
                    return im;
                portableImage = im;
            }
            return portableImage;
        } catch ( Exception e ) {
            throw new NistParseException( NistParseErrorCode.IMAGE_DECOMPRESSION_FAILURE, e );
        }
    }

    /**
     * Same steps as the untyped overload. clazz only fixes the type parameter: the cast is
     * unchecked, and nothing compares clazz with the decoded image.
     */
    @SuppressWarnings("unchecked")
	public <T> PortableImage<T> getPortableImage( boolean thumbnail, Class<T> clazz )
    throws NistParseException {
        byte[] data = getImageData();

        if ( (data == null) || (data.length == 0) )
            throw new NistParseException( NistParseErrorCode.MISSING_IMAGE_DATA );

        try {
            if ( portableImage == null ) {
                PortableImage<?> im = PortableImageFactory.create( new ByteArrayInputStream( data ), getImageWidth().intValue(), getImageHeight().intValue(), getImageType(), thumbnail );
                if ( !cachePortableImage )
                    return (PortableImage<T>) im;
                portableImage = im;
            }
            return (PortableImage<T>) portableImage;
        } catch ( Exception e ) {
            throw new NistParseException( NistParseErrorCode.IMAGE_DECOMPRESSION_FAILURE, e );
        }
    }

    /**
     * A missing or unparsable value maps to ImageFormat.UNKNOWN instead of an exception.
     */
    public ImageFormat getImageType() {
        try {
            if (isBinaryImageRecord())
                return ImageFormat.lookupByCode(Integer.parseInt(getItemValue(8, 1, 1)));
            
            return ImageFormat.lookupByCga(getItemValue(11, 1, 1));
        } catch ( NumberFormatException e ) {
            return ImageFormat.UNKNOWN;
        } catch ( NistParseException e ) {
            return ImageFormat.UNKNOWN;
        }
    }

    /**
     * -1 means the field number has not been computed yet.
     */
    private int imageDataFieldNumber = -1;
    
    /**
     * On the first call, looks the data field up by mnemonic in the transaction type given by the
     * parent's compliance and TOT; record type 14, for example, tries "T14_DAT" and then
     * "T14_DATA". If no requirement is found, types 4 and 7 use field 9 and all other types use
     * field 999. The result is kept for later calls, so a TOT set afterward does not change it.
     */
    private int getImageDataFieldNumber() {
    	if (imageDataFieldNumber == -1) {	// only calculate once
			NistCompliance nc = this.getParent().getNistCompliance();
			String tot = null;
			try {
				tot = this.getParent().getTot();
			} catch (NistParseException e) {
				// leave tot null
			}
			NistTransactionType transactionType = nc == null || tot == null ? null : nc.getTransactionType(tot);
			if (transactionType != null) {	// an unknown TOT has no transaction type
				NistFieldRequirement fieldReq = transactionType.findFieldRequirementByMnemonic(String.format("T%d_DAT", this.recordType));
				if (fieldReq == null) {
					fieldReq = transactionType.findFieldRequirementByMnemonic(String.format("T%d_DATA", this.recordType));
				}
				if (fieldReq != null) {
					this.imageDataFieldNumber = fieldReq.getFieldNum();
				}
			}
			if (this.imageDataFieldNumber == -1) {	// still not set
				switch (this.recordType) {
				case 4:
				case 7:
					this.imageDataFieldNumber = 9;
					break;
				case 10:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					this.imageDataFieldNumber = 999;
					break;	
				default:
					this.imageDataFieldNumber = 999;
				}
			}

    	}
		return this.imageDataFieldNumber;
	}
    
    /**
     * Returns null, with the exception swallowed, when the data field or its item is missing;
     * getImageLength turns that into 0.
     */
    public byte[] getImageData() {
        byte[] result = null;

        try {
            result = getItemRawValue( this.getImageDataFieldNumber(), 1, 1 );
        } catch ( NistParseException e ) {
        }

        return result;
    }

    public void setImageData( byte[] imageData ) {
        setItem( imageData, this.getImageDataFieldNumber(), 1, 1 );
        // Clearing the cache makes the next getPortableImage decode the new bytes.
        portableImage = null;
    }

    public int getImageLength() {
        byte[] data = getImageData();
        if ( data != null )
            return data.length;
        return 0;
    }

    protected boolean isCachePortableImage() {
        return cachePortableImage;
    }

    protected void setCachePortableImage( boolean cachePortableImage ) {
        this.cachePortableImage = cachePortableImage;
    }

    public boolean isImageRecord() {
        return NistParse.isImageRecord( recordType );
    }

    /**
     * The index lookup and the removal happen under one write lock, and only a positive index
     * leads to removal.
     */
    public void remove() {
        beginWrite();
        try {
            int idx = getRecordIndex();
            if ( idx > 0 )
                parent.removeRecord( recordType, idx );
        } finally {
            endWrite();
        }
    }
}
