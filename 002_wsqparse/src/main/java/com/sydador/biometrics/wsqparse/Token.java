/*
 * Holds the shared state of one WSQ encode or decode: the subband layout, pixels, coefficients and
 * the parsed header, comment, transform, quantization and Huffman segments. initialize builds the
 * subband list first, because SubbandGeometry.compute reads the token after SubbandList.build has
 * filled it.
 */
package com.sydador.biometrics.wsqparse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * General bag of parts used when a WSQ file is written or read.
 */
class Token {

	SubbandList.Subband[] treeNodes;
	SubbandGeometry.Region[] subbands;
	byte[] pixels = null;
	int[] coefficients = null;
	float[] imageData = null;

	Token() {
	}

	WsqHeader header = null;
	List<String> comments = new ArrayList<String>();
	TransformTable transformTable = null;
	QuantizationTable quantization = null;
	Map<Integer, HuffmanTable> huffmanTables = new HashMap<Integer, HuffmanTable>(3);

	static void initialize(Token token, int width, int height) {
		SubbandList.build(token, width, height);
		SubbandGeometry.compute(token);
	}
}
