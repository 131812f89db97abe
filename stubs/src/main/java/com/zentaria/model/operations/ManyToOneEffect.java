// Stand-in for the Zentaria host's side effect that marks a feature edited when one of its properties changes.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

public class ManyToOneEffect implements SideEffect {
    protected final PropFeature feature;

    public ManyToOneEffect(PropFeature feature, String propName) {
        this.feature = feature;
    }

    @Override
    public void activate(Property property) {
        if (feature != null && !feature.isInitializing()) {
            feature.setEdited();
        }
    }
}
