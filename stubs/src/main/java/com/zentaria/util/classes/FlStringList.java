// Stand-in for the Zentaria host's growable list of strings.
package com.zentaria.util.classes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FlStringList implements Iterable<String> {
    private final List<String> list;

    public FlStringList() {
        list = new ArrayList<>();
    }

    public FlStringList(int capacity) {
        list = new ArrayList<>(capacity);
    }

    public FlStringList(String[] values) {
        list = new ArrayList<>(Arrays.asList(values));
    }

    public void add(String s) {
        list.add(s);
    }

    public void add(String[] values) {
        list.addAll(Arrays.asList(values));
    }

    public String get(int i) {
        return list.get(i);
    }

    public void set(int i, String s) {
        list.set(i, s);
    }

    /** Grows the list with nulls to at least n entries; returns the entry at n - 1 (null for an empty list). */
    public String getAndGrow(int n) {
        while (list.size() < n) {
            list.add(null);
        }
        return n > 0 ? list.get(n - 1) : null;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(String s) {
        return list.contains(s);
    }

    public String[] toArray() {
        return list.toArray(new String[0]);
    }

    @Override
    public Iterator<String> iterator() {
        return list.iterator();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
