// Stand-in for the Zentaria host's list of problem features of a mesh feature, made by the plug-in's mesh operation provider.
package com.zentaria.model.dbimodel;

public class MeshProblemFeatureList extends MeshFeatureList {
    public MeshProblemFeatureList(ModelEntity container) {
        this("problem", container);
    }

    MeshProblemFeatureList(String tag, ModelEntity container) {
        super(tag, container);
    }

    @Override
    protected MeshFeature newFeature(String tag, String operationId) {
        return new MeshProblemFeature(tag, meshOperation(operationId));
    }
}
