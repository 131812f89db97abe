// Stand-in for the Zentaria host's work plane feature: a geometry feature with its own 2D sequence (drawn in the plane).
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;

public class WorkPlaneFeature extends GeomFeature {
    private final GeomSequence sequence2D;

    WorkPlaneFeature(String tag, IGeomOperation operation, String operationId) {
        super(tag, operation, operationId);
        sequence2D = new GeomSequence("geom", 2);
        sequence2D.setSequenceType(GEOMSEQUENCE_TYPES.WORK_PLANE);
        sequence2D.container = this;
    }

    /** The work plane's 2D sequence. */
    public GeomSequence getSequence2D() {
        return sequence2D;
    }

    @Override
    public GeomSequence geom() {
        return sequence2D;
    }

    /** The plane's matrix, as the work plane operation gives it. */
    public double[][] getWorkPlaneMatrix() {
        return getOperation().getWorkPlaneMatrix();
    }
}
