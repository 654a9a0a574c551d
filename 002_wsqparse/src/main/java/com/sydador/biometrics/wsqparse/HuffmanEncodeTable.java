package com.sydador.biometrics.wsqparse;

/**
 * Huffman codes and code lengths indexed by symbol, built from a Huffman table for encoding.
 * The codes of the escape symbols 101 to 106 are also kept in their own fields.
 */
final class HuffmanEncodeTable {
    /** Shared for encoding */
    final int codes[];

    /** Shared for encoding */
    final int codeLengths[];

    final int codeOf101, lengthOf101, codeOf102, lengthOf102,  codeOf103, lengthOf103,  codeOf104, lengthOf104,  codeOf105, lengthOf105,  codeOf106, lengthOf106;

    /**
     * Slots are indexed by symbol, and only symbols 1 to 254 are accepted, so slot 0 is never
     * written.
     */
    public HuffmanEncodeTable(HuffmanTable huffmanTable) throws WsqException {
        int[] sizes = huffmanTable.buildCodeSizes();
        int[] codes = huffmanTable.buildCodes(sizes);

        this.codes = new int[255];
        this.codeLengths = new int[255];

        for (int i = 0; i < huffmanTable.symbols.length; i++) {
            int sym = huffmanTable.symbols[i];
            if (sym < 1 || sym > 254) {
                throw new WsqException(WsqExceptionCode.INVALID_HUFFMAN_SYMBOL, "Invalid symbol \"" + sym + "\" encountered while building Huffman encode table.");
            }
            // codes[i] and sizes[i] follow the order of huffmanTable.symbols, so the symbol at i
            // takes them.
            this.codes[sym] = codes[i];
            this.codeLengths[sym] = sizes[i];
        }

        // If the table lacks an escape symbol, its code and length stay 0 here. A length of 0
        // means the symbol cannot be encoded.
        codeOf101 = this.codes[101];
        lengthOf101  =codeLengths[101];
        codeOf102 = this.codes[102];
        lengthOf102  =codeLengths[102];
        codeOf103 = this.codes[103];
        lengthOf103  =codeLengths[103];
        codeOf104 = this.codes[104];
        lengthOf104  =codeLengths[104];
        codeOf105 = this.codes[105];
        lengthOf105  =codeLengths[105];
        codeOf106 = this.codes[106];
        lengthOf106  =codeLengths[106];
    }
}
