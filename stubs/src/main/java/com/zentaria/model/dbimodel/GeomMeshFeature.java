// Stand-in for the Zentaria host's feature of a sequence built on a geometry (a base of mesh features): a feature with a build status.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;

public class GeomMeshFeature extends PropFeature {
    public GeomMeshFeature(String tag, IOperation operation) {
        super(tag, operation);
    }
}
