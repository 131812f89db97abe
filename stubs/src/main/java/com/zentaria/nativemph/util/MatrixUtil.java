// Stand-in for the Zentaria host's small matrix helpers.
package com.zentaria.nativemph.util;

import com.zentaria.util.exceptions.FlException;

public class MatrixUtil {
    // Gauss-Jordan inverse of the square matrix m, written to inverse.
    public static void invert(double[][] m, double[][] inverse) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            if (a[p][c] == 0) throw new FlException("Singular_matrix");
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            double d = a[c][c];
            for (int k = 0; k < 2 * n; k++) a[c][k] /= d;
            for (int r = 0; r < n; r++) {
                if (r == c || a[r][c] == 0) continue;
                double f = a[r][c];
                for (int k = 0; k < 2 * n; k++) a[r][k] -= f * a[c][k];
            }
        }
        for (int i = 0; i < n; i++) System.arraycopy(a[i], n, inverse[i], 0, n);
    }
}
