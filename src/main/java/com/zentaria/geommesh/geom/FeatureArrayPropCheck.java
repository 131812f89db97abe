/*
 * Validates array properties that refer to geometry features by tag. The allowed values are all
 * tags in the feature list of the property's own sequence, and resolution looks each tag up in
 * that same list. getAllowedEntities returns null, so no separate entity list is offered.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferenceArrayPropCheck;

import java.util.ArrayList;
import java.util.List;

public class FeatureArrayPropCheck extends ReferenceArrayPropCheck {

    public FeatureArrayPropCheck(PropFeature feature, GeomFeatureList<? extends GeomFeature> featureRefs) {
        super(feature, featureRefs);
    }

    @Override
    public String[] getAllowedValues() {
        return ((GeomFeature)propFeature).getSequence().feature().tags();
    }
    @Override
    public List<ModelEntity> getAllowedEntities() {
        return null;
    }

    @Override
    public List<ModelEntity> resolveEntities(String[] tags) {
        List<ModelEntity> resolved = new ArrayList<ModelEntity>();
	GeomFeatureList feat = ((GeomFeature)propFeature).getSequence().feature();
	for (String tag : tags) {
	    // No check against getAllowedValues is made here; the result has one entry per tag, in
	    // input order.
	    resolved.add( (GeomFeature)feat.get(tag) );
	}
	return resolved;
    }

    /**
     * Returns a human-readable description of the valid values for the property.
     */
    public String[] describeValid() {
        return new String[] { "A_reference_to_a_geometry_feature" };
    }
}
