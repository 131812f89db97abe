// Stand-in for the Zentaria host's list of mesh features of a sequence (or of a feature), made by the plug-in's mesh operation provider.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.exceptions.FlException;

public class MeshFeatureList extends PropFeatureList<MeshFeature> {
    public MeshFeatureList(ModelEntity container) {
        super("feature", container);
    }

    MeshFeatureList(String tag, ModelEntity container) {
        super(tag, container);
    }

    @Override
    protected MeshFeature newFeature(String tag, String operationId) {
        return new MeshFeature(tag, meshOperation(operationId));
    }

    @Override
    protected void initFeature(MeshFeature feature) {
        initMeshFeature(feature);
    }

    /** The mesh operation (OperationType.MESH) that the plug-in's providers make for the id. */
    static IMeshOperation meshOperation(String operationId) {
        IOperation op = createOperation(OperationType.MESH, operationId);
        if (!(op instanceof IMeshOperation)) {
            throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
        }
        return (IMeshOperation) op;
    }

    /** What the host does with a new feature in its list: the operation initialises it and makes its property set, which is linked, then sets its defaults. */
    static void initMeshFeature(MeshFeature feature) {
        MeshSequence seq = feature.getSequence();
        // an Import that starts a mesh sequence on an empty geometry makes it the host's imported mesh sequence, whose
        // geometry is the one its mesh defines
        if (feature.getContainer() == seq.feature() && seq.feature().size() == 1 && seq.getGeom().allowsMeshImportSequence()
                && "Import".equals(feature.getOperationID())) {
            seq.setType(MESH_TYPES.IMPORTED);
            seq.getGeom().setSequenceType(GEOMSEQUENCE_TYPES.DEFINED_BY_MESH);
        }
        IMeshOperation op = feature.getOperation();
        op.initialize(feature.getSequence(), feature);
        feature.setPropSet(op.getPropSet());
        op.postCreateInit(feature);
    }
}
