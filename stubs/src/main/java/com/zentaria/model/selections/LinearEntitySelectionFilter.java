// Stand-in for the Zentaria host's filter for straight edges and planar faces.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class LinearEntitySelectionFilter extends GeomObjectSelectionFilter {
    public LinearEntitySelectionFilter(GeomSequence sequence, GeomFeature feature, int[] dims) {
        super(sequence, feature, dims);
    }
}
