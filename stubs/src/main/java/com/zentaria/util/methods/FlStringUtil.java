// Stand-in for the Zentaria host's string helpers: plain number formatting, string arrays and comparisons.
package com.zentaria.util.methods;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public final class FlStringUtil {
    /** The plain form of a double: integers without decimals, others with up to 15 significant digits. */
    public static String valueOf(double d) {
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "Inf" : "-Inf";
        }
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        BigDecimal b = new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros();
        double a = Math.abs(d);
        if (a >= 1e-4 && a < 1e15) {
            return b.toPlainString();
        }
        return b.toString().replace("E+", "e").replace("E", "e");
    }

    public static String valueOf(int i) {
        return Integer.toString(i);
    }

    public static String[] valueOf(int[] a) {
        String[] r = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = valueOf(a[i]);
        }
        return r;
    }

    /** The values separated by commas. */
    public static String strValueOf(double[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length; i++) {
            sb.append(i > 0 ? "," : "").append(valueOf(a[i]));
        }
        return sb.toString();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean contains(String[] a, String s) {
        return indexOf(a, s) >= 0;
    }

    public static int indexOf(String[] a, String s) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (equals(a[i], s)) {
                return i;
            }
        }
        return -1;
    }

    public static String[] merge(String[] a, String[] b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The distinct strings of all arrays, in order of appearance. */
    public static String[] unique(String[][] arrays) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String[] a : arrays) {
            if (a != null) {
                set.addAll(Arrays.asList(a));
            }
        }
        return set.toArray(new String[0]);
    }

    public static boolean isUnique(String[] a) {
        return new LinkedHashSet<>(Arrays.asList(a)).size() == a.length;
    }

    public static String[][] copy(String[][] m) {
        if (m == null) {
            return null;
        }
        String[][] r = new String[m.length][];
        for (int i = 0; i < m.length; i++) {
            r[i] = m[i] == null ? null : m[i].clone();
        }
        return r;
    }

    public static String[] truncate(String[] a, int n) {
        return Arrays.copyOf(a, Math.min(n, a.length));
    }

    public static String[] array(int n, String s) {
        String[] r = new String[n];
        Arrays.fill(r, s);
        return r;
    }

    /** a with s inserted at index. */
    public static String[] addString(String[] a, String s, int index) {
        List<String> list = new ArrayList<>(Arrays.asList(a));
        list.add(index, s);
        return list.toArray(new String[0]);
    }

    public static String delimitedString(String[] a, String delimiter) {
        return String.join(delimiter, a);
    }

    /** The number that follows prefix in s, or null if s is not prefix followed by digits. */
    public static Integer getSuffixNumber(String s, String prefix) {
        if (s == null || !s.startsWith(prefix) || s.length() == prefix.length()) {
            return null;
        }
        String rest = s.substring(prefix.length());
        for (int i = 0; i < rest.length(); i++) {
            if (!Character.isDigit(rest.charAt(i))) {
                return null;
            }
        }
        try {
            return Integer.valueOf(rest);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A 64-bit hash of the string (null hashes to 0). */
    public static long getLongHash(String s) {
        long h = 1125899906842597L;
        if (s == null) {
            return 0;
        }
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    /** The expression with its bracketed units ([m], [rad], ...) taken out. */
    public static String removeUnits(String expr) {
        return expr == null ? null : expr.replaceAll("\\[[^\\]]*\\]", "").trim();
    }

    /** The name of the entities of dimension dim in a space of dimension sdim. */
    public static String getMeshEntityDescription(int sdim, int dim, boolean plural, boolean capital) {
        String s = EntityNames.getEntityName(sdim, dim, plural);
        return capital ? s : s.toLowerCase();
    }
}
