// Stand-in for the Zentaria host's mesh problem feature: an error or warning that a mesh feature's build left (its details are problem features too).
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshOperation;

public class MeshProblemFeature extends MeshFeature {
    public MeshProblemFeature(String tag, IMeshOperation operation) {
        super(tag, operation);
    }

    @Override
    MeshFeatureList newFeatureList() {
        return new MeshProblemFeatureList("feature", this);
    }

    @Override
    public MeshProblemFeatureList feature() {
        return (MeshProblemFeatureList) super.feature();
    }
}
