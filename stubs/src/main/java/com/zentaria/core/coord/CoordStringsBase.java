// Stand-in for the Zentaria host's coordinate names of a feature's sequence: a base name followed by each coordinate's name.
package com.zentaria.core.coord;

import com.zentaria.core.prop.FeatureProperty;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

public abstract class CoordStringsBase extends FeatureProperty implements PropAnnotationInfo.StringProvider {
    protected final PropFeature key;
    protected final String baseName;

    protected CoordStringsBase(PropFeature key, String baseName) {
        super(key, baseName);
        this.key = key;
        this.baseName = baseName;
    }

    /** The sequence whose coordinates are named. */
    protected abstract IGeomSequence getSequence();
}
