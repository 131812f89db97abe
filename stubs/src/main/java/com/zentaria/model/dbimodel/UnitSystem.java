// Stand-in for the Zentaria host's unit system of a sequence: a length unit (m with an SI prefix) and an angular unit (rad or deg).
package com.zentaria.model.dbimodel;

import com.zentaria.model.applapi.UnitConverter;

class UnitSystem extends UnitConverter {
    String lengthUnit() {
        return lengthUnit;
    }

    String angularUnit() {
        return angularUnit;
    }

    void set(String lengthUnit, String angularUnit) {
        if (lengthUnit != null) {
            getSIFactor(lengthUnit);
            this.lengthUnit = lengthUnit;
        }
        if (angularUnit != null) {
            getSIFactor(angularUnit);
            this.angularUnit = angularUnit;
        }
    }
}
