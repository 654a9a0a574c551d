/*
 * Records which of up to eight tables, numbered 0 to 7, each of the 60 subbands uses. It keeps
 * both a per-subband array and a per-table set of subbands, and assignment calls return the
 * instance so they can be chained.
 */
package com.sydador.biometrics.wsqparse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SubbandTable {
    private final int tableCount;
    int[] subbandTable;
    Map<Integer, Set<Integer>> tableSubbands;


    SubbandTable(int tableCount) {
        this.tableCount = tableCount;
        // Subbands that are never assigned keep the default table 0.
        this.subbandTable = new int[60];
        this.tableSubbands = new HashMap<Integer, Set<Integer>>();
    }


    SubbandTable assignSubband(int index, int subband) {
        return assignSubbandRange(index, subband, subband);
    }

    /**
     * Assigns the inclusive range from..to. When from is greater than to, nothing is assigned, but
     * an empty set is still registered for the index.
     */
    SubbandTable assignSubbandRange(int index, int from, int to) {

        if (index < 0 || index > 7) {
            throw new IllegalArgumentException("Invalid table identifier: " + index + ". Valid values are between 0 and 7 inclusive.");
        }

        if (from < 0 || from > 59) {
            throw new IllegalArgumentException("Invalid starting subband: " + from + ". Valid values are between 0 and 59 inclusive.");
        }

        if (to < 0 || to > 59) {
            throw new IllegalArgumentException("Invalid ending subband: " + to + ". Valid values are between 0 and 59 inclusive.");
        }


        Set<Integer> s = tableSubbands.get(index);
        if (s == null) {
            s = new HashSet<Integer>();
            tableSubbands.put(index, s);
        }

        for (int i = from; i <= to; i++) {
            subbandTable[i] = index;
            s.add(i);
        }

        return this;
    }

    @Override
    public String toString() {


        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, Set<Integer>> e : tableSubbands.entrySet()) {
            // Subbands are sorted within each line, but line order follows the hash map's
            // iteration, so tables are not listed in a guaranteed order.
            List<Integer> l = new ArrayList<Integer>(e.getValue());
            Collections.sort(l);
            builder.append("Table ").append(e.getKey());
            for (Integer sb : l) {
                builder.append(" ").append(sb);
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
