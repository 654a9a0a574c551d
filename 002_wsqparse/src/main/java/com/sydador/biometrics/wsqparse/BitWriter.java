package com.sydador.biometrics.wsqparse;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Buffered bit writer class.
 */
final class BitWriter {

    /**
     * MASKS[n] has the low n bits set, for n from 0 to 8; for example MASKS[3] is 7 (0000 0111).
     */
    private final static int[] MASKS = {
        //0000 0000
            0,
            //0000 0001
            1,
            //0000 0011
            3,
            //0000 0111
            7,
            //0000 1111
            15,
            //0001 1111
            31,
            //0011 1111
            63,
            //0111 1111
            127,
            //1111 1111
            255,
    };

    private final DataOutput output;
    private int buffer;
    /**
     * Counts the free bits left in the current byte, so 8 means the buffer holds nothing yet.
     */
    private int bitCount = 8;

    BitWriter(DataOutput output) {
        if (output == null) {
            throw new IllegalArgumentException("The DataOutput object cannot be null");
        }
        this.output = output;
    }

    /**
     * Reset internal buffer and write partial bits to stream
     *
     * @throws IOException exception
     */
    final void flush() throws IOException {
        // A byte is emitted only if some bits are pending. For example, with 3 free bits the
        // buffer shifts left 3 and ORs in 7, so the byte ends in 111.
        if (bitCount < 8) {
            //  Fill the buffer with any remaining
            //  bits padded with 1's.
            buffer <<= bitCount;
            buffer |= MASKS[bitCount];
            emitByte();
        }
    }

    /**
     * Writes <i>length</i> bits to stream.
     *
     * @param data   the value to write
     * @param length the number of bits to write
     * @throws IOException exception
     */
    final void writeBits(int data, int length)
            throws IOException {

        if (length > 0) {
            // Writes at most as many bits as fit in the current byte; any rest goes out through
            // the recursive call.
            int bitsWritten = Math.min(length, bitCount);
            // Make room in buffer to accommodate the new bits.
            buffer <<= bitsWritten;
            // Takes the top bitsWritten bits of the low length bits of data; bits above length are
            // masked off. For example, data 101101 with length 6 and 4 free bits stores 1011, and
            // the recursion then writes 01.
            buffer |= ((data >>> (length - bitsWritten)) & MASKS[bitsWritten]);

            if (bitCount == bitsWritten) {
                // Current byte completed.
                emitByte();
                // Write remaining bits.
                writeBits(data, length - bitsWritten);
            } else {
                bitCount -= bitsWritten;
            }
        }
    }

    final void emitByte() throws IOException {
        output.write(buffer);
        // Every 0xFF written here is followed by a 0 byte, so coded data never holds a bare 0xFF
        // pair start.
        if (buffer == 0xFF) {
            //  Pad zero after byte 0xFF
            output.write(0);
        }
        buffer = 0;
        bitCount = 8;
    }
}
