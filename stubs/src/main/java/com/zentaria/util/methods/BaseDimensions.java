// Stand-in for the Zentaria host's base dimensions: exponents of (length, mass, time, current, temperature, amount, luminous intensity).
package com.zentaria.util.methods;

public final class BaseDimensions {
    public static int[] time() {
        return new int[] {0, 0, 1, 0, 0, 0, 0};
    }
}
