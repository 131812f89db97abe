// Stand-in for the Zentaria host's non-negative check: refuses values below zero.
package com.zentaria.nativeutil.properties;

public class NonNegativeCheck extends PropCheck {
    private final double min;

    public NonNegativeCheck() {
        this(0);
    }

    /** Refuses values below the given bound (zero or above). */
    public NonNegativeCheck(double min) {
        this.min = min;
    }

    @Override
    public boolean isValid(double value) {
        return value >= min;
    }

    @Override
    public String[] describeValid() {
        return new String[] {"x >= " + Property.str(min)};
    }
}
