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
        for (ModelEntity e = getContainer(); e != null; e = e.getContainer()) {
            if (e instanceof GeomSequence) {
                return (GeomSequence) e;
            }
        }
        return null;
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

    @Override
    protected PropFeature newFeature(String tag, String operationId) {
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
