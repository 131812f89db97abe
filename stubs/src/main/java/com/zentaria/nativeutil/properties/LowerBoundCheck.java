// Stand-in for the Zentaria host's lower-bound check: refuses values below the bound (as MinValueCheck).
package com.zentaria.nativeutil.properties;

public class LowerBoundCheck extends MinValueCheck {
    public LowerBoundCheck(double min) {
        super(min);
    }
}
