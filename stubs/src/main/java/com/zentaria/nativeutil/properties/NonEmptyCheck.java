// Stand-in for the Zentaria host's non-empty check: refuses empty values.
package com.zentaria.nativeutil.properties;

public class NonEmptyCheck extends PropCheck {
    @Override
    public boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** An array value is empty when it has no elements. */
    @Override
    public boolean isValid(String[] values) {
        return values.length > 0 && super.isValid(values);
    }

    @Override
    public String[] describeValid() {
        return new String[] {"a non-empty value"};
    }
}
