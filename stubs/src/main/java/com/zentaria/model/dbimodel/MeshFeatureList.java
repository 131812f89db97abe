// Stand-in for the Zentaria host's list of mesh features of a sequence (or of a feature), made by the plug-in's mesh operation provider.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.util.exceptions.FlException;

import java.util.List;

public class MeshFeatureList extends PropFeatureList<MeshFeature> {
    public MeshFeatureList(ModelEntity container) {
        super("feature", container);
    }

    MeshFeatureList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** The operations allowed in the list; in a feature's list of child features, the sub-operations the feature allows. */
    @Override
    public String[] allowedOperations(OperationType type) {
        if (getContainer() instanceof MeshFeature) {
            return ((MeshFeature) getContainer()).getOperation().getAllowedSubOperations();
        }
        return super.allowedOperations(type);
    }

    /**
     * Makes the feature of an operation that the provider allows in the sequence (an Import that starts an imported mesh
     * sequence is allowed there); another is refused. A feature's child features are not refused: the plug-in's builds
     * add and read children (Scale, FacePair) beyond the sub-operations that it offers.
     */
    @Override
    protected MeshFeature newFeature(String tag, String operationId) {
        IMeshOperation op = meshOperation(operationId);
        if (getContainer() instanceof MeshSequence) {
            MeshSequence seq = (MeshSequence) getContainer();
            boolean startsImport = size() == 0 && seq.getGeom().allowsMeshImportSequence() && "Import".equals(operationId);
            if (!startsImport && !List.of(allowedOperations(OperationType.MESH)).contains(operationId)) {
                throw new FlException("Operation_X_is_not_allowed_in_Y#" + operationId + "#" + seq.tag())
                        .addParameterPair("operation", operationId).addParameterPair("sequence", seq.tag());
            }
        }
        return new MeshFeature(tag, op);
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

    /** What the host does with a new feature in its list: the operation initialises it and makes its property set, which is linked, then sets its defaults and registers its event handlers. */
    static void initMeshFeature(MeshFeature feature) {
        MeshSequence seq = feature.getSequence();
        // an Import that starts a mesh sequence on an empty geometry makes it the host's imported mesh sequence, whose
        // geometry is the one its mesh defines
        if (feature.getContainer() == seq.feature() && seq.feature().size() == 1 && seq.getGeom().allowsMeshImportSequence()
                && "Import".equals(feature.getOperationID())) {
            seq.setType(MESH_TYPES.IMPORTED);
            seq.getGeom().defineByMesh(seq);
        }
        IMeshOperation op = feature.getOperation();
        op.initialize(feature.getSequence(), feature);
        feature.setPropSet(op.getPropSet());
        op.postCreateInit(feature);
        op.addEventHandlers(new EventManagerWrapper(feature), seq, feature);
    }
}
