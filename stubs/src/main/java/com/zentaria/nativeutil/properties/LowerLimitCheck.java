// Stand-in for the Zentaria host's lower-bound check: refuses values below the bound.
package com.zentaria.nativeutil.properties;

public class LowerLimitCheck extends PropCheck {
    private final double min;

    public LowerLimitCheck(double min) {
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
