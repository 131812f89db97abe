// Stand-in for the Zentaria host's rotation properties: how a 3D rotation is given (axis or Euler angles), the axis, the angles and the rotation angle; the axis is kept in step with its type.
package com.zentaria.core.transform;

import com.zentaria.core.coordinates.AxisUtil;
import com.zentaria.core.prop.FeatureProperty;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.interfaces.IUnitConverter;

public final class RotationPropUtil {
    private static final String[] AXIS_TYPES = {"x", "y", "z", "cartesian", "spherical"};

    /**
     * The rotation properties, named with the prefix: specify (axis or eulerang), axistype, ax3 (axis vector),
     * ax2 (axis by two spherical angles), eulerang, then the given rotation angle property.
     */
    public static Property[] createRotationProps(IUnitConverter uAngle, Object unused, String[] coordNames,
            FeatureProperty dynamicCoordNames, String prefix, PropFeature feature, Property rotProp) {
        UnitCheck angle = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(),
                uAngle, feature);
        Property specify = new ChoiceProp(prefix + "specify", "Specify_rotation_using", "axis", new String[] {"axis", "eulerang"},
                new String[] {"Rotation_axis", "Euler_angles"});
        Property axisType = new ChoiceProp(prefix + "axistype", "Axis_type", "z", AXIS_TYPES,
                new String[] {"x-axis", "y-axis", "z-axis", "Cartesian", "Spherical"});
        axisType.addSideEffect(p -> {
            if (feature != null && !feature.isInitializing()) {
                AxisUtil.updateAxisProperties(feature, prefix);
            }
        });
        Property ax3 = new VectorProp(prefix + "ax3", "Axis", new String[] {"0", "0", "1"});
        Property ax2 = new VectorProp(prefix + "ax2", "Axis_angles", new String[] {"0", "0"}, angle);
        Property euler = new VectorProp(prefix + "eulerang", "Euler_angles", new String[] {"0", "0", "0"}, angle);
        return new Property[] {specify, axisType, ax3, ax2, euler, rotProp};
    }
}
