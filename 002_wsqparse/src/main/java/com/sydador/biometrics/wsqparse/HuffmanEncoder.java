/*
 * Huffman-codes a token's quantized wavelet coefficients into WSQ block data in two passes. encode
 * first tallies how often each symbol occurs in each subband: zero-run lengths, small literal
 * values and escape codes. selectTables then builds one Huffman table for each group of subbands
 * in a candidate grouping and adds up the bit cost of each grouping. writeEncoded writes the
 * tables, block headers and codes through a BitWriter, using writeRuns, which must sort values
 * into symbols exactly as countRuns does. Subbands whose zBin is 0 are skipped in both passes, so
 * token.coefficients must hold only the included subbands, packed back to back.
 */
package com.sydador.biometrics.wsqparse;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HuffmanEncoder {

	/**
	 * Ten candidate groupings, filled in the static block below. In each, assignSubband(t, s) puts
	 * subband s under table index t, and the subbands with the same index share one Huffman table.
	 */
	private final static List<SubbandTable> TABLES;
	static {
		List<SubbandTable> subbandTables = new ArrayList<SubbandTable>();
		{
			// Grouping 0 uses two tables: subbands 0–18 and subbands 19–59.
			SubbandTable subbandTable = new SubbandTable(0);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(1);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 50);
			subbandTable.assignSubbandRange(2, 51, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(2);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 50);
			// Table 2 and table 3 take interleaved subbands from 51–59, so their assignments are
			// chained one by one instead of given as ranges.
			subbandTable
			.assignSubbandRange(2, 51, 52)
			.assignSubband(2, 54)
			.assignSubbandRange(2, 56, 57);
			subbandTable
			.assignSubband(3, 53)
			.assignSubband(3, 55)
			.assignSubbandRange(3, 58, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(3);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 50);
			subbandTable
			.assignSubbandRange(2, 51, 52)
			.assignSubband(2, 56);
			subbandTable
			.assignSubbandRange(3, 53, 55)
			.assignSubbandRange(3, 57, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(4);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 50);
			subbandTable
			.assignSubbandRange(2, 51, 52)
			.assignSubband(2, 56);
			subbandTable
			.assignSubband(3, 54)
			.assignSubband(3, 57);
			subbandTable
			.assignSubband(4, 53)
			.assignSubband(4, 55)
			.assignSubbandRange(4, 58, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(5);
			// Here the first two tables split subbands 0–50 into 0–21 with 35–37, and 22–34 with
			// 38–50.
			subbandTable
			.assignSubbandRange(0, 0, 21)
			.assignSubbandRange(0, 35, 37);
			subbandTable
			.assignSubbandRange(1, 22, 34)
			.assignSubbandRange(1, 38, 50);
			subbandTable
			.assignSubbandRange(2, 51, 52)
			.assignSubband(2, 56);
			subbandTable
			.assignSubband(3, 54)
			.assignSubband(3, 57);
			subbandTable
			.assignSubband(4, 53)
			.assignSubband(4, 55)
			.assignSubbandRange(4, 58, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(6);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 34);
			subbandTable.assignSubbandRange(2, 35, 50);
			subbandTable
			.assignSubbandRange(3, 51, 52)
			.assignSubband(3, 56);
			subbandTable
			.assignSubband(4, 54)
			.assignSubband(4, 57);
			subbandTable
			.assignSubband(5, 53)
			.assignSubband(5, 55)
			.assignSubbandRange(5, 58, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(7);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 50);
			subbandTable.assignSubband(2, 51);
			subbandTable.assignSubband(3, 52);
			subbandTable.assignSubband(4, 56);
			subbandTable
			.assignSubband(5, 54)
			.assignSubband(5, 57);
			subbandTable
			.assignSubband(6, 53)
			.assignSubband(6, 55)
			.assignSubbandRange(6, 58, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(8);
			subbandTable.assignSubbandRange(0, 0, 18);
			subbandTable.assignSubbandRange(1, 19, 34);
			subbandTable.assignSubbandRange(2, 35, 50);
			subbandTable.assignSubband(3, 51);
			subbandTable.assignSubband(4, 52);
			subbandTable.assignSubband(5, 56);
			subbandTable
			.assignSubband(6, 54)
			.assignSubband(6, 57);
			subbandTable
			.assignSubband(7, 53)
			.assignSubband(7, 55)
			.assignSubbandRange(7, 58, 59);
			subbandTables.add(subbandTable);
		}
		{
			SubbandTable subbandTable = new SubbandTable(9);
			subbandTable
			.assignSubbandRange(0, 0, 21)
			.assignSubbandRange(0, 35, 37);
			subbandTable
			.assignSubbandRange(1, 22, 34)
			.assignSubbandRange(1, 38, 50);
			subbandTable.assignSubband(2, 51);
			subbandTable.assignSubband(3, 52);
			subbandTable.assignSubband(4, 56);
			subbandTable
			.assignSubband(5, 54)
			.assignSubband(5, 57);
			subbandTable
			.assignSubband(6, 53)
			.assignSubband(6, 55)
			.assignSubbandRange(6, 58, 59);
			subbandTables.add(subbandTable);
		}
		// Only the list is read-only. The loop below still replaces the set values inside each
		// SubbandTable's map.
		TABLES = Collections.unmodifiableList(subbandTables);

		/*
		 * Consolidate matching subband sets into one canonical instance so that they
		 * produce the same hashcode to enable reuse of EncodeTables.
		 */

		List<Set<Integer>> canonicalSets = new ArrayList<Set<Integer>>();
		for (SubbandTable st : TABLES) {
			for (final Map.Entry<Integer, Set<Integer>> entry : st.tableSubbands.entrySet()) {
				Set<Integer> subbandSet = entry.getValue();
				// indexOf compares with equals, so a set with the same members from another
				// grouping finds the earlier copy.
				int i = canonicalSets.indexOf(subbandSet);
				if (i >= 0) {
					entry.setValue(canonicalSets.get(i));
				} else {
					final int hash = subbandSet.hashCode();
					// The copy returns the hash computed once from the original, so later map
					// lookups in selectTables skip recomputing it over every member.
					Set<Integer> canonical = Collections.unmodifiableSet(new HashSet<Integer>(subbandSet) {
						private static final long serialVersionUID = 1L;

						@Override
						public int hashCode() {
							return hash;
						}
					});
					entry.setValue(canonical);
					canonicalSets.add(canonical);
				}
			}
		}
	}

	/**
	 * Builds one row of 255 symbol counts for each of the 60 subbands, and leaves rows of excluded
	 * subbands at zero. An included 32×32 subband consumes the next 1024 coefficients.
	 */
	private static int[][] buildRunCounts(Token token) {

		final int[] coefficients = token.coefficients;
		int[][] counts = new int[60][255];
		int coefficientIndex = 0;

		for (int i = 0; i < 60; i++) {
			if (token.quantization.zBin[i] != 0) { // filter exclude bands
				SubbandGeometry.Region subband = token.subbands[i];
				int area = subband.width * subband.height;
				countRuns(coefficients, coefficientIndex, area, counts[i]);
				coefficientIndex += area;
			}
		}
		return counts;
	}

	/**
	 * Maps values to symbols. A zero run of n up to 100 counts in slot n, 101–255 counts in 105,
	 * and longer runs count in 106. Values 75–255 count in 101 and values above 255 in 103; -74 to
	 * -255 count in 102 and values below -255 in 104. Values -73 to 74 count in value+180, i.e.
	 * 107 to 254.
	 */
	private final static void countRuns(final int[] coefficients, final int coefficientOffset, final int length,
			final int[] counts) {

		int pos = coefficientOffset;
		final int stop = coefficientOffset + length;

		while (pos < stop) {
			final int coefficient = coefficients[pos];
			if (coefficient == 0) { // count 0 runs in coefficients stream.
				// The cap keeps each run within the 16 bits writeRuns writes after code 106. A run
				// of 70000 zeros counts as 65535, then 4465, and both land in slot 106.
				int maxEnd = Math.min(stop, pos + 0xFFFF); // max run length is 0xFFFF
				int runStart = pos++;
				while (pos < maxEnd && coefficients[pos] == 0) {
					pos++;
				}
				int runLength = pos - runStart;
				if (runLength <= 100) {
					++counts[runLength];
				} else if (runLength <= 255) {
					++counts[105];
				} else {
					++counts[106];
				}
			} else {
				if (coefficient > 74) {
					if (coefficient > 255) {
						++counts[103];
					} else {
						++counts[101];
					}
				} else if (coefficient < -73) {
					if (coefficient < -255) {
						++counts[104];
					} else {
						++counts[102];
					}
				} else {
					++counts[coefficient + 180];
				}
				pos++;
			}
		}
	}

	public static void encode(final Token token, final DataOutput out) throws IOException, WsqException {
		// With tryAll false, selectTables costs only the first grouping, which is then used.
		EncodeTables encodeTables = selectTables(buildRunCounts(token), false);
		writeEncoded(token, out, encodeTables);
	}

	/**
	 * Starts a new block whenever the table index changes and also at subbands 19 and 52. Each
	 * table's definition is written once, before the header of the first block that uses it, and
	 * the tables array remembers which ones are already written.
	 */
	private static void writeEncoded(final Token token, final DataOutput out, final EncodeTables encodeTables)
			throws IOException, WsqException {

		final BitWriter bitWriter = new BitWriter(out);
		final HuffmanEncodeTable[] tables = new HuffmanEncodeTable[8];
		HuffmanEncodeTable table = null;
		int coefficientIndex = 0;
		int currentTableIndex = -1;

		for (int i = 0; i < 60; i++) {
			if (token.quantization.zBin[i] != 0) {
				final int tableIndex = encodeTables.huffmanSet.subbandTable[i];
				if (tableIndex != currentTableIndex // table changed
						|| i == 19 // second block
						|| i == 52 // third block
				) {
					currentTableIndex = tableIndex;
					// The table and block header go straight to out, so any partly filled bits
					// must be written out before them.
					bitWriter.flush(); // finish current block if data was encoded.
					table = tables[currentTableIndex];

					if (table == null) {
						final HuffmanTable huffmanTable = encodeTables.tables[tableIndex];
						if (huffmanTable == null) {
							throw new WsqException(WsqExceptionCode.MISSING_HUFFMAN_TABLE,
									"Huffman table with id " + tableIndex + " is missing from the encode token.");
						}
						// The written table carries the same id as the block header that follows,
						// which is how that block's data is tied to its table.
						huffmanTable.tableId = tableIndex;
						huffmanTable.write(out);
						table = encodeTables.encodeTables[tableIndex];
						if (table == null) {
							throw new WsqException(WsqExceptionCode.MISSING_HUFFMAN_TABLE,
									"Huffman encode table with id " + tableIndex + " is missing from the encode token.");
						}
						tables[tableIndex] = table;
					}
					new BlockHeader(tableIndex).writeTo(out);
				}

				SubbandGeometry.Region subband = token.subbands[i];
				int area = subband.width * subband.height;
				writeRuns(token.coefficients, coefficientIndex, area, table, bitWriter);
				coefficientIndex += area;
			}
		}

		// Writes the remaining bits of the last block.
		bitWriter.flush();
	}

	/**
	 * The winning grouping, plus its tables and code tables indexed by table id, up to 8 of each.
	 */
	private static class EncodeTables {
		SubbandTable huffmanSet;
		HuffmanTable[] tables;
		HuffmanEncodeTable[] encodeTables;
	}

	/**
	 * bits is the estimated size of coding the group's symbols, plus the size of the table
	 * definition.
	 */
	private static class TableCost {

		HuffmanTable table;
		HuffmanEncodeTable encodeTable;
		long bits;

		private TableCost(final HuffmanTable table, final HuffmanEncodeTable encodeTable, final long bits) {
			this.table = table;
			this.encodeTable = encodeTable;
			this.bits = bits;
		}
	}

	/**
	 * Adds up the count rows of all subbands in the group, then builds a table from the totals.
	 * For example, 16 length counts and 30 symbols add 40 + 128 + 240 = 408 header bits. If no
	 * symbol was counted, the table is null and the cost is 0.
	 */
	private static TableCost pickTable(final Collection<Integer> tableSubbands, final int[][] runCounts)
			throws WsqException {

		HuffmanTable table = null;
		HuffmanEncodeTable huffmanEncodeTable = null;
		long bits = 0;

		int[] countsForTable = new int[255];
		for (Integer i : tableSubbands) {
			int[] counts = runCounts[i];
			for (int r = countsForTable.length - 1; r >= 0; r--) {
				countsForTable[r] += counts[r];
			}
		}

		table = HuffmanTableFactory.buildHuffmanTable(countsForTable);

		if (table != null) {
			huffmanEncodeTable = new HuffmanEncodeTable(table);

			for (int r = 0; r < countsForTable.length; r++) {
				bits += huffmanEncodeTable.codeLengths[r] * countsForTable[r];
			}

			/* Add the bits consumed by the huffman table head */
			bits += (long) 5 * 8;
			bits += (long) table.codeLengthCounts.length * 8; // 8 bits for each code length count
			bits += (long) table.symbols.length * 8; // another 8 bits for each symbol
		}

		return new TableCost(table, huffmanEncodeTable, bits);
	}

	private static EncodeTables selectTables(final int[][] runCounts, final boolean tryAll) throws WsqException {

		EncodeTables tables = new EncodeTables();
		long bestCost = Long.MAX_VALUE;
		// Keyed by subband set, so a set that recurs across groupings has its table built and
		// costed only once.
		Map<Collection<Integer>, TableCost> tableCosts = new HashMap<Collection<Integer>, TableCost>(20);

		for (SubbandTable candidateTable : TABLES) {

			/* Rebuild tables for this tableset on each pass */
			HuffmanTable[] huffmanTables = new HuffmanTable[8];
			HuffmanEncodeTable[] encodeTables = new HuffmanEncodeTable[8];
			long cost = 0;
			for (Collection<Integer> tableSubbands : candidateTable.tableSubbands.values()) {
				/* Extract subband counts and build tables */

				TableCost tableCost = tableCosts.get(tableSubbands);
				if (tableCost == null) {
					tableCost = pickTable(tableSubbands, runCounts);
					tableCosts.put(tableSubbands, tableCost);
				}

				// Every member of a set has the same table index, so any one member gives it.
				int t = candidateTable.subbandTable[tableSubbands.iterator().next()];
				huffmanTables[t] = tableCost.table;
				encodeTables[t] = tableCost.encodeTable;
				cost += tableCost.bits;
			}

			// Only a strictly lower cost replaces the best, so on a tie the earlier grouping is
			// kept.
			if (cost < bestCost) {
				/* We have a winner! */
				tables.huffmanSet = candidateTable;
				tables.encodeTables = encodeTables;
				tables.tables = huffmanTables;
				bestCost = cost;
			}
			if (!tryAll) {
				break;
			}
		}

		return tables;
	}

	/**
	 * Must classify values exactly as countRuns does, because every symbol written needs a code in
	 * the table built from those counts. Escaped values keep their sign in the code choice: -100
	 * writes code 102, then 100 in 8 bits. A value of 300 writes code 103, then 300 in 16 bits.
	 */
	private final static void writeRuns(final int[] coefficients, final int coefficientOffset, final int length,
			final HuffmanEncodeTable huffmanTable, final BitWriter bitWriter) throws IOException {

		int pos = coefficientOffset;
		final int stop = coefficientOffset + length;

		while (pos < stop) {
			final int coefficient = coefficients[pos];
			if (coefficient == 0) {
				int maxEnd = Math.min(stop, pos + 0xFFFF); // max run length is 0xFFFF
				int runStart = pos++;
				while (pos < maxEnd && coefficients[pos] == 0) {
					/* Advance while we are still bound and see zeroes */
					pos++;
				}
				/* Past the end of a run of zeroes */
				int runLength = pos - runStart;
				if (runLength <= 100) {
					/* run lengths of 0..100 may be represented by a single symbol. */
					bitWriter.writeBits(huffmanTable.codes[runLength], huffmanTable.codeLengths[runLength]);
				} else if (runLength <= 255) {
					/* If run is between 101 and 255, write code 105, followed by run length */
					bitWriter.writeBits(huffmanTable.codeOf105, huffmanTable.lengthOf105);
					// The length is written as 8 bits; here it is 101–255. A run of 150 writes
					// code 105 followed by 150.
					bitWriter.writeBits(runLength, 8);
				} else {
					/*
					 * 16 bit zero run. Write code from table followed by 16-bit run length mask.
					 */
					bitWriter.writeBits(huffmanTable.codeOf106, huffmanTable.lengthOf106);
					bitWriter.writeBits(runLength, 16);
				}
			} else {
				/*
				 * Non-zero value.
				 */
				if (coefficient > 74) {
					if (coefficient > 255) {
						/*
						 * Over 255, the value must be encoded as two bytes. Use the 103 code followed
						 * by the coefficient as a short.
						 */

						bitWriter.writeBits(huffmanTable.codeOf103, huffmanTable.lengthOf103);
						bitWriter.writeBits(coefficient, 16);
					} else {
						/*
						 * 75..255: code 101 followed by the coefficient as a byte.
						 */
						bitWriter.writeBits(huffmanTable.codeOf101, huffmanTable.lengthOf101);
						bitWriter.writeBits(coefficient, 8);
					}
				} else if (coefficient < -73) {
					/*
					 * Negative value below -73.
					 */
					if (coefficient < -255) {
						/* Below -255: code 104 followed by the magnitude as a short. */
						bitWriter.writeBits(huffmanTable.codeOf104, huffmanTable.lengthOf104);
						bitWriter.writeBits(-coefficient, 16);
					} else {
						/* -255..-74: code 102 followed by the magnitude as a byte. */
						bitWriter.writeBits(huffmanTable.codeOf102, huffmanTable.lengthOf102);
						bitWriter.writeBits(-coefficient, 8);
					}
				} else {
					/*
					 * Values from -73 to 74 each have their own code.
					 */
					bitWriter.writeBits(huffmanTable.codes[coefficient + 180], huffmanTable.codeLengths[coefficient + 180]);
				}
				pos++;
			}
		}
	}
}
