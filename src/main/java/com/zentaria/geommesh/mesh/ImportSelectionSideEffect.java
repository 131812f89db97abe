/*
 * When the watched property changes, this side effect refreshes the import's selections by calling
 * updateSelections with false, and it does not keep the feature argument.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

public class ImportSelectionSideEffect implements SideEffect {
    private final MeshImport mi;

    public ImportSelectionSideEffect(MeshFeature feature, MeshImport mi) {
        this.mi = mi;
    }

    @Override
    public void activate(Property property) {
        this.mi.updateSelections(false);
    }
}
