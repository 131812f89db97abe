// Stand-in for the Zentaria host's geometry feature reference check: "none" or the tag of a feature in a feature list.
package com.zentaria.model.properties;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;

public class GeomFeatureReferenceCheck extends ModelEntityReferenceCheck<GeomFeature> {
    public GeomFeatureReferenceCheck(PropFeature baseFeature, ModelEntityList<GeomFeature> features, String referenceName,
            ModelEntity mainEntity, String[] dependentProperties) {
        super(baseFeature, features, referenceName, mainEntity, dependentProperties);
    }

    @Override
    public void handleRemove(PropFeature feature, String propName) {
        feature.set(propName, "none");
    }
}
