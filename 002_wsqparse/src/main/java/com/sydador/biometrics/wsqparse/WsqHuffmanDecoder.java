package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains useful Huffman decoding methods
 */
class WsqHuffmanDecoder {


    /**
     * A Huffman bit reader which tracks markers
     */
    final static class BitReader {
        private final DataInput input;
        /**
         * Bits enter at the low end. Only the low bitCount bits are unread, and older bits shift
         * out the top.
         */
        private int bitBuffer = 0;
        private int bitCount = 0;
        private WsqMarker marker = null;

        BitReader(DataInput input) {
            this.input = input;
        }

        /**
         * Read a byte from the input and store it in the bitBuffer
         */
        private final void fillBuffer() throws IOException, WsqException {
            // The marker's bytes are already consumed, so reading on would start after it.
            if (marker != null) {
                throw new IOException("Once a marker is found you may not read again until the marker is reset.");
            }

            int i = input.readUnsignedByte();
            // 0xFF followed by 0x00 is a stuffed 0xFF data byte, and the 0x00 is dropped.
            if (i == 0xff) {
                // This should be a 0xFF byte stuffer
                int j = input.readUnsignedByte();
                if (j != 0x00)
                    throw new WsqException(WsqExceptionCode.UNESCAPED_0XFF, "Unescaped 0xFF value found where not expected.");
            }

            bitCount += 8;
            bitBuffer <<= 8;
            bitBuffer |= i;
        }

        final void clearBits() {
            bitCount = 0;
        }

        /**
         * Skip the next 'skip' bits
         */
        final void skipBits(int skip) {
            bitCount -= skip;
        }

        final int peekBits() {
            return bitBuffer & ((1 << bitCount) - 1);
        }

        final int getBitCount() {
            return bitCount;
        }

        final WsqMarker getMarker() {
            return marker;
        }

        /**
         * True when every remaining bit is 1, which decodeSymbols treats as padding; also true
         * when empty.
         */
        final boolean isPeekAllOnes() {
            return peekBits() == ((1 << bitCount) - 1);
        }

        final boolean isEmpty() {
            return bitCount == 0;
        }

        /**
         * Peek at the next 16 bits and return -1 if a marker is reached first.
         * @return The next 16 bits of the input or -1 if a marker is found before 16 bits are available.
         * @throws IOException
         * @throws WsqException
         */
        final int peek16() throws IOException, WsqException {
            // At most 15 buffered bits plus 8 new ones, so the buffer fits in an int. Once a
            // marker is seen, no bytes are read until clearMarker.
            while (bitCount < 16) {
                if (marker != null)
                    return -1;

                int i = input.readUnsignedByte();
                if (i == 0xff) {
                    // This should be a 0xFF byte stuffer
                    int j = input.readUnsignedByte();

                    // Any byte but 0x00 after 0xFF is a marker. An unknown one throws from
                    // fromCode.
                    if (j != 0x00) {
                        marker = WsqMarker.fromCode((0xff00 | j));
                        return -1;
                    }
                }

                bitCount += 8;
                bitBuffer <<= 8;
                bitBuffer |= i;
            }

            // Returns the oldest 16 unread bits without consuming them.
            return (bitBuffer >> (bitCount - 16)) & 0xffff;
        }

        final int readUnsignedShort16() throws IOException, WsqException {
            // Uses fillBuffer, so a marker inside the value throws instead of ending the data.
            while (bitCount < 16) {
                fillBuffer();
            }

            bitCount -= 16;

            return ((bitBuffer >> bitCount) & 0xffff);
        }

        final int readByte8() throws IOException, WsqException{
            while (bitCount < 8) {
                fillBuffer();
            }

            bitCount -= 8;

            return ((bitBuffer >> bitCount) & 0xff);
        }

        final void clearMarker() {
            marker = null;
        }

        final void setMarker(WsqMarker m) {
            marker = m;
        }
    }

    /**
     * Places decoded coefficients in order. Positions skipped by zero runs keep the 0 of the new
     * array.
     */
    final static class CoefficientWriter {
        final BitReader reader;
        final int[] coefficients;
        int index = 0;

        CoefficientWriter(BitReader reader, int size) {
            this.reader = reader;
            coefficients = new int[size];
        }

        final int[] getCoefficients() {
            return coefficients;
        }

        private void putCoefficient(int value) throws WsqException {
            // Zero runs move index without a check, so an overrun is caught on the next write.
            if (index < 0 || index >= coefficients.length) {
                throw new WsqException(WsqExceptionCode.INVALID_HUFFMAN_SYMBOL, "Coefficient index " + index + " is outside the image of " + coefficients.length + " coefficients.");
            }
            coefficients[index++] = value;
        }

        final void decodeSymbol(int symbol) throws IOException, WsqException {
            // Symbols 107 to 254 stand for symbol - 180, a value from -73 to 74. Symbols 1 to 100
            // are zero runs of that length, and 0 and 255 throw. Symbols 101 to 106 read their
            // operand after the code bits.
            if (symbol > 106 && symbol < 255) {
                putCoefficient(symbol - 180);
            } else if (symbol > 0 && symbol < 101) {
                index += symbol;
            } else if (symbol == 101) { // read a 8 bit coefficient
                putCoefficient(reader.readByte8());
            } else if (symbol == 102) { // read -1 * 8 bit coefficient
                putCoefficient(-reader.readByte8());
            } else if (symbol == 103) { // read a 16 bit coefficient
                putCoefficient(reader.readUnsignedShort16());
            } else if (symbol == 104) { // read -1 * 16 bit coefficient
                putCoefficient(-reader.readUnsignedShort16());
            } else if (symbol == 105) { // read an 8 bit 0 run length
                index += reader.readByte8();
            } else if (symbol == 106) { // read a 16 bit 0 run length
                index += reader.readUnsignedShort16();
            } else {
                throw new WsqException(WsqExceptionCode.INVALID_HUFFMAN_SYMBOL, "Unexpected input symbol: " + symbol + ".");
            }
        }
    }

    private static final void decodeSymbols(HuffmanLookupTable table, BitReader reader, CoefficientWriter writer) throws IOException, WsqException {
        short[] root = table.getLookupTable();

        // The marker that started this block must be cleared, or peek16 would return -1 at once.
        // The marker that ends the data stays set for decodeHuffmanBlock.
        reader.clearMarker();

        // the code bits are skipped before the symbol is decoded, as the symbol may read further bits
        for (int tableEntry; (tableEntry = reader.peek16()) != -1; ) {
            tableEntry = root[tableEntry];
            int bitsRead = (tableEntry & 0x1F00) >> 8;
            int value = (tableEntry & 0xFF);
            reader.skipBits(bitsRead);
            writer.decodeSymbol(value);
        }

        // clean up that last part where we do not have 16 bits
        while (!reader.isEmpty() && !reader.isPeekAllOnes()) {
            int tableEntry = root[reader.peekBits() << (16 - reader.getBitCount())];
            int bitsRead = (tableEntry & 0x1F00) >> 8;
            int code = tableEntry & 0xFF;
            reader.skipBits(bitsRead);
            writer.decodeSymbol(code);
        }

        // Leftover padding bits are dropped so the next block starts on fresh bytes.
        reader.clearBits();
    }


    static int[] decodeHuffmanBlock(DataInput input, Token token) throws IOException, WsqException {

        // One coefficient per pixel; symbols that write past width*height throw.
        int ncoeffs = token.header.getWidth() * token.header.getHeight();

        BitReader bitReader = new BitReader(input);
        CoefficientWriter writer = new CoefficientWriter(bitReader, ncoeffs);

        // The first marker must be in blockSet. Table segments and comments before each SOB are
        // read into token, so tables can be defined between blocks.
        bitReader.setMarker(WsqMarker.readExpected(input, WsqMarker.blockSet));
        Map<Integer, HuffmanLookupTable> preparedTables = new HashMap<Integer, HuffmanLookupTable>();
        int tableId = 0;
        // After decodeSymbols the reader holds the marker that ended the data, so each pass begins
        // by handling it.
        while (bitReader.getMarker() != WsqMarker.EOI_WSQ) {

            // Collect and depending upon the marker type, act on the data
            if (bitReader.getMarker() != null) {
                // Read any segments and then grab the next marker
                while (bitReader.getMarker() != WsqMarker.SOB_WSQ && bitReader.getMarker() != WsqMarker.EOI_WSQ) {
                    WsqDecoderJava.readSegment(input, token, bitReader.getMarker());
                    bitReader.setMarker(WsqMarker.readExpected(input, WsqMarker.blockSet));
                }

                if (bitReader.getMarker() == WsqMarker.EOI_WSQ) {
                    break;
                }

                // Start new block, so read a block header
                BlockHeader header = BlockHeader.readFrom(input);

                // Set the table id to be the one from the header
                tableId = header.type;
            }

            // Lookup tables are built once per id, on first use.
            HuffmanLookupTable huffmanLookupTable = preparedTables.get(tableId);
            if (huffmanLookupTable == null) {
                HuffmanTable huffmanTable = token.huffmanTables.get(tableId);
                if (huffmanTable == null) {
                    throw new WsqException(WsqExceptionCode.MISSING_HUFFMAN_TABLE, "Huffman table " + tableId + " is undefined. Huffman tables must appear within the file before they are referenced.");
                }

                huffmanLookupTable = new HuffmanLookupTable(huffmanTable);
                preparedTables.put(tableId, huffmanLookupTable);
            }

            decodeSymbols(huffmanLookupTable, bitReader, writer);
        }

        return writer.getCoefficients();
    }
}
