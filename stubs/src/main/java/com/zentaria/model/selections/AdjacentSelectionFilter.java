// Stand-in for the Zentaria host's filter for entities of one dimension adjacent to the selection of another property.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class AdjacentSelectionFilter extends GeomObjectSelectionFilter {
    public AdjacentSelectionFilter(GeomSequence sequence, GeomFeature feature, int entityDim, String adjacentTo) {
        super(sequence, feature, new int[] {entityDim});
    }
}
