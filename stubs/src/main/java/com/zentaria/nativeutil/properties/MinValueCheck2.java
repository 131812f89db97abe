// Stand-in for the Zentaria host's lower-bound check with an integer bound: refuses values below the bound (as MinValueCheck).
package com.zentaria.nativeutil.properties;

public class MinValueCheck2 extends MinValueCheck {
    public MinValueCheck2(int min) {
        super(min);
    }
}
