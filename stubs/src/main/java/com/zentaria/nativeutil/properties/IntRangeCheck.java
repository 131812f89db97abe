// Stand-in for the Zentaria host's integer range check: refuses non-integers and values outside [min, max].
package com.zentaria.nativeutil.properties;

public class IntRangeCheck extends PropCheck {
    private final int min;
    private final int max;

    public IntRangeCheck(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean isValid(double value) {
        return value == Math.rint(value) && value >= min && value <= max;
    }

    @Override
    public String[] describeValid() {
        return new String[] {"integer in [" + min + ", " + max + "]"};
    }
}
