package com.zentaria.geommesh.mesh;

import com.zentaria.core.prop.FeatureProperty;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;

/**
 * Feature property that gives access to the geometry of a mesh feature's sequence.
 *
 */
public class GeomFeatureProperty extends FeatureProperty
{

    /**
     * @param feature The feature owning this property.
     * @param description The property string.
     */
    public GeomFeatureProperty(PropFeature feature, String description)
    {
        super(feature, description);
    }

    /**
     * Returns null when no owning feature is set, otherwise the geometry of the feature's
     * sequence. The cast assumes the owner is a MeshFeature.
     */
    protected IGeomSequence getGeomSequence()
    {
        IGeomSequence gfif = null;
        MeshFeature mf = (MeshFeature) feature;
        if (mf != null) {
            gfif = mf.getSequence().getGeom();
        }
        return gfif;
    }
    
}
