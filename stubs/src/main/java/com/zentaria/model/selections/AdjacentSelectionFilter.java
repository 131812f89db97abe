// Stand-in for the Zentaria host's filter for entities of one dimension adjacent to the selection of another property.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class AdjacentSelectionFilter extends GeomObjectSelectionFilter {
    private final String adjacentTo;

    public AdjacentSelectionFilter(GeomSequence sequence, GeomFeature feature, int entityDim, String adjacentTo) {
        super(sequence, feature, new int[] {entityDim});
        this.adjacentTo = adjacentTo;
    }

    /** The property whose selection the entities must be adjacent to. */
    public String getAdjacentTo() {
        return adjacentTo;
    }
}
