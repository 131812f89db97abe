// Stand-in for the Zentaria host's description of one coordinate of a feature's sequence: a base name followed by the coordinate's name.
package com.zentaria.core.coord;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

public abstract class CoordDescriptionBase implements PropAnnotationInfo.DescriptionProvider {
    protected final int index;
    protected final PropFeature key;
    protected final String baseName;

    protected CoordDescriptionBase(int index, PropFeature key, String baseName) {
        this.index = index;
        this.key = key;
        this.baseName = baseName;
    }

    /** The sequence whose coordinate is described. */
    protected abstract IGeomSequence getSequence();
}
