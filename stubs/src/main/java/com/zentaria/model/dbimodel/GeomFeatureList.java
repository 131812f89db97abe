// Stand-in for the Zentaria host's list of geometry features of a sequence (or of a feature): made by the plug-in's geometry operations; its entries are read as PropFeature.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class GeomFeatureList<T extends GeomFeature> extends PropFeatureList<PropFeature> {
    public GeomFeatureList(ModelEntity container) {
        this("feature", container);
    }

    protected GeomFeatureList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** The features as geometry features (the host's own use). */
    public List<GeomFeature> geomFeatures() {
        List<GeomFeature> list = new ArrayList<>();
        for (PropFeature f : this) {
            list.add((GeomFeature) f);
        }
        return list;
    }

    /** The sequence this list is in. */
    public GeomSequence getSequence() {
        return enclosing(GeomSequence.class);
    }

    public GeomManager getGeomManager() {
        GeomSequence s = getSequence();
        return s == null ? null : s.geomManagerNative();
    }

    /** The feature of this list with the tag of the given feature (the given one when it is in no list here). */
    public GeomFeature getCorrespondingFeature(GeomFeature feature) {
        return feature != null && hasTag(feature.tag()) ? (GeomFeature) get(feature.tag()) : feature;
    }

    @Override
    public GeomFeature create(String tag, String operationId) {
        return (GeomFeature) super.create(tag, operationId);
    }

    @Override
    public GeomFeature createAfter(String tag, String operationId, String afterTag) {
        return (GeomFeature) super.createAfter(tag, operationId, afterTag);
    }

    /** The operations allowed in the list; in a feature's list of child features, the sub-operations the feature allows. */
    @Override
    public String[] allowedOperations(OperationType type) {
        if (getContainer() instanceof GeomFeature) {
            return ((GeomFeature) getContainer()).getOperation().getAllowedSubOperations();
        }
        return super.allowedOperations(type);
    }

    @Override
    protected PropFeature newFeature(String tag, String operationId) {
        if (getContainer() instanceof GeomFeature && !List.of(allowedOperations(OperationType.GEOMETRY)).contains(operationId)) {
            throw new FlException("Operation_X_is_not_allowed_in_Y#" + operationId + "#" + getContainer().tag())
                    .addParameterPair("operation", operationId).addParameterPair("feature", getContainer().tag());
        }
        IOperation op = createOperation(OperationType.GEOMETRY, operationId);
        if (!(op instanceof IGeomOperation)) {
            throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
        }
        return GeomFeature.make(tag, (IGeomOperation) op, operationId);
    }

    @Override
    protected void initFeature(PropFeature feature) {
        GeomFeature f = (GeomFeature) feature;
        IGeomOperation op = f.getOperation();
        op.initialize(getSequence(), f);
        f.setPropSet(op.getPropSet());
        linkIfBlock(f);
        op.postCreateInit();
    }

    /**
     * The host links the features of an If block as they are made: each refers to its If feature ("if", the If
     * itself for an If), and the If lists its branches (itself, its ElseIf and Else features) in "branches".
     */
    private void linkIfBlock(GeomFeature f) {
        String op = f.getOperationID();
        if (!"If".equals(op) && !"ElseIf".equals(op) && !"Else".equals(op) && !"EndIf".equals(op)) {
            return;
        }
        GeomFeature ifFeature = "If".equals(op) ? f : null;
        List<GeomFeature> list = geomFeatures();
        int depth = 0;
        for (int i = index(f.tag()) - 1; ifFeature == null && i >= 0; i--) {
            String o = list.get(i).getOperationID();
            if ("EndIf".equals(o)) {
                depth++;
            } else if ("If".equals(o)) {
                if (depth == 0) {
                    ifFeature = list.get(i);
                }
                depth--;
            }
        }
        if (ifFeature == null) {
            return;
        }
        f.set("if", ifFeature.tag());
        if (!"EndIf".equals(op)) {
            List<String> branches = new ArrayList<>(List.of(ifFeature.getStringArray("branches")));
            branches.add(f.tag());
            ifFeature.set("branches", branches.toArray(new String[0]));
        }
    }

    /** A copy of a feature of this list under a new tag, with the same operation and values, after the original. */
    public GeomFeature copy(String tag, String sourceTag) {
        PropFeature source = get(sourceTag);
        GeomFeature copy = createAfter(tag, source.getOperationID(), sourceTag);
        for (PropValue v : source.getPropValues()) {
            if (copy.hasProperty(v.getPropertyName())) {
                copy.prop(v.getPropertyName()).set(v.getStringMatrix());
            }
        }
        return copy;
    }

    /** Removes a feature without the checks a user's removal has. */
    public void internalRemove(String tag) {
        get(tag).container = null;
        removeRaw(tag);
    }
}
