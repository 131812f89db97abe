// Stand-in for the Zentaria host's unit check: gives the unit that a property's value is evaluated in.
package com.zentaria.nativeutil.properties;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.util.interfaces.IUnitConverter;

public class UnitCheck extends PropCheck {
    /** How strictly a value's unit is checked. */
    public enum CheckRule {
        LENIENT
    }

    private final int[] dimension;
    private final String fieldName;
    private final IUnitConverter converter;

    public UnitCheck(int[] dimension, IUnitConverter converter, ModelEntity owner) {
        this(dimension, null, converter, owner);
    }

    public UnitCheck(int[] dimension, String fieldName, IUnitConverter converter, ModelEntity owner) {
        this.dimension = dimension;
        this.fieldName = fieldName;
        this.converter = converter;
    }

    public UnitCheck(IUnitConverter converter, ModelEntity owner) {
        this(null, null, converter, owner);
    }

    public void setCheckRule(CheckRule rule) {
    }

    /** The unit converter of this check; subclasses find it from their sequence. */
    public IUnitConverter getUnitConverter() {
        return converter;
    }

    /** The unit that values of this check's quantity are given in, or null for SI. */
    public String getBaseUnit() {
        return targetUnit();
    }

    /** The unit of the converter for this check's quantity, or null for SI. */
    String targetUnit() {
        IUnitConverter c = getUnitConverter();
        return c == null ? null : c.unitFor(dimension, fieldName);
    }

    @Override
    UnitCheck unitCheck() {
        return this;
    }
}
