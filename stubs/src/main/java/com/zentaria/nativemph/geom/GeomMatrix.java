// Stand-in for the Zentaria host's work plane matrix conversion: the plane's three points (columns) to its homogeneous frame transform.
package com.zentaria.nativemph.geom;

import com.zentaria.util.exceptions.FlException;

public class GeomMatrix {
    private final double[][] matrix;

    private GeomMatrix(double[][] matrix) {
        this.matrix = matrix;
    }

    public static GeomMatrix create(double[][] matrix) {
        return new GeomMatrix(matrix);
    }

    /**
     * The 4x4 transform from the plane's local coordinates to global ones: columns the unit x-, y- and z-axis and the
     * origin, last row 0 0 0 1. A matrix that holds no frame (a face or edge frame, not computed) has none to give.
     */
    public double[][] toTransform() {
        if (matrix.length < 3 || matrix[0].length < 3) {
            throw new FlException("Work_plane_frame_not_computed");
        }
        double[] o = CoordTransform.column(matrix, 0);
        CoordTransform frame = new CoordTransform(o, CoordTransform.sub(CoordTransform.column(matrix, 1), o),
                CoordTransform.sub(CoordTransform.column(matrix, 2), o));
        return frame.toTransform();
    }
}
