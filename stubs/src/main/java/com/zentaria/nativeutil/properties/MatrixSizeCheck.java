// Stand-in for the Zentaria host's matrix size check: refuses matrices whose row or column count is out of range.
package com.zentaria.nativeutil.properties;

import com.zentaria.core.coord.CoordStringsBase;

public class MatrixSizeCheck extends PropCheck {
    private final int minRows;
    private final int maxRows;
    private final int minColumns;
    private final int maxColumns;

    public MatrixSizeCheck(int minRows, int maxRows, int minColumns, int maxColumns) {
        this.minRows = minRows;
        this.maxRows = maxRows;
        this.minColumns = minColumns;
        this.maxColumns = maxColumns;
    }

    /** rows x columns exactly. */
    public MatrixSizeCheck(int rows, int columns) {
        this(rows, rows, columns, columns);
    }

    /** A fixed number of (named) rows and a range of columns. */
    public MatrixSizeCheck(int rows, int minColumns, int maxColumns, CoordStringsBase rowNames) {
        this(rows, rows, minColumns, maxColumns);
    }

    @Override
    boolean isValidMatrix(String[][] value) {
        if (value.length < minRows || value.length > maxRows) {
            return false;
        }
        for (String[] row : value) {
            if (row.length < minColumns || row.length > maxColumns) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String[] describeValid() {
        return new String[] {range(minRows, maxRows) + " x " + range(minColumns, maxColumns) + " matrix"};
    }

    private static String range(int min, int max) {
        return min == max ? Integer.toString(min) : min + ".." + max;
    }
}
