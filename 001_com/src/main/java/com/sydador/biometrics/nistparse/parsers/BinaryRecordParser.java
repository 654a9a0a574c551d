package com.sydador.biometrics.nistparse.parsers;

import com.sydador.biometrics.nistparse.NistField;
import com.sydador.biometrics.nistparse.NistParse;
import com.sydador.biometrics.nistparse.NistParseErrorCode;
import com.sydador.biometrics.nistparse.NistParseException;
import com.sydador.biometrics.nistparse.NistRecord;
import com.sydador.biometrics.nistparse.NistSubfield;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * A parser for records that contain no ASCII. <br>
 * <br>
 * Values of 1 byte, 2 bytes, 4 bytes and 8 bytes are read as numbers <br>
 * <br>
 * Note that binary records all begin with a 4 byte int to indicate their length
 * after which come the fields in the order of their sorted specs. No
 * separators of any type are recognized.
 * 
 */
public class BinaryRecordParser implements IRecordParser
{
	/**
	 * Subtypes should override, by default there are no known specs (Which means that
	 * we can't handle the record correctly!)
	 * @param parent
	 * @param recordType
	 * @return the field specs of the record type
	 * @throws NistParseException
	 */
	List<BinaryFieldSpec> getFieldSpecs(NistParse parent, int recordType) throws NistParseException
	{
		return BinaryFieldSpec.EMPTY;
	}
	
	/**
	 * Sizes 1, 2, 4 and 8 are read as signed values in the buffer's byte order. Other sizes are
	 * read as a big-endian two's-complement BigInteger, and size 0 throws NumberFormatException.
	 */
	private static String readValue(ByteBuffer buffer, int itemSize) {
		if (itemSize == 1) {
			return String.valueOf(buffer.get());
		} else if (itemSize == 2) {
			return String.valueOf(buffer.getShort());
		} else if (itemSize == 4) {
			return String.valueOf(buffer.getInt());
		} else if (itemSize == 8) {
			return String.valueOf(buffer.getLong());
		} else {
			byte[] bytes = new byte[itemSize];
			buffer.get(bytes);
			return new BigInteger(bytes).toString();
		}
		
	}
	
	@Override
	public NistRecord parse(NistParse nistParse, int recordType, ByteBuffer buffer) throws NistParseException
	{		
		NistRecord record = new NistRecord(nistParse, recordType);
		int nextFieldNumber = 1;
		long recordLength = 0L;
		int bytesRead = 0;
		int count = -1;
		List<BinaryFieldSpec> specs = getFieldSpecs(nistParse, recordType);
		// The list is sorted in place. Fields are numbered 1, 2, ... by position in the sorted
		// list, not by spec.fieldNumber.
		Collections.sort(specs);
		for (BinaryFieldSpec spec : specs) {
			// bytesRead counts every slot of the spec, including -1 slots that are read but
			// dropped.
			bytesRead += (spec.byteSize * spec.count);
			NistField field = ParserUtil.createSingletonField(record, nextFieldNumber, readValue(buffer, spec.byteSize));
			if (nextFieldNumber == 1) {
				// Field 1 is the record length, checked against capacity rather than remaining
				// bytes.
				recordLength = Long.valueOf(field.getItemValue(1, 1));
				if (recordLength > buffer.capacity()) {
					throw new NistParseException(NistParseErrorCode.INVALID_RECORD_CONTENT, 
							String.format("Error parsing record %d expected length %d but there were only %d bytes", recordType, recordLength, buffer.capacity()));
				}
			}
			if (nextFieldNumber == 2) {
				count = Integer.valueOf(field.getItemValue(1, 1)).intValue();
			}
			for (int i = 1; i < spec.count; i++) {
				String subfieldValue = readValue(buffer, spec.byteSize);
				// Slots after the first that hold -1 are treated as absent; the first slot is
				// always kept.
				if (!"-1".equals(subfieldValue)) {
					ParserUtil.addSingletonSubfield(field, subfieldValue);
				}
			}
			record.addField(field);
			nextFieldNumber++;
		}
		
		// Get the image data for this record
		NistField imageDataField = new NistField(record, nextFieldNumber);
		imageDataField.addSubfield(new NistSubfield(imageDataField));
		record.addField(imageDataField);
		
		long imageDataLength = recordLength - bytesRead;
		if (imageDataLength > 0) {
			byte[] imageBytes = new byte[(int)imageDataLength];

			buffer.get(imageBytes);

			record.setImageData(imageBytes);
		}

		return record;
	}
	
	/**
	 * Get the byte[] representing this data
	 */
	@Override
	public byte[] getRecordBytes(ByteBuffer parseBuffer) {
		int parsePosition = parseBuffer.position();
		
		// The leading 4-byte int counts itself too.
		int recordLength = parseBuffer.getInt();
		// The length is part of the record, so read from the start again
		parseBuffer.position(parsePosition);
		if (recordLength < 0 || recordLength > parseBuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		// Get the complete record as a byte array
		byte[] recordBytes = new byte[recordLength];
		parseBuffer.get(recordBytes);
		return recordBytes;
	}

}
