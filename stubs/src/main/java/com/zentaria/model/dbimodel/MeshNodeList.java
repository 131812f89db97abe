// Stand-in for the Zentaria host's export nodes and mesh data nodes of a mesh sequence, made by the plug-in's providers (MESHEXPORT, MESHDATA).
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshDataOperation;
import com.zentaria.model.operations.IMeshExportOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

public class MeshNodeList extends PropFeatureList<PropFeature> {
    private final OperationType type;

    MeshNodeList(String tag, MeshSequence sequence, OperationType type) {
        super(tag, sequence);
        this.type = type;
    }

    /** The node with the operation that the providers make for the id; a data operation must be one they allow. */
    @Override
    protected PropFeature newFeature(String tag, String operationId) {
        if (type == OperationType.MESHDATA && !Arrays.asList(allowedOperations(type)).contains(operationId)) {
            throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
        }
        IOperation op = createOperation(type, operationId);
        if (op instanceof IMeshExportOperation) {
            return new MeshExport(tag, (IMeshExportOperation) op);
        }
        if (op instanceof IMeshDataOperation) {
            return new PropFeature(tag, op);
        }
        throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
    }

    /** The operation initialises itself for the sequence (and the export node) and makes the property set, which is linked. */
    @Override
    protected void initFeature(PropFeature node) {
        MeshSequence sequence = (MeshSequence) getContainer();
        IOperation op = node.getOperation();
        if (op instanceof IMeshExportOperation) {
            ((IMeshExportOperation) op).initialize(sequence, (MeshExport) node);
        } else {
            ((IMeshDataOperation) op).initialize(sequence);
        }
        node.setPropSet(op.getPropSet());
    }
}
