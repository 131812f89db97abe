// Stand-in for the Zentaria host's unit converter: a sequence's length or angular unit.
package com.zentaria.util.interfaces;

public interface IUnitConverter {
    /** The unit that values of this quantity are given in (the host's own use). */
    String unitFor(int[] dimension, String fieldName);

    boolean useUnitSystems();

    double getSIFactor(String unit);

    double[] convertUnit(String unit);

    double convertToUnit(double value, String unit);

    String getUnitExpr(String expression, int index);

    int[] getDimension(String expression, int index);

    boolean isConsistent(int[] dimension1, int[] dimension2, boolean strict);
}
