/*
 * Supplies operations for the mesh module through IOperationProvider, dispatching on the operation
 * type. Mesh data and export types get their own operation classes, mesh types are resolved by
 * name through MeshOperationID, and other types get null. The static helpers feed the GUI list,
 * which is empty for a locked mesh and depends on whether the sequence already holds an
 * import-type feature.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshFeatureList;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;

import java.util.Iterator;

public class MeshOperationProvider implements IOperationProvider {
    /**
     * Mesh data sequences allow only Enrich. For mesh sequences, the container of input must be a
     * MeshSequence, whose space dimension and generating flag select the names; a null input
     * throws.
     */
    public String[] getAllowedSequenceOperations(OperationType type, ModelEntityList<?> input) {
        if (type == OperationType.MESHDATA) {
            return new String[]{"Enrich"};
        }
        if (type != OperationType.MESH) {
            return null;
        }
        if (input == null) {
            throw new RuntimeException("Bad parameters for getting allowed operations");
        }
        return MeshOperationID.getOperationNames(((MeshSequence) input.getContainer()).getSDim(), ((MeshSequence) input.getContainer()).isGeneratingSequence());
    }

    public static String[] getGUIOperations(MeshSequence sequence, MeshFeature insertAfter) {
        if (sequence.isLockedMesh()) {
            return new String[0];
        }
        // A null insertAfter is passed on as an empty tag.
        return MeshOperationID.getGuiOperationNames(sequence.getSDim(), sequence.isGeneratingSequence(), hasImportFeature(sequence, insertAfter == null ? "" : insertAfter.tag()));
    }

    /**
     * Returns null when no constant carries the name.
     */
    public static MeshOperationID.ID getOperationID(String metaData) {
        for (MeshOperationID.ID id : MeshOperationID.ID.values()) {
            if (id.matchesName(metaData)) {
                return id;
            }
        }
        return null;
    }

    public IOperation create(OperationType type, String name) {
        if (type.equals(OperationType.MESHDATA)) {
            return new MeshDataOperation(name);
        }
        if (type.equals(OperationType.MESHEXPORT)) {
            return new MeshFileExporter(name);
        }
        if (!type.equals(OperationType.MESH)) {
            return null;
        }
        return MeshOperationID.createOperation(name);
    }

    /**
     * Returns true when any feature's operation is Import or CreateVertices, and false for an
     * empty list. Each feature's operation is cast to MeshOperation, so any other operation type
     * there throws ClassCastException.
     */
    public static boolean hasImportFeature(MeshSequence sequence, String insertAfterTag) {
        MeshFeatureList list = sequence.feature();
        if (list.size() == 0 && !sequence.getGeom().allowsMeshImportSequence()) {
            return false;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            PropFeature feature = (PropFeature) it.next();
            MeshOperation operation = (MeshOperation) feature.getOperation();
            String operName = operation.getID();
            if (MeshOperationID.ID.IMPORT.matchesName(operName) || MeshOperationID.ID.CREATEVERTICES.matchesName(operName)) {
                return true;
            }
        }
        return false;
    }
}
