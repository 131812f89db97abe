// Stand-in for the Zentaria host's name check: refuses values that are not names (a letter, then letters, digits or '_').
package com.zentaria.nativeutil.properties;

public class NameCheck extends PropCheck {
    @Override
    public boolean isValid(String value) {
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*");
    }

    @Override
    public String[] describeValid() {
        return new String[] {"a name"};
    }
}
