// Stand-in for the Zentaria host's special value check: refuses values other than the listed special values.
package com.zentaria.nativeutil.properties;

public class SpecialValueCheck extends PropChoices {
    public SpecialValueCheck(int index, String[] values, String[] descriptions) {
        super(values, descriptions);
    }
}
