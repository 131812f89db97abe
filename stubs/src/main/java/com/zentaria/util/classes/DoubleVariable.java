// Stand-in for the Zentaria host's matrix value: holds a matrix and inverts it.
package com.zentaria.util.classes;

import com.zentaria.util.exceptions.FlException;

public class DoubleVariable {
    private final double[][] matrix;

    public DoubleVariable(double[][] matrix) {
        this.matrix = matrix;
    }

    public DoubleVariable inverse() {
        double[][] inv = new double[matrix.length][matrix.length];
        invert(matrix, inv);
        return new DoubleVariable(inv);
    }

    /** The matrix; dims, where it has room, receives its row and column counts. */
    public double[][] toArray(int[] dims) {
        if (dims.length > 0) {
            dims[0] = matrix.length;
        }
        if (dims.length > 1) {
            dims[1] = matrix.length == 0 ? 0 : matrix[0].length;
        }
        return matrix;
    }

    /** Writes the inverse of the square matrix m into inverse (Gauss-Jordan with partial pivoting). */
    private static void invert(double[][] m, double[][] inverse) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            if (a[p][c] == 0) {
                throw new FlException("Singular_matrix");
            }
            double[] t = a[c];
            a[c] = a[p];
            a[p] = t;
            double d = a[c][c];
            for (int j = 0; j < 2 * n; j++) {
                a[c][j] /= d;
            }
            for (int r = 0; r < n; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int j = 0; j < 2 * n; j++) {
                        a[r][j] -= f * a[c][j];
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], n, inverse[i], 0, n);
        }
    }
}
