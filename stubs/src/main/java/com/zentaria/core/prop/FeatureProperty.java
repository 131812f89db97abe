// Stand-in for the Zentaria host's feature property: names a feature whose sequence gives the coordinate names of a property.
package com.zentaria.core.prop;

import com.zentaria.model.dbimodel.PropFeature;

public class FeatureProperty {
    protected final PropFeature feature;

    public FeatureProperty(PropFeature feature, String description) {
        this.feature = feature;
    }
}
