// Stand-in for the Zentaria host's transform properties: the rotation properties of a transform (see RotationPropUtil).
package com.zentaria.core.transform;

import com.zentaria.core.prop.FeatureProperty;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.interfaces.IUnitConverter;

public final class TransformPropFactory {
    public static Property[] create(IUnitConverter uAngle, Object unused, String[] coordNames, FeatureProperty dynamicCoordNames,
            String prefix, PropFeature feature, Property rotProp) {
        return RotationPropUtil.createRotationProps(uAngle, unused, coordNames, dynamicCoordNames, prefix, feature, rotProp);
    }
}
