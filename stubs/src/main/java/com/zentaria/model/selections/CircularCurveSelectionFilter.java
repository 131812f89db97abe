// Stand-in for the Zentaria host's filter for circular edges.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class CircularCurveSelectionFilter extends GeomObjectSelectionFilter {
    public CircularCurveSelectionFilter(GeomSequence sequence, GeomFeature feature) {
        super(sequence, feature, new int[] {1});
    }
}
