// Stand-in for the Zentaria host's bit set over entity numbers.
package com.zentaria.util.classes;

import java.util.BitSet;

public class CsBitSet {
    private final BitSet bits;

    public CsBitSet(int size) {
        bits = new BitSet(size);
    }

    public void setBits(int[] indices) {
        for (int i : indices) {
            bits.set(i);
        }
    }

    public boolean isSet(int i) {
        return bits.get(i);
    }

    /** The lowest set index (0 when none is set). */
    public int firstIndex() {
        return Math.max(bits.nextSetBit(0), 0);
    }

    /** One past the highest set index. */
    public int endIndex() {
        return bits.length();
    }

    public int[] toIntArray() {
        return bits.stream().toArray();
    }
}
