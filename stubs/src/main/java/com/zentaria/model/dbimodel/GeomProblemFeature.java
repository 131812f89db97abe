// Stand-in for the Zentaria host's problem feature: a warning or error under a geometry feature.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;

public class GeomProblemFeature extends GeomFeature {
    GeomProblemFeature(String tag, IGeomOperation operation, String operationId) {
        super(tag, operation, operationId);
    }

    /** The kind of problem: the operation id it was made with. */
    public String getType() {
        return getOperationID();
    }

    /** The mesh sequence the problem is shown on (none for geometry problems). */
    public MeshSequence getShowMeshContext() {
        return null;
    }
}
