// Stand-in for the Zentaria host's array helpers: plain vector, matrix and set operations on arrays.
package com.zentaria.util.methods;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ArrayUtil {
    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(Class<?> component, int n) {
        return (T[]) Array.newInstance(component, n);
    }

    private static <T> T[] fromList(T[] like, List<T> list) {
        return list.toArray(newArray(like.getClass().getComponentType(), list.size()));
    }

    // ---- membership and search

    public static boolean contains(Object[] a, Object x) {
        return indexOf(a, x) >= 0;
    }

    public static boolean contains(int[] a, int x) {
        return indexOf(a, x) >= 0;
    }

    public static boolean containsString(String[] a, String x) {
        return contains(a, x);
    }

    public static boolean containsItem(Object[] a, Object x) {
        return contains(a, x);
    }

    public static boolean containsInt(int[] a, int x) {
        return contains(a, x);
    }

    public static int indexOf(Object[] a, Object x) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (x == null ? a[i] == null : x.equals(a[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOf(int[] a, int x) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == x) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ---- building arrays

    /** first, first+step, ... up to and including last. */
    public static int[] range(int first, int step, int last) {
        if (step == 0 || (last - first) / step < 0) {
            return new int[0];
        }
        int[] r = new int[(last - first) / step + 1];
        for (int i = 0; i < r.length; i++) {
            r[i] = first + i * step;
        }
        return r;
    }

    public static int[] rangeArray(int first, int step, int last) {
        return range(first, step, last);
    }

    public static int[] takeFirst(int first, int step, int last) {
        return range(first, step, last);
    }

    public static double[] filled(int n, double v) {
        double[] r = new double[n];
        Arrays.fill(r, v);
        return r;
    }

    public static int[] filled(int n, int v) {
        int[] r = new int[n];
        Arrays.fill(r, v);
        return r;
    }

    public static int[] filledArray(int n, int v) {
        return filled(n, v);
    }

    public static double[] fill(int n, double v) {
        return filled(n, v);
    }

    public static double[] constantArray(int n, double v) {
        return filled(n, v);
    }

    public static double[] scaleVector(int n, double v) {
        return filled(n, v);
    }

    public static void fill(double[][] m, double v) {
        for (double[] row : m) {
            Arrays.fill(row, v);
        }
    }

    public static int[][] deepCopy(int[][] m) {
        if (m == null) {
            return null;
        }
        int[][] r = new int[m.length][];
        for (int i = 0; i < m.length; i++) {
            r[i] = m[i] == null ? null : m[i].clone();
        }
        return r;
    }

    // ---- concatenation and parts

    public static int[] concat(int[]... arrays) {
        int n = 0;
        for (int[] a : arrays) {
            n += a == null ? 0 : a.length;
        }
        int[] r = new int[n];
        int k = 0;
        for (int[] a : arrays) {
            if (a != null) {
                System.arraycopy(a, 0, r, k, a.length);
                k += a.length;
            }
        }
        return r;
    }

    @SafeVarargs
    public static <T> T[] concat(T[]... arrays) {
        List<T> list = new ArrayList<>();
        for (T[] a : arrays) {
            if (a != null) {
                list.addAll(Arrays.asList(a));
            }
        }
        // the element type of the first array (a generic caller's varargs array is an Object[][])
        Class<?> type = arrays.getClass().getComponentType().getComponentType();
        for (T[] a : arrays) {
            if (a != null) {
                type = a.getClass().getComponentType();
                break;
            }
        }
        return list.toArray(newArray(type, list.size()));
    }

    public static <T> T[] concatObjects(T[][] arrays) {
        return concat(arrays);
    }

    public static <T> T[] concatenate(T[][] arrays) {
        return concat(arrays);
    }

    /** a followed by the elements of b from index start on. */
    public static <T> T[] concatArrays(T[] a, T[] b, int start) {
        return concat(a, Arrays.copyOfRange(b, start, b.length));
    }

    /** Elements from (inclusive) to to (exclusive). */
    public static <T> T[] subArray(T[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    public static int[] subArray(int[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    public static <T> T[] copyRange(T[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    public static <T> T[] select(T[] a, int[] indices) {
        T[] r = newArray(a.getClass().getComponentType(), indices.length);
        for (int i = 0; i < indices.length; i++) {
            r[i] = a[indices[i]];
        }
        return r;
    }

    public static <T> T[][] subMatrix(T[][] m, int[] rows, int[] cols) {
        T[][] r = newArray(m.getClass().getComponentType(), rows.length);
        for (int i = 0; i < rows.length; i++) {
            r[i] = select(m[rows[i]], cols);
        }
        return r;
    }

    public static String[] column(String[][] m, int c) {
        String[] r = new String[m.length];
        for (int i = 0; i < m.length; i++) {
            r[i] = m[i][c];
        }
        return r;
    }

    public static void reverse(Object[] a, int from, int to) {
        for (int i = from, j = to - 1; i < j; i++, j--) {
            Object t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    public static double[] reversed(double[] a) {
        if (a == null) {
            return null;
        }
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[a.length - 1 - i];
        }
        return r;
    }

    // ---- sets

    public static int[] unique(int[] a) {
        return Arrays.stream(a).distinct().sorted().toArray();
    }

    public static int[] union(int[] a, int[] b) {
        return unique(concat(a, b));
    }

    public static int[] intersection(int[] a, int[] b) {
        return Arrays.stream(unique(a)).filter(x -> contains(b, x)).toArray();
    }

    public static <T> T[] intersection(T[] a, T[] b) {
        List<T> list = new ArrayList<>();
        for (T x : a) {
            if (contains(b, x) && !list.contains(x)) {
                list.add(x);
            }
        }
        return fromList(a, list);
    }

    /** The elements of a that are not in b, in a's order. */
    public static int[] difference(int[] a, int[] b) {
        return Arrays.stream(a).filter(x -> !contains(b, x)).toArray();
    }

    public static int[] setDifference(int[] a, int[] b) {
        return difference(a, b);
    }

    public static int[] subtract(int[] a, int[] b) {
        return difference(a, b);
    }

    public static <T> T[] difference(T[] a, T[] b) {
        List<T> list = new ArrayList<>();
        for (T x : a) {
            if (!contains(b, x)) {
                list.add(x);
            }
        }
        return fromList(a, list);
    }

    public static <T> T[] subtractObjects(T[] a, T[] b) {
        return difference(a, b);
    }

    public static <T> T[] remove(T[] a, T[] b) {
        return difference(a, b);
    }

    public static <T> T[] removeAll(T[] a, T[] b) {
        return difference(a, b);
    }

    // ---- integer arithmetic

    public static int[] add(int[] a, int s) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + s;
        }
        return r;
    }

    public static int[] addOffset(int[] a, int s) {
        return add(a, s);
    }

    public static int[] addScalar(int[] a, int s) {
        return add(a, s);
    }

    public static int[] addToEach(int[] a, int s) {
        return add(a, s);
    }

    public static int[] addToAll(int[] a, int s) {
        return add(a, s);
    }

    public static int[] offset(int[] a, int s) {
        return add(a, s);
    }

    public static int max(int[] a) {
        int m = Integer.MIN_VALUE;
        for (int x : a) {
            m = Math.max(m, x);
        }
        return m;
    }

    public static int min(int[] a) {
        int m = Integer.MAX_VALUE;
        for (int x : a) {
            m = Math.min(m, x);
        }
        return m;
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int x : a) {
            s += x;
        }
        return s;
    }

    public static int product(int[] a) {
        int p = 1;
        for (int x : a) {
            p *= x;
        }
        return p;
    }

    // ---- vectors

    public static double[] add(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + b[i];
        }
        return r;
    }

    public static double[] subtract(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] - b[i];
        }
        return r;
    }

    public static double[] scale(double[] a, double s) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] * s;
        }
        return r;
    }

    public static double[] multiply(double[] a, double s) {
        return scale(a, s);
    }

    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    public static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    public static double magnitude(double[] a) {
        return norm(a);
    }

    public static double distance(double[] a, double[] b) {
        return norm(subtract(a, b));
    }

    /** Scales a to unit length in place (a zero vector is left as it is). */
    public static void normalize(double[] a) {
        double n = norm(a);
        if (n > 0) {
            for (int i = 0; i < a.length; i++) {
                a[i] /= n;
            }
        }
    }

    public static double maxAbs(double[] a) {
        double m = 0;
        for (double x : a) {
            m = Math.max(m, Math.abs(x));
        }
        return m;
    }

    public static double maxAbs(double[][] m) {
        double r = 0;
        for (double[] row : m) {
            r = Math.max(r, maxAbs(row));
        }
        return r;
    }

    /** Whether the points agree within tol, absolutely or (relative) scaled by the larger norm. */
    public static boolean pointsEqual(double[] a, double[] b, double tol, boolean relative) {
        if (a.length != b.length) {
            return false;
        }
        double t = relative ? tol * Math.max(norm(a), norm(b)) : tol;
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > t) {
                return false;
            }
        }
        return true;
    }

    // ---- comparisons

    public static boolean isEqual(double a, double b, double tol) {
        return a == b || Double.isNaN(a) && Double.isNaN(b) || Math.abs(a - b) <= tol; // NaN equals NaN, as in Arrays.equals
    }

    public static boolean isEqualArray(double[] a, double[] b, double tol) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (!isEqual(a[i], b[i], tol)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEqualMatrix(double[][] a, double[][] b, double tol) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (!isEqualArray(a[i], b[i], tol)) {
                return false;
            }
        }
        return true;
    }

    public static boolean approxEquals(double a, double b, double tol) {
        return isEqual(a, b, tol);
    }

    public static boolean approxEqualsArray(double[] a, double[] b, double tol) {
        return isEqualArray(a, b, tol);
    }

    public static boolean approxEqualsMatrix(double[][] a, double[][] b, double tol) {
        return isEqualMatrix(a, b, tol);
    }

    public static boolean deepEquals(int[][][] a, int[][][] b) {
        return Arrays.deepEquals(a, b);
    }

    public static boolean hasEqualLengths(double[][] m) {
        for (double[] row : m) {
            if (row.length != m[0].length) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRectangular(double[][] m) {
        return m != null && hasEqualLengths(m);
    }

    // ---- matrices

    public static double[][] multiply(double[][] a, double[][] b) {
        double[][] r = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                double s = 0;
                for (int k = 0; k < b.length; k++) {
                    s += a[i][k] * b[k][j];
                }
                r[i][j] = s;
            }
        }
        return r;
    }

    public static double[][] matrixMultiply(double[][] a, double[][] b) {
        return multiply(a, b);
    }

    public static double[][] transpose(double[][] m) {
        int cols = m.length == 0 ? 0 : m[0].length;
        double[][] r = new double[cols][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < cols; j++) {
                r[j][i] = m[i][j];
            }
        }
        return r;
    }

    public static double[][] transposeDoubles(double[][] m) {
        return transpose(m);
    }

    /** Coordinates given per axis (one row per axis) as one row per point. */
    public static double[][] toPoints(double[][] coords) {
        return transpose(coords);
    }

    public static String[][] transposeStrings(String[][] m) {
        int cols = m.length == 0 ? 0 : m[0].length;
        String[][] r = new String[cols][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < cols; j++) {
                r[j][i] = m[i][j];
            }
        }
        return r;
    }

    // ---- conversions

    public static int[] toIntArray(Integer[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i];
        }
        return r;
    }

    public static int[] toIntArray(int[] a) {
        return a == null ? null : a.clone();
    }

    public static int[] collectionToIntArray(Collection<?> c) {
        int[] r = new int[c.size()];
        int i = 0;
        for (Object o : c) {
            r[i++] = ((Number) o).intValue();
        }
        return r;
    }

    public static double[] toDoubleArray(Double[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i];
        }
        return r;
    }

    public static double[][] toDoubleMatrix(String[][] m) {
        double[][] r = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            r[i] = new double[m[i].length];
            for (int j = 0; j < m[i].length; j++) {
                r[i][j] = Double.parseDouble(m[i][j].trim());
            }
        }
        return r;
    }

    public static String[] toStringArray(int[] a) {
        String[] r = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Integer.toString(a[i]);
        }
        return r;
    }
}
