// Stand-in for the Zentaria host's integer check: refuses values that are not integers.
package com.zentaria.nativeutil.properties;

public class IntValueCheck extends PropCheck {
    public static IntValueCheck create() {
        return new IntValueCheck();
    }

    @Override
    public boolean isValid(double value) {
        return value == Math.rint(value);
    }

    @Override
    public String[] describeValid() {
        return new String[] {"integer"};
    }
}
