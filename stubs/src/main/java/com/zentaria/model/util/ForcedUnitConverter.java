// Stand-in for the Zentaria host's unit converter that uses forced units (given by a property of the model's features) before the model's own.
package com.zentaria.model.util;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.dbimodel.Model;

public class ForcedUnitConverter extends UnitConverter {
    public ForcedUnitConverter(Model model, Object context, String unitProp, Object defaults) {
    }

    /** The units forced on values (none unless a subclass says otherwise). */
    protected String[] getForcedUnits() {
        return new String[0];
    }

    @Override
    public String unitFor(int[] dimension, String fieldName) {
        String[] forced = getForcedUnits();
        return forced.length > 0 ? forced[0] : super.unitFor(dimension, fieldName);
    }
}
