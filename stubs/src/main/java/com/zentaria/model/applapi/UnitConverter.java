// Stand-in for the Zentaria host's unit converter of a sequence: a length unit (m with an SI prefix) and an angular unit (rad or deg).
package com.zentaria.model.applapi;

import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.interfaces.IUnitConverter;

public class UnitConverter implements IUnitConverter {
    protected String lengthUnit = "m";
    protected String angularUnit = "deg";

    @Override
    public String unitFor(int[] dimension, String fieldName) {
        if (fieldName != null && fieldName.toLowerCase().contains("angle")) {
            return angularUnit;
        }
        if (dimension != null && dimension.length > 0 && dimension[0] == 1) {
            return lengthUnit;
        }
        return null;
    }

    /** Whether values carry units (they do: lengths in the length unit, angles in the angular unit). */
    public boolean useUnitSystems() {
        return true;
    }

    /** The factor from a unit (m with an SI prefix, rad, deg) to SI. */
    public double getSIFactor(String unit) {
        return ParamEvaluator.siFactor(unit);
    }

    /** For a unit: [0] the factor to this converter's length unit, [1] the factor to SI. */
    public double[] convertUnit(String unit) {
        double si = getSIFactor(unit);
        return new double[] {si / getSIFactor(lengthUnit), si};
    }

    /** A value in SI units, in the given unit. */
    public double convertToUnit(double value, String unit) {
        return value / getSIFactor(unit);
    }

    /** The unit written in brackets in an expression (the index-th one), or null. */
    public String getUnitExpr(String expression, int index) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[([^\\]]*)\\]").matcher(expression);
        for (int i = 0; m.find(); i++) {
            if (i == index) {
                return m.group(1).trim();
            }
        }
        return null;
    }

    /** The length unit whose size in m is the scale (m with an SI prefix). */
    public String lengthUnitFromMetricScale(double scale) {
        for (String u : new String[] {"km", "m", "dm", "cm", "mm", "um", "nm", "pm"}) {
            if (Math.abs(getSIFactor(u) - scale) <= 1e-9 * scale) {
                return u;
            }
        }
        throw new com.zentaria.util.exceptions.FlException("Unknown_unit_scale_X#" + scale);
    }

    /** The dimension (exponents of m, kg, s, A, K, mol, cd) of the index-th bracketed unit of an expression. */
    public int[] getDimension(String expression, int index) {
        String unit = getUnitExpr(expression, index);
        if (unit == null || unit.equals("1") || unit.equals("rad") || unit.equals("deg")) {
            return new int[7];
        }
        if (unit.equals("s") || unit.equals("min") || unit.equals("h")) {
            return com.zentaria.util.methods.BaseDimensions.time();
        }
        getSIFactor(unit);
        return PhysicalQuantityID.LENGTH.dimension();
    }

    /** Whether two dimensions are the same. */
    public boolean isConsistent(int[] dimension1, int[] dimension2, boolean strict) {
        return java.util.Arrays.equals(dimension1, dimension2);
    }
}
