// Stand-in for the Zentaria host's integer lower-bound check: refuses non-integers and values below the bound (as IntMinValueCheck).
package com.zentaria.nativeutil.properties;

public class MinIntCheck extends IntMinValueCheck {
    public MinIntCheck(int min) {
        super(min);
    }
}
