// Stand-in for the Zentaria host's matrix helpers: shape checks and flattening.
package com.zentaria.util.methods;

public final class MatrixUtil {
    /** Non-empty and rectangular. */
    public static boolean isValidMatrix(double[][] m) {
        if (m == null || m.length == 0 || m[0] == null || m[0].length == 0) {
            return false;
        }
        for (double[] row : m) {
            if (row == null || row.length != m[0].length) {
                return false;
            }
        }
        return true;
    }

    public static int elementCount(double[][] m) {
        int n = 0;
        for (double[] row : m) {
            n += row.length;
        }
        return n;
    }

    /** The rows one after the other. */
    public static double[] flatten(double[][] m) {
        double[] r = new double[elementCount(m)];
        int k = 0;
        for (double[] row : m) {
            System.arraycopy(row, 0, r, k, row.length);
            k += row.length;
        }
        return r;
    }

    /** The inverse of flatten: rows rows of equal length. */
    public static double[][] reshape(int rows, double[] data) {
        int cols = data.length / rows;
        double[][] r = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(data, i * cols, r[i], 0, cols);
        }
        return r;
    }
}
