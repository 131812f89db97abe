// Stand-in for the Zentaria host's expression validation.
package com.zentaria.core.props;

import com.zentaria.nativeutil.properties.PropCheck;

public final class ExprValidation {
    /** Refuses expressions with unbalanced parentheses or brackets. */
    public static class ExprCheck extends PropCheck {
        @Override
        public boolean isValid(String value) {
            int round = 0;
            int square = 0;
            for (char c : value.toCharArray()) {
                round += c == '(' ? 1 : c == ')' ? -1 : 0;
                square += c == '[' ? 1 : c == ']' ? -1 : 0;
                if (round < 0 || square < 0) {
                    return false;
                }
            }
            return round == 0 && square == 0;
        }

        @Override
        public String[] describeValid() {
            return new String[] {"an expression with balanced parentheses"};
        }
    }
}
