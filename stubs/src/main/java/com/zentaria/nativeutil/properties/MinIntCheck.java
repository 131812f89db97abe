// Stand-in for the Zentaria host's integer lower-bound check: refuses non-integers and values below the bound.
package com.zentaria.nativeutil.properties;

public class MinIntCheck extends PropCheck {
    private final int min;

    public MinIntCheck(int min) {
        this.min = min;
    }

    @Override
    public boolean isValid(double value) {
        return value == Math.rint(value) && value >= min;
    }

    @Override
    public String[] describeValid() {
        return new String[] {"integer >= " + min};
    }
}
