// Stand-in for the Zentaria host's int array helpers.
package com.zentaria.util.methods;

import java.util.Arrays;

public final class IntArrayUtil {
    public static int[] addScalar(int[] a, int s) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + s;
        }
        return r;
    }

    /** Elements from (inclusive) to to (exclusive). */
    public static int[] subArray(int[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int x : a) {
            s += x;
        }
        return s;
    }
}
