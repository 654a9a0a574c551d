package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistField;
import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseErrorCode;
import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;
import com.sydador.biometrics.nistparse.NistSubfield;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A parser for generic ASCII records, i.e. those whose length field has not
 * been set to 999 or an image record that has set its length field correctly
 */
public class AsciiRecordParser implements IRecordParser
{
	public final static char RECORD_SEP = 28; // The ASCII file separator
												// (0x1C). Ends a record.
	public final static char FIELD_SEP = 29; // The ASCII group separator (0x1D)
												// Separates data fields.
	public final static char SUBFIELD_SEP = 30; // The ASCII record separator
												// (0x1E). Separates subfield
												// data items.
	public final static char ITEM_SEP = 31; // The ASCII unit separator (0x1F)
											// Separates items.
	public final static char TYPE_SEP = '.';
	public final static char TYPE_FIELD_SEP = ':';
	
	
	/**
	 * Record types whose field 999 holds raw binary image data rather than separated ASCII items.
	 */
	private final static int[] IMAGE_RECORD_TYPES =
	{	10, 13, 14, 15, 16, 17, 19, 20, 21, 99};
	
	public AsciiRecordParser()
	{}
	
	/**
	 * Reads one tagged record from the buffer position. Once field 1 is stored, its LEN item
	 * (1.1.1) bounds the record; field 999 of an image type is copied as raw bytes up to the
	 * record separator.
	 */
	@Override
	public NistRecord parse(NistParse nistParse, int recordType, ByteBuffer buffer) throws NistParseException
	{
		final int OUTSIDE_FIELD_NUM = 1;
		final int OUTSIDE_SUB_FLD = 2;
		final int OUTSIDE_ITEM = 3;
		final int RAW_BINARY_OBJECT = 4;
		final int DONE = 5;
		
		// This could be an image record. Store it's parse position
		int parsePosition = buffer.position();
		
		boolean isImageRecord = false;
		for (int i = 0; i < IMAGE_RECORD_TYPES.length; i++)
		{
			if (IMAGE_RECORD_TYPES[i] == recordType)
			{
				isImageRecord = true;
				break;
			}
		}
		
		NistRecord record = new NistRecord(nistParse, recordType);
		
		// PROCESSING LOGIC STARTS HERE
		int docState = OUTSIDE_FIELD_NUM;
		int fieldNum = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		NistField nistField = null;
		NistSubfield subfield = null;
		int remainingBytes = -1;
		// This bit of parsing logic ends up being a combo of a state machine
		// and a type of sub-parser, which is important to note because it means
		// that different parts of this method are regular logic while others
		// are more reminiscent of a state machine, i.e. they will be called
		// multiple times and use certain things as a cue for changing states.
		SubfieldAppender subfieldAppender = new SubfieldAppender();
		while (docState != DONE)
		{
			// Check to see if we've reached the record length from the LEN
			// field, if so, we're done
			if (remainingBytes == -1)
			{
				// remainingBytes is set only once, on the first pass after field 1 is stored; if
				// the bytes already consumed reach LEN, the record is cut short and returned as
				// parsed so far.
				try
				{
					String lengthItem = record.getItemValue(1, 1, 1);
					if (lengthItem != null)
					{
						remainingBytes = Integer.parseInt(lengthItem);

						if (buffer.position() - parsePosition >= remainingBytes)
						{
							System.out.printf(
									"Invalid record length or invalid record separator in type %d record at file position %d%n",
									recordType, buffer.position() - 1);
                            docState = DONE;
                            subfieldAppender.appendItem(subfield, new String(baos
                                    .toByteArray(), ParserUtil.UTF8_CHARSET));
                            baos.reset();
							return record;
						}
					}
				} catch (NistParseException npe)
				{
					// Item w/LEN not set yet
				}
			}

			// The byte is read for every state; RAW_BINARY_OBJECT steps back
			// over it before copying the binary data
			byte byteToAppend = buffer.get();
			// Masking maps bytes 0x80 to 0xFF to chars 128 to 255 instead of negative values.
			char nextChar = (char) (byteToAppend & 0xFF);

			switch (docState)
			{
			case OUTSIDE_FIELD_NUM:
				if (nextChar == TYPE_SEP)
				{
					// Record-type digits before '.' are discarded; recordType comes from the
					// caller.
					baos.reset();
					docState = OUTSIDE_SUB_FLD;
				}
				else
				{
					baos.write(byteToAppend);
				}
				break;

			case OUTSIDE_SUB_FLD:
				if (nextChar == TYPE_FIELD_SEP)
				{
					// The field number digits lie between '.' and ':'; non-digits throw
					// NumberFormatException, not NistParseException.
					fieldNum = Integer.parseInt(baos.toString());
					nistField = new NistField(record, fieldNum);
					record.addField(nistField);
					subfield = new NistSubfield(nistField);
					nistField.addSubfield(subfield);
					baos.reset();

					// If we're currently processing an image record and this is
					// field 999 then start processing the binary object within
					// field 999
					if (nistField.getNumber() == 999 && isImageRecord)
					{
						docState = RAW_BINARY_OBJECT;
					} else
					{
						docState = OUTSIDE_ITEM;
					}
				} else
				{
					baos.write(byteToAppend);
				}
				break;

			// Every separator closes the current item; a new subfield also restarts item numbering
			// through SubfieldAppender.
			case OUTSIDE_ITEM:
				switch (nextChar)
				{
				case FIELD_SEP:
					docState = OUTSIDE_FIELD_NUM;
                    subfieldAppender.appendItem(subfield, new String(baos.toByteArray(), ParserUtil.UTF8_CHARSET));
                    baos.reset();
					break;

				case SUBFIELD_SEP:
                    subfieldAppender.appendItem(subfield, new String(baos.toByteArray(), ParserUtil.UTF8_CHARSET));
                    subfield = new NistSubfield(nistField);
					nistField.addSubfield(subfield);
					baos.reset();
					break;

				case ITEM_SEP:
                    subfieldAppender.appendItem(subfield, new String(baos.toByteArray(), ParserUtil.UTF8_CHARSET));
                    baos.reset();
					break;

				case RECORD_SEP:
					docState = DONE;
                    subfieldAppender.appendItem(subfield, new String(baos.toByteArray(), ParserUtil.UTF8_CHARSET));
                    baos.reset();
					
					break;

				default:
					baos.write(byteToAppend);
					break;
				}
				break;

			case RAW_BINARY_OBJECT:
				// Whatever is left between the current file position and the
				// record length is the number of bytes (raw binary data) that
				// we need to copy out.
				int remainingBinaryBytes = remainingBytes - (buffer.position() - parsePosition);
				// A negative value also covers an unknown LEN (remainingBytes still -1). The +1
				// allows for the byte stepped back over.
				if (remainingBinaryBytes < 0 || remainingBinaryBytes > buffer.remaining() + 1)
				{
					throw new NistParseException(NistParseErrorCode.INVALID_RECORD_LEN);
				}
				byte[] byteBuffer = new byte[remainingBinaryBytes];

				// Move the cursor back 1 since we already read one byte already
				buffer.position(buffer.position() - 1);
				buffer.get(byteBuffer);

				// Each image record will have RECORD_SEP at the end. If we find this:
				//  1) Set docState to DONE
				//  2) Add the bytes as is to subfield
				//  3) Skip continuing to read bytes from the stream
				if ((char) (buffer.get() & 0xFF) == RECORD_SEP) 
				{
					docState = DONE;
					subfield.addItem(byteBuffer);
				}
				else
				{
					throw new NistParseException(NistParseErrorCode.INVALID_RECORD_LEN);
				}
				break;
			}
		}
		return record;
	}
    
    /**
     * A local helper class to see that subfield items are properly added
     */
    private class SubfieldAppender {
        /**
         * Item positions are per subfield: empty items are not inserted but still advance the
         * index, so "a<US><US>c" stores a at 1 and c at 3.
         */
        NistSubfield subfield;
        int itemIndex = 1;
        private void appendItem(NistSubfield subfield, String item)
        {
            if (subfield != this.subfield)
            {
                itemIndex = 1;
                this.subfield = subfield;
            }
            if (item != null && !item.isEmpty()) this.subfield.insertItem(item, itemIndex);
            itemIndex++;
        }
    }
	
	/**
	 * Get the byte[] representing this data
	 */
	@Override
	public byte[] getRecordBytes(ByteBuffer parseBuffer) throws NistParseException
	{
		// bufferFallback counts the length's characters, so a length not ended by a field
		// separator within FALLBACK_LENGTH characters is refused
		final int FALLBACK_LENGTH = 15;
		final int LOOKING_FOR_TYPE = 1;
		final int LOOKING_FOR_FIELD = 2;
		final int LOOKING_FOR_LEN = 3;

		// Peeks at the leading "type.field:LEN" header, restores the position, then returns LEN
		// bytes from the record start, because LEN counts the whole record.
		int recordLength = -1;
		int curByte;
		int parsePosition = parseBuffer.position();
		int state = LOOKING_FOR_TYPE;
		int bufferFallback = 0; // Fallback buffer size

		StringBuilder lenStrBuilder = new StringBuilder();

		while (bufferFallback < FALLBACK_LENGTH && recordLength == -1)
		{
			// Read a single byte
			curByte = parseBuffer.get() & 0xFF;
			char curChar = (char) curByte;
			switch (state)
			{
			case LOOKING_FOR_TYPE:
				if (curChar == TYPE_SEP)
				{
					state = LOOKING_FOR_FIELD;
				}
				break;

			case LOOKING_FOR_FIELD:
				if (curChar == TYPE_FIELD_SEP)
				{
					state = LOOKING_FOR_LEN;
				}
				break;

			case LOOKING_FOR_LEN:
				// The length value ends at the field separator
				if (curChar != FIELD_SEP)
				{
					lenStrBuilder.append(curChar);
					bufferFallback++;
				} else
				{
					// Non-digit LEN text throws NumberFormatException.
					recordLength = Integer.parseInt(lenStrBuilder.toString());
				}
				break;
			}
		}

		// Reset parse to original position
		parseBuffer.position(parsePosition);

		if (recordLength == -1)
		{
			// No field separator ended the LEN within FALLBACK_LENGTH characters.
			throw new NistParseException(NistParseErrorCode.INVALID_RECORD_TYPE);
		}

		if (recordLength < 0 || recordLength > parseBuffer.remaining())
		{
			throw new NistParseException(NistParseErrorCode.INVALID_RECORD_LEN);
		}

		// Get the complete record as a byte array
		byte[] recordBytes = new byte[recordLength];
		parseBuffer.get(recordBytes);
		return recordBytes;
	}
}
