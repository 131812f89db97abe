// Stand-in for the Zentaria host's filter for edges spanning a plane.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class PlaneSpanningCurveFilter extends GeomObjectSelectionFilter {
    public PlaneSpanningCurveFilter(GeomSequence sequence, GeomFeature feature) {
        super(sequence, feature, new int[] {1});
    }
}
