// Stand-in for the Zentaria host's key/value pair of strings, ordered by key, then value.
package com.zentaria.util.classes;

public class StringPair<A extends Comparable<A>, B extends Comparable<B>> implements Comparable<StringPair<A, B>> {
    public final A key;
    public final B value;

    public StringPair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int compareTo(StringPair<A, B> o) {
        int c = key.compareTo(o.key);
        return c != 0 ? c : value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPair && key.equals(((StringPair<?, ?>) o).key) && value.equals(((StringPair<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + value.hashCode();
    }
}
