// Stand-in for the Zentaria host's filter allowing the objects of the feature's sequence.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;

public class AllowedLastFeatureSelectionFilter extends GeomObjectSelectionFilter {
    public AllowedLastFeatureSelectionFilter(GeomFeature feature) {
        super(feature == null ? null : feature.getSequence(), feature);
    }
}
