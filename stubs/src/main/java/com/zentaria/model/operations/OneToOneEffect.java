// Stand-in for the Zentaria host's side effect that marks a feature edited when a property changes.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

public class OneToOneEffect implements SideEffect {
    protected final PropFeature feature;
    private String targetProp;
    private String targetValue;

    public OneToOneEffect(PropFeature feature) {
        this.feature = feature;
    }

    /** Makes the effect set another property of the feature to a value when it is activated. */
    public void init(String prop, String value) {
        targetProp = prop;
        targetValue = value;
    }

    @Override
    public void activate(Property property) {
        if (feature != null && !feature.isInitializing()) {
            if (targetProp != null && feature.hasProperty(targetProp)) {
                feature.set(targetProp, targetValue);
            }
            feature.setEdited();
        }
    }
}
