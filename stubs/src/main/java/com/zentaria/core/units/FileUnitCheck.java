// Stand-in for the Zentaria host's unit check of a length given in a file's unit: the unit is the value of the feature's file-unit property.
package com.zentaria.core.units;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

public class FileUnitCheck extends UnitCheck {
    public FileUnitCheck(IUnitConverter converter, PropFeature feature, String fileUnitProp) {
        super(PhysicalQuantityID.LENGTH.dimension(), new UnitConverter() {
            @Override
            public String unitFor(int[] dimension, String fieldName) {
                if (feature != null && feature.hasProperty(fileUnitProp) && feature.getString(fileUnitProp).endsWith("m")) {
                    return feature.getString(fileUnitProp);
                }
                return converter == null ? null : converter.unitFor(dimension, fieldName);
            }
        }, feature);
    }
}
