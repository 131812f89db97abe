/*
 * Builds a selection from other selections by union, intersection, difference or complement,
 * chosen by operationId. getSelectionInputProperties names the input properties for the chosen
 * operation, and updateSelectionFeatures reads them back by index, so both must agree on order.
 * Results are computed over all objects up to the current feature. They are either whole objects
 * or, when an entity dimension is set, per-object entity index lists aligned with that object
 * array.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.model.properties.PropBlock;

/**
 * Selection built by a set operation (union, intersection, difference or complement) of other
 * selections.
 */
public class GeomSequenceSetOperationSelection extends GeomSequenceNonExplicitSelection {

    public GeomSequenceSetOperationSelection(String id) {
        super(id);
    }
    
    @Override
    public String[] getSelectionInputProperties() {
        // Union, intersection and complement read one input property, while difference reads two,
        // with "add" at index 0 and "subtract" at index 1, the order updateSelectionFeatures
        // relies on. An unknown operationId gives null.
        if (operationId.equals("UnionSelection")) {
            return new String[] {"input"};
        } else if (operationId.equals("IntersectionSelection")) {
            return new String[] {"input"};
        } else if (operationId.equals("DifferenceSelection")) {
            return new String[] {"add", "subtract"};
        } else if (operationId.equals("ComplementSelection")) {
            return new String[] {"input"};
        }
        return null;
    }
    
    @Override
    public String getSelectionInputPropertyDescr(String propId) {
        // Only difference tells its properties apart; any propId other than "add" gets the
        // subtract description.
        if (operationId.equals("UnionSelection")) {
            return "Selections_to_add";
        } else if (operationId.equals("IntersectionSelection")) {
            return "Selections_to_intersect";
        } else if (operationId.equals("DifferenceSelection")) {
            return "add".equals(propId) ? "Selections_to_add" : "Selections_to_subtract";
        } else if (operationId.equals("ComplementSelection")) {
            return "Selections_to_invert";
        }
        return null;
    }
    
    @Override
    protected PropBlock[] usesImportedCache() {
        return new PropBlock[] {new GeomSelectionBuilder.GeometricLevel(),
                new GeomSelectionBuilder.InputEntitiesSimple(),
                new GeomSelectionBuilder.ResultingSelection()};
    }
    
    @Override
    protected void updateSelectionFeatures(boolean skip) {
        // With skip set, the output selection is neither created nor reset.
        if (skip) {
            return;
        }
        
        GeomObjectSelection output = getOrCreateOutputSelection();
        
        GeomObject[] objs = geomSequence.getObjectsUpToFeature(geomSequence.current());
        int entityDim = feature.getInt("entitydim");
        
        // An entitydim of -1 initializes the output without a dimension; any other value fixes the
        // entity dimension, which the getSelType switch below uses to choose whole-object or
        // per-entity results. Selection types other than OBJECT and OBJECTDIM leave the output
        // just initialized.
        if (entityDim == -1) {
            output.init();
        } else {
            output.init(entityDim);
        }
        
        if (operationId.equals("UnionSelection")) {
            switch (output.getSelType()) {
            case OBJECT:
                output.setObjects(
                    getMappedObjects(objs, getSelectionInputProperties()[0], false));
                break;
            case OBJECTDIM:
                output.setObjects(objs,
                    getMappedEntities(objs, getSelectionInputProperties()[0], entityDim));
                break;
            }
        } else if (operationId.equals("IntersectionSelection")) {
            switch (output.getSelType()) {
            case OBJECT:
                // The third argument is true only here, for intersection of whole objects; union,
                // difference and complement pass false.
                output.setObjects(
                    getMappedObjects(objs, getSelectionInputProperties()[0], true));
                break;
            case OBJECTDIM:
                output.setObjects(objs,
                    getCommonEntities(objs, getSelectionInputProperties()[0], entityDim));
                break;
            }
        } else if (operationId.equals("DifferenceSelection")) {
            switch (output.getSelType()) {
            case OBJECT:
                output.setObjects(ArrayUtil.subtractObjects(
                    getMappedObjects(objs, getSelectionInputProperties()[0], false),
                    getMappedObjects(objs, getSelectionInputProperties()[1], false)));
                break;
            case OBJECTDIM:
                // Both entity arrays are indexed in step with objs, so each must have at least
                // objs.length rows; row i of the result is entities1[i] passed through
                // ArrayUtil.subtract with entities2[i].
                int[][] entities1 = getMappedEntities(objs, getSelectionInputProperties()[0],
                                                      entityDim);
                int[][] entities2 = getMappedEntities(objs, getSelectionInputProperties()[1],
                                                      entityDim);
                int[][] result = new int[objs.length][];
                for (int i = 0; i < objs.length; i++) {
                    result[i] = ArrayUtil.subtract(entities1[i], entities2[i]);
                }
                output.setObjects(objs, result);
                break;
            }
        } else if (operationId.equals("ComplementSelection")) {
            switch (output.getSelType()) {
            case OBJECT:
                // For whole objects, the complement is objs minus the mapped input objects.
                output.setObjects(ArrayUtil.subtractObjects(objs,
                    getMappedObjects(objs, getSelectionInputProperties()[0], false)));
                break;
            case OBJECTDIM:
                // The base rows come from getEntityIndices for objs and entityDim, and the rows of
                // includedEntities are subtracted from them index by index, so both arrays must
                // align with objs.
                int[][] entitiesAll = getEntityIndices(objs, entityDim);
                int[][] includedEntities = getMappedEntities(objs, getSelectionInputProperties()[0],
                                                             entityDim);
                int[][] result = new int[objs.length][];
                for (int i = 0; i < objs.length; i++) {
                    result[i] = ArrayUtil.subtract(entitiesAll[i], includedEntities[i]);
                }
                output.setObjects(objs, result);
                break;
            }
        }
    }

    @Override
    public boolean isGeomCoordinateSelection() {
        return false;
    }

}
