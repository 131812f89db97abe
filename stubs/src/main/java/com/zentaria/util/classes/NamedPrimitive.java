// Stand-in for the Zentaria host's pair of two values (first, second), usable as a map key.
package com.zentaria.util.classes;

import java.util.Objects;

public class NamedPrimitive<A, B> {
    public final A first;
    public final B second;

    public NamedPrimitive(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> NamedPrimitive<A, B> of(A first, B second) {
        return new NamedPrimitive<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedPrimitive && Objects.equals(first, ((NamedPrimitive<?, ?>) o).first)
                && Objects.equals(second, ((NamedPrimitive<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
