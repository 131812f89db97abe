// Stand-in for the Zentaria host's lower-bound check: refuses values below the bound (as MinValueCheck).
package com.zentaria.nativeutil.properties;

public class MinDoubleCheck extends MinValueCheck {
    public MinDoubleCheck(double min) {
        super(min);
    }
}
