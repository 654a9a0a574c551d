package com.sydador.biometrics.wsqparse;

/**
 * A 65536-entry table indexed by the next 16 input bits. Each entry holds the symbol in bits 0-7
 * and the code length in bits 8-15.
 */
final class HuffmanLookupTable {
    private final short[] lookupTable;

    HuffmanLookupTable(HuffmanTable tbl) throws WsqException {
        // Assume no code is longer than 16 bits (64K-entry lookup table)
        int[] codeLen = tbl.buildCodeSizes();
        int[] code = tbl.buildCodes(codeLen);
        lookupTable = new short[65536];
        for (int i = code.length - 1; i >= 0; i--) {
            final int len = codeLen[i];
            // A table that lists more codes of a length than that length holds gives a longer code.
            if (code[i] >= 1 << len) {
                // For example, a 2-bit length with code value 4 fails here, because 4 >= 1 << 2.
                throw new WsqException(WsqExceptionCode.TOO_MANY_LEAVES_IN_HUFFMAN_TREE, "Huffman table has more codes than their lengths hold");
            }
            // Left-aligns the code in 16 bits. For example, code 101 of length 3 gives index
            // 0xA000, and its 8192 entries fill 0xA000 to 0xBFFF.
            int lutIndex = code[i] << (16 - len);
            // The lookup table value is 16 bits: Bits 8 - 15 represent the code length, 
            // 0 - 7 represents symbol

            short lutValue = (short) (tbl.symbols[i] | (len << 8));
                
            /*
             * The number of lookup table entries associated with this code
             * Equal to  2 ^ (number of free bits to the right of the code)
             */
            int n = (1 << (16 - len));
            while (n-- > 0) {
                // Fill the lookup table. Indices that have the same bits up to
                // 'len' map to the same symbol/len.
                lookupTable[lutIndex | n] = lutValue;
            }
        }
    }

    short[] getLookupTable() {
        return lookupTable;
    }
}
