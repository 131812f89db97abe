// Stand-in for the Zentaria host's vector check: refuses the zero vector.
package com.zentaria.nativeutil.properties;

public class VectorCheck extends PropCheck {
    @Override
    public boolean isValid(String[] values) {
        for (String v : values) {
            if (!v.trim().matches("[+-]?0*(\\.0*)?([eE][+-]?\\d+)?")) {
                return true;
            }
        }
        return values.length == 0;
    }

    @Override
    public String[] describeValid() {
        return new String[] {"a non-zero vector"};
    }
}
