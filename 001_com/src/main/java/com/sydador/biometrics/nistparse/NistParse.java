package com.sydador.biometrics.nistparse;

import com.sydador.biometrics.nistparse.compliance.NistCompliance;
import com.sydador.biometrics.nistparse.compliance.NistFieldRequirement;
import com.sydador.biometrics.nistparse.compliance.NistItemRequirement;
import com.sydador.biometrics.nistparse.compliance.NistTransactionType;
import com.sydador.biometrics.nistparse.parsers.AsciiImageRecordWriter;
import com.sydador.biometrics.nistparse.parsers.AsciiRecordParser;
import com.sydador.biometrics.nistparse.parsers.AsciiRecordWriter;
import com.sydador.biometrics.nistparse.parsers.CustomBinaryRecordParser;
import com.sydador.biometrics.nistparse.parsers.CustomBinaryRecordWriter;
import com.sydador.biometrics.nistparse.parsers.IRecordParser;
import com.sydador.biometrics.nistparse.parsers.IRecordWriter;
import com.sydador.biometrics.nistparse.parsers.SignatureBinaryRecordParser;
import com.sydador.biometrics.nistparse.parsers.SignatureBinaryRecordWriter;
import com.sydador.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An ANSI/NIST-ITL transaction: its records in file order, the Type-1 record first. Every level
 * below (record, field, subfield, item) takes this transaction's one re-entrant read/write lock.
 */
public class NistParse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One lock guards the whole tree. A thread that holds the write lock may also take the read
	 * lock, which write and removeRecord rely on when they call getRecord.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final List<NistRecord> records = new ArrayList<NistRecord>();
	/**
	 * Never null. setNistCompliance swaps null for an empty profile, which knows no TOT.
	 */
	private NistCompliance nistCompliance = new NistCompliance();

	/**
	 * Reads a transaction from its bytes.
	 *
	 * @throws NistParseException if the data is not a valid transaction.
	 */
	public NistParse(byte[] data) throws NistParseException {
		if (data == null) {
			throw new NistParseException(NistParseErrorCode.NULL_INPUT);
		}
		read(ByteBuffer.wrap(data));
	}

	/**
	 * Reads a transaction from the stream, to its end. The stream is not closed.
	 */
	public NistParse(InputStream in) throws NistParseException {
		this(readAll(in));
	}

	/**
	 * Reads a transaction from a file.
	 */
	public NistParse(File file) throws NistParseException {
		this(readAll(file));
	}

	private static byte[] readAll(InputStream in) throws NistParseException {
		if (in == null) {
			throw new NistParseException(NistParseErrorCode.NULL_INPUT);
		}
		try {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new NistParseException(NistParseErrorCode.INPUT_ERROR, e);
		}
	}

	private static byte[] readAll(File file) throws NistParseException {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (IOException e) {
			throw new NistParseException(NistParseErrorCode.INPUT_ERROR, e);
		}
	}

	/**
	 * Type-1 comes first; its CNT field (1.003) lists the type of every following record, in
	 * order, which is the only way to know the type of a binary record.
	 */
	private void read(ByteBuffer buffer) throws NistParseException {
		try {
			AsciiRecordParser asciiParser = new AsciiRecordParser();
			// Type-1 is always tagged text and always first. Its CNT has to be parsed before any
			// other record's type is known.
			records.add(asciiParser.parse(this, 1, ByteBuffer.wrap(asciiParser.getRecordBytes(buffer))));
			NistField cnt = getRecord(1, 1).getField(3);
			// Starts at 2 because CNT subfield 1 stands for the Type-1 record itself. For CNT 1/2,
			// 2/1, 4/1 (type/IDC per subfield), the loop reads a Type-2 record, then a Type-4
			// record.
			for (int i = 2; i <= cnt.getNumSubfields(); i++) {
				int recordType = NistRecordType.lookupByRecordType(cnt.getItemValue(i, 1).trim()).getTypeInt();
				IRecordParser parser = parserFor(recordType);
				// The same buffer serves every record in turn, so CNT must list the types in file
				// order.
				records.add(parser.parse(this, recordType, ByteBuffer.wrap(parser.getRecordBytes(buffer))));
			}
		} catch (BufferUnderflowException e) {
			throw new NistParseException(NistParseErrorCode.INVALID_RECORD_LEN, e);
		} catch (RuntimeException e) {
			throw new NistParseException(NistParseErrorCode.CORRUPT_SUBMISSION, e);
		}
	}

	/**
	 * Types 3 to 7 use the fixed-field binary layout, 8 uses the signature binary layout, and all
	 * others are tagged text. writerFor must make the same split, or a written file will not read
	 * back.
	 */
	private static IRecordParser parserFor(int recordType) {
		if (recordType >= 3 && recordType <= 7) {
			return new CustomBinaryRecordParser();
		}
		return recordType == 8 ? new SignatureBinaryRecordParser() : new AsciiRecordParser();
	}

	private static IRecordWriter writerFor(int recordType) {
		if (recordType >= 3 && recordType <= 7) {
			return new CustomBinaryRecordWriter();
		}
		if (recordType == 8) {
			return new SignatureBinaryRecordWriter();
		}
		// Tagged image types get their own writer; the rest are plain tagged text.
		return isImageRecord(recordType) ? new AsciiImageRecordWriter() : new AsciiRecordWriter();
	}

	/**
	 * Writes the transaction, with the Type-1 CNT (1.003) and each record's LEN recomputed.
	 */
	public void write(OutputStream out) throws NistParseException {
		// This takes the write lock, not the read lock, because CNT in the Type-1 record is
		// replaced below.
		acquireWriteLock();
		try {
			NistRecord type1 = getRecord(1, 1);
			// CNT is rebuilt from the list as it stands now, so removed or added records are
			// counted. Records 1, 2 and 14 with IDC 1 give 1/2, 2/1, 14/1.
			NistField cnt = new NistField(type1, 3);
			addCntSubfield(cnt, "1", String.valueOf(records.size() - 1));
			// Skips index 0, which holds the Type-1 record as read.
			for (NistRecord record : records.subList(1, records.size())) {
				// Item 2 of each entry is that record's IDC, field 2.
				addCntSubfield(cnt, String.valueOf(record.getRecordType()), record.getItemValue(2, 1, 1));
			}
			// Set before the loop, since Type-1 is written first and its LEN must count the new
			// CNT.
			type1.setField(cnt);
			for (NistRecord record : records) {
				out.write(writerFor(record.getRecordType()).write(record));
			}
			out.flush();
		} catch (IOException e) {
			throw new NistParseException(NistParseErrorCode.OUTPUT_ERROR, e);
		} finally {
			releaseWriteLock();
		}
	}

	private static void addCntSubfield(NistField cnt, String first, String second) {
		NistSubfield subfield = new NistSubfield(cnt);
		subfield.addItem(first);
		subfield.addItem(second);
		cnt.addSubfield(subfield);
	}

	/**
	 * @return the transaction as written by {@link #write(OutputStream)}.
	 */
	public byte[] toByteArray() throws NistParseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return out.toByteArray();
	}

	/**
	 * @param recordType the record type, 1 to 99.
	 * @param index 1-based among the records of that type.
	 * @throws NistParseException if there is no such record.
	 */
	public NistRecord getRecord(int recordType, int index) throws NistParseException {
		acquireReadLock();
		try {
			int seen = 0;
			for (NistRecord record : records) {
				// ++seen runs only for records of the requested type, so index counts within that
				// type. For records of types 2, 4, 2, getRecord(2, 2) returns the third record.
				if (record.getRecordType() == recordType && ++seen == index) {
					return record;
				}
			}
			throw new NistParseException(NistParseErrorCode.INVALID_RECORD_INDEX,
					"no record " + recordType + "[" + index + "]");
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * @return the record's 1-based index among the records of its type, or -1 when it is not in
	 *         this transaction.
	 */
	public int getRecordIndex(NistRecord record) {
		acquireReadLock();
		try {
			int index = 0;
			for (NistRecord r : records) {
				if (r.getRecordType() == record.getRecordType()) {
					index++;
					// Compares identity, not equals, so only this very object counts.
					if (r == record) {
						return index;
					}
				}
			}
			return -1;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Removes the record; nothing happens when there is no such record.
	 */
	public void removeRecord(int recordType, int index) {
		acquireWriteLock();
		try {
			// getRecord's read lock is taken while the write lock is held. A missing record lands
			// in the catch.
			records.remove(getRecord(recordType, index));
		} catch (NistParseException e) {
			// no such record
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * @return the type of transaction, 1.004.
	 * @throws NistParseException if the Type-1 record has no TOT.
	 */
	public String getTot() throws NistParseException {
		return getRecord(1, 1).getItemValue(4, 1, 1);
	}

	public NistCompliance getNistCompliance() {
		return nistCompliance;
	}

	/**
	 * Sets the compliance profile whose requirements the lookups answer from.
	 */
	public void setNistCompliance(NistCompliance nistCompliance) {
		// Null gives an empty profile, so the lookups answer null instead of failing.
		this.nistCompliance = nistCompliance == null ? new NistCompliance() : nistCompliance;
	}

	/**
	 * @return the requirement for the field under this transaction's TOT, or null when nothing is
	 *         known.
	 */
	public NistFieldRequirement getFieldRequirement(int recordType, int fieldNum) throws NistParseException {
		NistTransactionType transactionType = getTransactionType();
		return transactionType == null ? null : transactionType.getFieldRequirement(recordType, fieldNum);
	}

	/**
	 * @return the requirement for the item under this transaction's TOT, or null when nothing is
	 *         known.
	 */
	public NistItemRequirement getItemRequirement(int recordType, int fieldNum, int itemNum) throws NistParseException {
		NistTransactionType transactionType = getTransactionType();
		return transactionType == null ? null : transactionType.getItemRequirement(recordType, fieldNum, itemNum);
	}

	private NistTransactionType getTransactionType() {
		try {
			// A TOT that the profile does not know also gives null.
			return nistCompliance.getTransactionType(getTot());
		} catch (NistParseException e) {
			return null; // no TOT
		}
	}

	/**
	 * @return true for the tagged image record types (10, 13 to 17).
	 */
	public static boolean isImageRecord(int recordType) {
		// The range check keeps the values() index, which is type minus 1, within 0 to 98. Types
		// outside 1 to 99 are never image records.
		return recordType >= 1 && recordType <= 99 && NistRecordType.values()[recordType - 1].isImageType();
	}

	/**
	 * Package-private so that records, fields, subfields and items lock through their transaction.
	 * Every acquire here is paired with a release in a finally.
	 */
	void acquireReadLock() {
		lock.readLock().lock();
	}

	void releaseReadLock() {
		lock.readLock().unlock();
	}

	void acquireWriteLock() {
		lock.writeLock().lock();
	}

	void releaseWriteLock() {
		lock.writeLock().unlock();
	}
}
