package com.sydador.biometrics.wsqparse;

import java.util.PriorityQueue;

public class HuffmanTableFactory {

	/**
	 * Orders leaves by code length (tree depth). Equal lengths compare as equal, so PriorityQueue
	 * returns them in no fixed order.
	 */
	private static class SymbolLength implements Comparable {

		/* symbol value */
		int symbol;
		/* code length (tree depth) of the symbol, used for ordering */
		int length;

		SymbolLength(int symbol, int length) {
			this.symbol = symbol;
			this.length = length;
		}

		public int compareByLength(SymbolLength other) {
			return (this.length < other.length ? -1 : (this.length == other.length ? 0 : 1));
		}

		@Override
		public int compareTo(Object o) {
			return compareByLength((SymbolLength) o);
		}
	}

	/**
	 * Weight 0 makes it merge first, and value 0 makes collectLeaves skip it. It therefore takes a
	 * leaf position that no symbol receives, and symbol 0 must never have a count. With a single
	 * symbol it also ensures a 1-bit code: the root is never a leaf, so level is at least 1.
	 */
	private static final HuffmanNode SENTINEL = new HuffmanNode(0, 0);

	/**
	 * Construct a table from the symbol counts.
	 *
	 * @param symbolFrequencies Table of symbol counts bucketed into indices by symbol.
	 * @return the HuffmanTable
	 */
	public static HuffmanTable buildHuffmanTable(final int[] symbolFrequencies) throws WsqException {

		final PriorityQueue<HuffmanNode> queue = new PriorityQueue<HuffmanNode>(symbolFrequencies.length);
		/*
		 * fill up the queue with the non-zero elements of the symbol count. Go
		 * backwards for stability.
		 */
		for (int i = symbolFrequencies.length - 1; i >= 0; i--) {
			int weight = symbolFrequencies[i];
			if (weight > 0) {
				queue.add(new HuffmanNode(i, weight));
			}
		}
		int numEntries = queue.size();
		if (numEntries == 0) {
			/*
			 * No symbols were counted, so there is no table to build.
			 */
			return null;
		}
		/* Add sentinel node for odd / even queue. */
		queue.add(SENTINEL);

		// Repeatedly merges the two lightest nodes until a single root remains.
		while (queue.size() > 1) {

			final HuffmanNode left = queue.remove(); /* Has less weight */
			final HuffmanNode right = queue.remove(); /* May have more weight */
			final HuffmanNode sum = new HuffmanNode(left.getWeight() + right.getWeight(), left, right);
			queue.add(sum);
		}
		HuffmanNode root = queue.remove();

		if (root.getHeight() > 16) {
			/*
			 * The tree is too deep: divide the counts by four, keeping non-zero counts at
			 * least 1, and rebuild to get shorter codes.
			 */
			int shortCounts[] = new int[symbolFrequencies.length];
			for (int i = symbolFrequencies.length - 1; i >= 0; i--) {
				int weight = symbolFrequencies[i];
				// For example, counts 7, 3 and 1 become 1, 1 and 1. The recursion repeats until
				// the tree fits in 16 levels.
				shortCounts[i] = weight == 0 ? 0 : Math.max(1, weight >> 2);
			}
			return buildHuffmanTable(shortCounts);
		} else {
			return buildTable(root, numEntries);
		}
	}

	/**
	 * codeLengthCounts[k] counts the symbols whose code is k+1 bits long (1..16). Symbols are
	 * listed by increasing code length. A leaf count that differs from the number of weighted
	 * symbols throws.
	 */
	private static HuffmanTable buildTable(final HuffmanNode huffmanNode, final int numEntries) throws WsqException {
		int[] codeLengthCounts = new int[16];
		/* Leaf symbols ordered by code length */
		PriorityQueue<SymbolLength> assignedEntries = new PriorityQueue<SymbolLength>(numEntries);
		collectLeaves(huffmanNode, 0, codeLengthCounts, assignedEntries);

		/* If this fails, it means we have a defective Huffman tree */
		if (assignedEntries.size() != numEntries) {
			throw new WsqException(WsqExceptionCode.FAILED_TO_BUILD_HUFFMAN_TREE,
					"Failed to build proper huffman tree.");
		}

		final int[] symbols = new int[numEntries];

		for (int i = 0; i < numEntries; i++) {
			symbols[i] = assignedEntries.remove().symbol;
		}

		HuffmanTable huffmanTable = new HuffmanTable();

		huffmanTable.codeLengthCounts = codeLengthCounts;
		huffmanTable.symbols = symbols;

		return huffmanTable;
	}

	/**
	 * Recurse through the constructed node to enumerate all nodes. Called by the
	 * {@link #buildTable(HuffmanNode, int)} method.
	 *
	 * @param node       current node
	 * @param level      node depth
	 * @param counts     output, counts of each Huffman code length
	 * @param assignment collection of symbols assigned to the Huffman tree.
	 */
	private static void collectLeaves(HuffmanNode node, int level, int[] counts,
			PriorityQueue<SymbolLength> assignment) {
		if (node != null) {
			if (node.getValue() != 0) { // then it is a leaf node, add a symbol to assignment.
				assignment.add(new SymbolLength(node.getValue(), level));
				// Level is at least 1 here because the sentinel keeps the root from being a leaf,
				// and at most 16 after the height check.
				counts[level - 1]++;
			}
			collectLeaves(node.getLeft(), level + 1, counts, assignment);
			collectLeaves(node.getRight(), level + 1, counts, assignment);
		}
	}
}
