// Stand-in for the Zentaria host's growable list of ints.
package com.zentaria.util.classes;

import java.util.Arrays;

public class IntList {
    private int[] data;
    private int size;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public IntList(int[] values) {
        data = values.length == 0 ? new int[1] : values.clone();
        size = values.length;
    }

    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[size++] = v;
    }

    public void add(int[] values) {
        for (int v : values) {
            add(v);
        }
    }

    public int get(int i) {
        if (i >= size) {
            throw new IndexOutOfBoundsException(i + " >= " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public boolean contains(int v) {
        for (int i = 0; i < size; i++) {
            if (data[i] == v) {
                return true;
            }
        }
        return false;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntList && Arrays.equals(toArray(), ((IntList) o).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toArray());
    }

    /** The values separated by commas. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(i > 0 ? "," : "").append(data[i]);
        }
        return sb.toString();
    }
}
