// Stand-in for the Zentaria host's axis property builder: adds the axis properties of a selection or primitive.
package com.zentaria.core.props;

import com.zentaria.core.coord.CoordStringsBase;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

public final class AxisPropBuilder {
    /** Registers the axis properties as AxisProps does. */
    public static void addAxisProps(IUnitConverter angleConverter, UnitCheck angleCheck, PropCheck axisCheck,
            CoordStringsBase coordNames, String prefix, PropFeature feature, PropSet props) {
        props.registerProp(AxisProps.createAxisProp(angleConverter, angleCheck, axisCheck, prefix, feature));
    }
}
