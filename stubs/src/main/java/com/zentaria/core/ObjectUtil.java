// Stand-in for the Zentaria host's object helpers.
package com.zentaria.core;

import java.util.Objects;

public final class ObjectUtil {
    /** Whether two objects are equal (both null counts as equal). */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
