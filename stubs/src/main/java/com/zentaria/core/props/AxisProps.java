// Stand-in for the Zentaria host's axis properties: an axis given by Cartesian components or spherical angles.
package com.zentaria.core.props;

import com.zentaria.core.coord.CoordStringsBase;
import com.zentaria.core.prop.FeatureProperty;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.interfaces.IUnitConverter;

public final class AxisProps {
    public static void addAxisProps(IUnitConverter angleConverter, UnitCheck angleCheck, PropCheck axisCheck,
            FeatureProperty coordNames, String prefix, PropFeature feature, PropSet props) {
        props.registerProp(createAxisProp(angleConverter, angleCheck, axisCheck, prefix, feature));
    }

    public static void registerAxisProps(IUnitConverter angleConverter, UnitCheck angleCheck, PropCheck axisCheck,
            CoordStringsBase coordNames, String prefix, PropFeature feature, PropSet props) {
        props.registerProp(createAxisProp(angleConverter, angleCheck, axisCheck, prefix, feature));
    }

    /**
     * prefix+"axistype": "cartesian" with the components prefix+"ax3" (default 0 0 1), or "spherical" with the
     * angles prefix+"ax2" (default 0 0).
     */
    static ChoiceProp createAxisProp(IUnitConverter angleConverter, UnitCheck angleCheck, PropCheck axisCheck, String prefix,
            PropFeature feature) {
        ChoiceProp axisType = new ChoiceProp(prefix + "axistype", "Axis_type", "cartesian", new String[] {"cartesian", "spherical"},
                new String[] {"Cartesian", "Spherical"});
        axisType.registerProp("cartesian", new VectorProp(prefix + "ax3", "Axis", new String[] {"0", "0", "1"}, axisCheck));
        axisType.registerProp("spherical", new VectorProp(prefix + "ax2", "Axis", new String[] {"0", "0"},
                angleCheck != null ? angleCheck : angleCheck(angleConverter, feature)));
        return axisType;
    }

    static UnitCheck angleCheck(IUnitConverter angleConverter, PropFeature feature) {
        return new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), angleConverter,
                feature);
    }
}
