package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class HuffmanTable {

    int tableId;

    // size = 16
    int[] codeLengthCounts = null;

    // Symbol values, ordered by code length
    // size - variable up to + 256
    int[] symbols = null;

    void write(DataOutput output) throws IOException {
        // write the marker
        output.writeShort(WsqMarker.DHT_WSQ.code);

        // Essentially just iterate over codeLengthCounts adding them to derive the length
        int len = 19; // 2 bytes from the length plus 1 for the index and 16 for the bit counts
        for (int i = 0; i < 16; i++) {
            // For example, 10 symbols give a length of 29.
            len += codeLengthCounts[i];
        }

        output.writeShort(len & 0xFFFF);
        output.writeByte(tableId & 0xFF);
        // Every entry of codeLengthCounts is written, so it must hold 16 entries to match the
        // length above.
        for (int i = 0; i < codeLengthCounts.length; i++) {
            output.writeByte(codeLengthCounts[i] & 0xFF);
        }

        for (int i = 0; i < symbols.length; i++) {
            output.writeByte(symbols[i] & 0xFF);
        }
    }

    /**
     * Parse a Huffman Table
     */
    static void readTables(DataInput input, Token token) throws IOException, WsqException {

        // Just load it into token for now
        int length = input.readUnsignedShort();

        // estimate the bytes remaining or 16 which tells it to start looking
        int nbytes = Math.max(length, 0x10) - 2;


        if (nbytes <= 0) {
            throw new WsqException(WsqExceptionCode.UNEXPECTED_EOF_READING_HT, "ERROR : getCHuffmanTable : no huffman table bytes remaining, but a table was expected");
        }

        // Each pass reads one table of 1 + 16 + symbolCount bytes. A declared length below 16 is
        // treated as 16, so nbytes starts at 14 or more.
        for (int i = nbytes; i > 0; ) {

            HuffmanTable table = new HuffmanTable();
            table.codeLengthCounts = new int[0x10];

            table.tableId = input.readUnsignedByte();
            i--;

            int symbolCount = 0;
            for (int j = 0; j < table.codeLengthCounts.length; j++) {
                symbolCount += (table.codeLengthCounts[j] = input.readUnsignedByte());
            }

            i -= table.codeLengthCounts.length;

            // This check comes after the 16 counts are read and before the symbols are, so a count
            // sum over 256 is rejected before reading them.
            if (symbolCount > 256) {
                throw new WsqException(WsqExceptionCode.TOO_MANY_LEAVES_IN_HUFFMAN_TREE, "Too many leaves in Huffman tree");
            }

            table.symbols = new int[symbolCount];
            for (int j = 0; j < table.symbols.length; j++) {
                table.symbols[j] = input.readUnsignedByte();
            }

            i -= table.symbols.length;

            // A table id may be defined only once per token.
            if (token.huffmanTables.containsKey(table.tableId)) {
                throw new WsqException(WsqExceptionCode.DUPLICATE_HUFFMAN_TABLE, "ERROR : readHuffmanTables : huffman table already defined.");
            }
            token.huffmanTables.put(table.tableId, table);
        }
    }

    /**
     * Expands the 16 per-length counts into one code length per symbol. It fills from the end, so
     * the lengths ascend: counts {0,2,1,0,...} give [2,2,3]. The counts must sum to
     * symbols.length.
     */
    int[] buildCodeSizes() {
        int[] codeSizes = new int[symbols.length];

        int u = codeSizes.length;
        for (int l = 15; l >= 0; l--) {
            for (int k = codeLengthCounts[l]; k > 0; k--) {
                codeSizes[--u] = l + 1;
            }
        }
        return codeSizes;
    }

    /**
     * Assigns canonical codes. Codes run consecutively within a length and shift left once for
     * each extra bit when the length grows. Sizes [2,2,3] give 0, 1 and 4 (binary 00, 01, 100).
     * Sizes must not decrease, which buildCodeSizes ensures.
     */
    int[] buildCodes(int[] sizes) {

        int[] codes = new int[symbols.length];

        if (sizes == null || sizes.length == 0)
            return codes;

        int u     = 0;
        int code  = 0;
        int count = sizes[0];
        while (true) {
            codes[u++] = code++;
            if (u == codes.length) {
                return codes;
            }

            // left shift code by one for each step to the next code size
            if (sizes[u] != count) {
                do {
                    code <<= 1;
                    ++count;
                } while (sizes[u] != count);
            }
        }
    }


}
