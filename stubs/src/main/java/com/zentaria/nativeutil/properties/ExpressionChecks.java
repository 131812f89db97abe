// Stand-in for the Zentaria host's expression check: refuses empty expressions.
package com.zentaria.nativeutil.properties;

public class ExpressionChecks extends PropCheck {
    public static ExpressionChecks create() {
        return new ExpressionChecks();
    }

    @Override
    public boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    @Override
    public String[] describeValid() {
        return new String[] {"an expression"};
    }
}
