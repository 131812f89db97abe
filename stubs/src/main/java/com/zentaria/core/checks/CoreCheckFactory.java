// Stand-in for the Zentaria host's factory of common checks.
package com.zentaria.core.checks;

import com.zentaria.nativeutil.properties.PropCheck;

public final class CoreCheckFactory {
    /** The default check: accepts every value. */
    public static PropCheck defaultCheck() {
        return new PropCheck() {
        };
    }

    /** Refuses empty values. */
    public static class NonEmptyCheck extends PropCheck {
        @Override
        public boolean isValid(String value) {
            return value != null && !value.trim().isEmpty();
        }

        @Override
        public String[] describeValid() {
            return new String[] {"a non-empty value"};
        }
    }
}
