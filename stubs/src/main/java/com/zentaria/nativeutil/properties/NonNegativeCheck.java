// Stand-in for the Zentaria host's number check: accepts any finite number (the plug-in puts it on coordinates and angles), or values from a bound.
package com.zentaria.nativeutil.properties;

public class NonNegativeCheck extends PropCheck {
    private final double min;

    public NonNegativeCheck() {
        this(Double.NEGATIVE_INFINITY);
    }

    public NonNegativeCheck(double min) {
        this.min = min;
    }

    @Override
    public boolean isValid(double value) {
        return value >= min && !Double.isInfinite(value);
    }

    @Override
    public String[] describeValid() {
        return new String[] {Double.isInfinite(min) ? "A_finite_number" : "x >= " + Property.str(min)};
    }
}
