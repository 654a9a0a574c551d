package jj2000.j2k.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * This class wraps an already existing buffer and turns it into a random access I/O.
 *
 * @see RandomAccessIO
 */
public abstract class BufferedRandomAccessByte implements EndianType, RandomAccessIO {
    private boolean isReadOnly = false;

    protected ByteBuffer buffer;
    protected boolean byteBufferChanged;
    protected int offset;
    protected int maxByte;
    protected boolean isEOFInBuffer;
    protected int byteOrdering;

    /**
     * Creates a BufferedRandomAccessByte from the given byte array.
     *
     * @param data the data that has been backed into byte[]
     * @throws IOException - if an I/O error occurs.
     */
    protected BufferedRandomAccessByte(byte[] data) throws IOException {
        buffer = ByteBuffer.wrap(data);

        // If the source of the input was, e.g., a file then we should try
        // and read the first few bytes now and generate an exception
        // if need be.
        readNewBuffer(0);
    }

    protected BufferedRandomAccessByte(int length) throws IOException {
        // The array is zero-filled, so reads return zeros until it is written.
        byte[] data = new byte[length];
        buffer  = ByteBuffer.wrap(data);
        readNewBuffer(0);
    }

    protected BufferedRandomAccessByte() throws IOException {
        // The no-argument form starts with a zero-filled 512-byte array.
        this(new byte[512]);
    }

    /**
     * Repositions the internal buffer at the specified offset.
     *
     * @param off the offset at which to load the new data.
     * @throws IOException - if an I/O error occurs.
     */
    protected final void readNewBuffer(int off) throws IOException {
        // A pending change is flushed first.
        if (byteBufferChanged) {
            // Flush out any data that have to be written out
            flush();
        }

        offset = off;

        // Must reposition input stream to offset
        buffer.position(offset);

        // maxByte is the whole wrapped array, which holds all the data, so its end is the end of
        // the data and readFully throws EOFException there.
        maxByte = buffer.limit();
        isEOFInBuffer = true;
    }

    /**
     * Flushes this RandomAccessIO and releases its buffer.
     *
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // The buffer is dropped after flushing, so any later call on this object fails on the null
        // buffer.
        flush();
        buffer = null;
    }

    /**
     * Returns the current offset into data
     */
    @Override
    public int getPos() {
        return buffer.position();
    }

    /**
     * Return the total length of the data.
     *
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public int length() throws IOException {
        int limit = buffer.limit();
        // After readNewBuffer, maxByte equals the limit, so the sum fits only while offset is 0.
        // For example, with a 512-byte array, offset 0 gives 512, and offset 10 gives 522.
        if (offset + maxByte <= limit)
            return limit;
        else
            return offset + maxByte;
    }

    /**
     * Seek to the file pointer given by pos.  pos must in the range [0,length()-1].  Next read will take place starting
     * at offset pos.
     *
     * @param off - the absolute position within the file to perform the next read or write.
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public void seek(int off) throws IOException {
        // ByteBuffer.position rejects an off outside [0, limit] with IllegalArgumentException.
        buffer.position(off);
    }

    /**
     * Read the next byte of data, convert it to an unsigned integer between 0 and 255 and return the result. EOF is
     * signaled by the exception EOFException
     *
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public final int read() throws IOException, EOFException {
        // At the limit this is the end of the data. The mask turns a stored -1 into 255.
        if (!buffer.hasRemaining()) {
            throw new EOFException();
        }
        return buffer.get() & 0xFF;
    }

    /**
     * Read the next len bytes of data and store them in array b starting at offset off.  EOF is signaled by the exception
     * EOFException
     *
     * @param b   - array where the data will be placed.
     * @param off - the offset in the buffer where the data will be placed.
     * @param len - the number of bytes to be read.
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public final void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Reads are bounded by maxByte rather than by the buffer limit. Each pass copies at
            // most the bytes left before maxByte. For example, with the position at 500, maxByte
            // at 512 and len at 20, the first pass copies 12 bytes.
            if (buffer.position() < maxByte) {
                int count = maxByte - buffer.position();
                if (count > len) {
                    count = len;
                }

                try {
                    buffer.get(b, off, count);
                } catch (BufferUnderflowException e) {
                    e.printStackTrace();
                }

                off += count;
                len -= count;
            } else {
                // We have reached the end of the buffer
                if (isEOFInBuffer) {
                    throw new EOFException();
                }

                // Need to read in a new buffer
                readNewBuffer(offset);
            }
        }
    }

    /**
     * Write a single byte to the data.
     *
     * @param b the byte to be written.
     * @throws IOException - if an I/O error occurs or the the RandomAccessIO is read only.
     */
    @Override
    public final void write(int b) throws IOException {
        buffer.put((byte) b);
        // Only write(int) marks the buffer as changed. write(byte) and the array write leave the
        // flag untouched, so flush has no effect after them alone.
        byteBufferChanged = true;
    }

    /**
     * Write a single byte to the data.
     *
     * @param b the byte to be written.
     * @throws IOException - if an I/O error occurs or the the RandomAccessIO is read only.
     */
    public final void write(byte b) throws IOException {
        buffer.put(b);
    }

    /**
     * Write the array of bytes (starting at offset) to the data..
     *
     * @param offset - offset from the beginning of b.
     * @param length - the number of elements to write.
     * @throws IOException - if an I/O error occurs or the the RandomAccessIO is read only.
     */
    public final void write(byte[] b, int offset, int length) throws IOException {
        int end = offset + length;
        // Only the upper end is checked here. A negative offset fails when the array is indexed.
        if (end > b.length) {
            throw new ArrayIndexOutOfBoundsException(b.length);
        }
        // Bytes go one at a time through write(byte), so a full buffer stops part way with some
        // bytes already stored.
        for (int i = offset; i < end; i++)
            write(b[i]);
    }

    /**
     * Writes a byte to the data. Does exactly the same as write(int b), it is added to support DataOutput
     *
     * @param v the byte (value) to write.
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public final void writeByte(int v) throws IOException {
        write(v);
    }

    /**
     * Flush out any data that may have to be written out.
     *
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public final void flush() throws IOException {
        if (byteBufferChanged) {
            // The bytes are already in the wrapped array, so nothing is written out and the
            // position stays where the writes left it.
            byteBufferChanged = false;
        }
    }

    /**
     * Read the next byte of data, convert it to an signed integer between -128 and 127 and return the result. EOF is
     * signaled by the exception EOFException
     *
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public final byte readByte() throws EOFException, IOException {
        // This reads a single signed byte at the current position and advances it by one.
        if (!buffer.hasRemaining()) {
            throw new EOFException();
        }
        return buffer.get();
    }

    /**
     * Read the next byte of data, convert it to an unsigned integer between 0 and 255 and return the result. EOF is
     * signaled by the exception EOFException.  This is equivalent to the read() function, it was added in order to
     * support implementing DataInput.
     *
     * @throws IOException - if an I/O error occurs.
     */
    @Override
    public final int readUnsignedByte() throws EOFException, IOException {
        return read();
    }

    /**
     * Gets the current byte ordering as defined in the interface <code>EndianType</code>.  Note that byte order is
     * implicitly encaupulated in the <code>ByteBuffer</code> that holds the data.
     *
     * @return The current byte ordering.
     * @see EndianType
     */
    @Override
    public int getByteOrdering() {
        return byteOrdering;
    }

    @Override
    public int skipBytes(int n) throws EOFException, IOException {
        if (n < 0) {
            throw new IllegalArgumentException("Can not skip negative number of bytes");
        }
        // The result is the count skipped. Moving past the limit throws IllegalArgumentException.
        buffer.position(buffer.position() + n);
        return n;
    }

    @Override
    public String toString() {
        return "BufferedRandomAccessArray: " +
                " (" + (isReadOnly ? "read only" : "read/write") + ")";

    }

}
