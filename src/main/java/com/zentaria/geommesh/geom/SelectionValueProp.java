package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.util.methods.ArrayUtil;

public class SelectionValueProp extends PropChoices {

    private GeometryOperation operation;

    public SelectionValueProp(GeometryOperation geomSequenceSelection, String[] values, String[] descriptions) {
        super(values, descriptions);
        this.operation = geomSequenceSelection;
        // The allowed values are recomputed when the output selection dimension property changes.
        setAllowedValuesDependProps(new String[]{this.operation.getOutputSelectionDimProp()});
    }

    @Override
    public boolean isValid(final String val) {
        // Any value is accepted while there is no feature or the feature is initializing.
        if (this.operation.feature != null && !this.operation.feature.isInitializing()) {
            return super.isValid(val);
        } else {
            // Allowed values depend on the input of the sequence selection, so the checks
            // are skipped during initialization.
            return true;
        }
    }

    @Override
    public String[] getAllowedValues() {
        // A nonnegative output dimension replaces the choices with the boolean values.
        if (this.operation instanceof GeomSequenceSelection && ((GeomSequenceSelection) this.operation).getOutputDimension() >= 0) {
            return BooleanProp.allowedValues;
        } else {
            return super.getAllowedValues();
        }
    }

    @Override
    public String[] getDescriptions() {
        if (this.operation instanceof GeomSequenceSelection && ((GeomSequenceSelection) this.operation).getOutputDimension() >= 0) {
            return BooleanProp.descriptions;
        } else {
            return super.getDescriptions();
        }
    }

    /**
     * Returns null if the raw value is an allowed value. Otherwise returns a
     * replacement value: for a sequence selection one based on the output
     * dimension and the geometry sequence, else the first candidate that is
     * an allowed value.
     */
    public String resolveValue(String rawvalue, String[] candidates) {
        String[] allowed = this.getAllowedValues();
        // "on", "all" and "obj" are returned without checking them against the allowed values.
        // Otherwise the first allowed candidate is used. If none is allowed, the assertion fires,
        // and without assertions the method returns null as for a valid value.
        if (rawvalue == null || !ArrayUtil.contains(allowed, rawvalue)) {
            if (this.operation instanceof GeomSequenceSelection) {
                if (((GeomSequenceSelection) this.operation).getOutputDimension() >= 0) {
                    return "on";
                } else if (this.operation.getGeomSequence().supportsPhysics()) {
                    return "all";
                } else if (this.operation.getGeomSequence().isSubsequence()) {
                    return "obj";
                }
            }
            for (String candidate : candidates) {
                if (ArrayUtil.contains(allowed, candidate)) {
                    return candidate;
                }
            }
            assert false;
        }
        return null;
    }

}
