// Stand-in for the Zentaria host's matrix value: holds a matrix and inverts it.
package com.zentaria.util.classes;

import com.zentaria.nativemph.util.MatrixUtil;

public class DoubleVariable {
    private final double[][] matrix;

    public DoubleVariable(double[][] matrix) {
        this.matrix = matrix;
    }

    public DoubleVariable inverse() {
        double[][] inv = new double[matrix.length][matrix.length];
        MatrixUtil.invert(matrix, inv);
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
}
