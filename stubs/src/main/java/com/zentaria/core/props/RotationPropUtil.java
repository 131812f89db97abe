// Stand-in for the Zentaria host's rotation properties: a rotation about an axis or by Euler angles; an axis given by spherical angles sets the axis vector.
package com.zentaria.core.props;

import com.zentaria.core.coord.CoordStringsBase;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativemph.util.VectorUtil;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.interfaces.IUnitConverter;

public final class RotationPropUtil {
    /**
     * prefix+"specify": "axis" with the axis properties and the given rotation angle property, or "eulerang" with
     * the Euler angles prefix+"eulerang" (default 0 0 0).
     */
    public static Property[] createRotationProps(IUnitConverter angleConverter, UnitCheck angleCheck, String[] coordNames,
            CoordStringsBase dynamicCoordNames, String prefix, PropFeature feature, Property rotProp) {
        UnitCheck angles = angleCheck != null ? angleCheck : AxisProps.angleCheck(angleConverter, feature);
        ChoiceProp specify = new ChoiceProp(prefix + "specify", "Rotation_type", "axis", new String[] {"axis", "eulerang"},
                new String[] {"Rotation_axis", "Euler_angles"});
        specify.registerProp("axis", AxisProps.createAxisProp(angleConverter, angleCheck, null, prefix, feature));
        specify.registerProp("axis", rotProp);
        specify.registerProp("eulerang", new VectorProp(prefix + "eulerang", "Euler_angles", new String[] {"0", "0", "0"}, angles));
        return new Property[] {specify};
    }

    /**
     * Brings the rotation properties in line after a change: an axis given by spherical angles (ax2, in the sequence's
     * angular unit) sets the axis vector (ax3) that the rotation reads.
     */
    public static void updateRotationProps(PropFeature feature) {
        if (!feature.hasProperty("axistype") || !"spherical".equals(feature.getString("axistype"))) {
            return;
        }
        double[] angles = feature.getDoubleArray("ax2");
        if (feature instanceof GeomFeature) {
            for (int i = 0; i < angles.length; i++) {
                angles[i] = ((GeomFeature) feature).getSequence().getRadians(angles[i]);
            }
        }
        feature.set("ax3", VectorUtil.sphericalToUnit(angles));
    }
}
