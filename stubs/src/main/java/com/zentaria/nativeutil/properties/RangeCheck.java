// Stand-in for the Zentaria host's range check: a value range (real bounds) or an array length range (integer bounds) with a check of each element; integer bounds alone also bound a single value.
package com.zentaria.nativeutil.properties;

public class RangeCheck extends PropCheck {
    private final boolean lengthRange;
    /** Integer bounds alone: the length of an array, or the value of a property that holds one value. */
    private boolean valueBounds;
    private final double min;
    private final double max;
    private final PropCheck elementCheck;

    /** Values between min and max. */
    public RangeCheck(double min, double max) {
        this(false, min, max, null, null);
    }

    /** Arrays of min to max elements; a single value between min and max. */
    public RangeCheck(int min, int max) {
        this(true, min, max, null, null);
        valueBounds = true;
    }

    public RangeCheck(int min, int max, PropCheck elementCheck) {
        this(true, min, max, null, elementCheck);
    }

    /** Arrays of exactly n elements (named, when names are given). */
    public RangeCheck(int n) {
        this(true, n, n, null, null);
    }

    public RangeCheck(int n, String[] names) {
        this(true, n, n, names, null);
    }

    public RangeCheck(int n, String[] names, PropCheck elementCheck) {
        this(true, n, n, names, elementCheck);
    }

    private RangeCheck(boolean lengthRange, double min, double max, String[] names, PropCheck elementCheck) {
        this.lengthRange = lengthRange;
        this.min = min;
        this.max = max;
        this.elementCheck = elementCheck;
    }

    @Override
    public boolean isValid(String[] values) {
        return !lengthRange || (values.length >= min && values.length <= max)
                && (elementCheck == null || elementCheck.isValid(values));
    }

    @Override
    public boolean isValid(String value) {
        return elementCheck == null || elementCheck.isValid(value);
    }

    @Override
    public boolean isValid(double value) {
        return lengthRange ? elementCheck == null || elementCheck.isValid(value) : value >= min && value <= max;
    }

    @Override
    boolean isValidSingle(double value) {
        return valueBounds ? value >= min && value <= max : isValid(value);
    }

    @Override
    public String[] describeValid() {
        if (!lengthRange) {
            return new String[] {Property.str(min) + " <= x <= " + Property.str(max)};
        }
        String range = Property.str(min) + (min == max ? "" : " to " + Property.str(max)) + " element(s)";
        if (valueBounds) {
            return new String[] {Property.str(min) + " <= x <= " + Property.str(max) + " (an array: " + range + ")"};
        }
        String[] each = elementCheck == null ? new String[0] : elementCheck.describeValid();
        return each.length == 0 ? new String[] {range} : new String[] {range + ", each " + String.join(", ", each)};
    }

    @Override
    UnitCheck unitCheck() {
        return elementCheck == null ? null : elementCheck.unitCheck();
    }
}
