// Stand-in for the Zentaria host's bounded value check: refuses values outside [min, max].
package com.zentaria.nativeutil.properties;

public class BoundedValueCheck extends PropCheck {
    private final double min;
    private final double max;

    public BoundedValueCheck(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean isValid(double value) {
        return value >= min && value <= max;
    }

    @Override
    public String[] describeValid() {
        return new String[] {Property.str(min) + " <= x <= " + Property.str(max)};
    }
}
