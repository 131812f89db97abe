// Stand-in for the Zentaria host's model entity helpers: entity paths, feature numbers, default names, and what a copy of a feature takes with it.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.CopyPasteInfo;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;

import java.util.Collection;

public final class ModelEntityUtil {
    /** The path of an entity: the tags from the model down to it, separated by '/' (lists left out). */
    public static String getEntityPath(ModelEntity entity) {
        StringBuilder b = new StringBuilder();
        for (ModelEntity e = entity; e != null && e.getContainer() != null; e = e.getContainer()) {
            if (!(e instanceof ModelEntityList)) {
                b.insert(0, "/" + e.tag());
            }
        }
        return b.toString();
    }

    /** The number of a feature among the features of its operation in its list (1-based), or 0. */
    public static int getFeatureNumber(GeomFeature feature) {
        int n = 0;
        if (feature.getSequence() == null) {
            return 0;
        }
        for (GeomFeature f : feature.getSequence().feature().geomFeatures()) {
            if (java.util.Objects.equals(f.getOperationID(), feature.getOperationID())) {
                n++;
            }
            if (f == feature) {
                return n;
            }
        }
        return 0;
    }

    /** Gives an entity its default label (the key's text with a number when asked for). */
    public static void initializeDefaultName(ModelEntity entity, String labelKey, boolean numbered) {
        entity.label(numbered ? labelKey + " " + entity.tag() : labelKey);
    }

    /**
     * Adds an entity that a copied feature refers to, to the entities copied with it.
     * @return whether it was not there yet
     */
    public static boolean addCopiedReference(GeomFeature source, Collection<PrimitiveModelEntity> objects, CopyPasteInfo info,
            ModelEntity reference, String referencePath) {
        if (objects.contains(reference)) {
            return false;
        }
        objects.add(reference);
        info.addReferenceSetting(getEntityPath(source), referencePath);
        return true;
    }

    /** Adds the model parameters a subsequence uses to the copied entities (the stand-in's parameters are not entities). */
    public static void collectGlobalParameters(GeomSubsequence subsequence, Collection<PrimitiveModelEntity> objects,
            CopyPasteInfo info) {
    }
}
