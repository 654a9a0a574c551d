package com.sydador.biometrics.wsqparse;

import java.io.Serializable;
import java.util.List;

/**
 * A class exposing raw internal data from a parsed WSQ file generally only
 * required for debugging purposes.
 * The available data in this class are the raw Huffman decoded scalar
 * coefficient values, the comments contained within COM nodes, and the
 * quantization table parsed from data within DQT nodes.
 */
public class WsqDecoderDebugInfo implements Serializable {
	
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -8402801710476727961L;
	
	private final int[] decodedHuffmanData;
	private final WsqHelper.QuantizationTable quantizationTable;
	private final List<String> comments;
	
	/**
	 * Stores the references given, without copies. In DEBUG mode these are the parse state's own
	 * table and comment list, and the getters return them directly.
	 */
	WsqDecoderDebugInfo(WsqHelper.QuantizationTable quantizationTable, int[] decodedHuffmanData, List<String> comments) {
		this.quantizationTable = quantizationTable;
		this.decodedHuffmanData = decodedHuffmanData;
		this.comments = comments;
	}

	public int[] getDecodedHuffmanData() {
		return decodedHuffmanData;
	}
	public WsqHelper.QuantizationTable getQuantizationTable() {
		return quantizationTable;
	}
	public List<String> getComments() {
		return comments;
	}
}
