// Stand-in for the Zentaria host's map operation (of a mesh sequence or a coupling operator): it sets a mapping between source and destination entities.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.GeomBuildOptions;

public interface IMapOperation extends IOperation {
    /** Puts the feature's mapping into the options that the mesher gets. */
    void getMappingProp(PropFeature feature, GeomBuildOptions options);

    /** Swaps the feature's source and destination selections. */
    void switchSelections(PropFeature feature);
}
