// Stand-in for the Zentaria host's valid coordinate check: refuses coordinates that are not finite numbers.
package com.zentaria.nativeutil.properties;

public class ValidCoordCheck extends PropCheck {
    @Override
    public boolean isValid(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    @Override
    public String[] describeValid() {
        return new String[] {"a finite number"};
    }
}
