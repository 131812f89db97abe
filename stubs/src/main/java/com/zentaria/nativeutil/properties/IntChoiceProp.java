// Stand-in for the Zentaria host's integer choice property: an integer out of the values its check allows.
package com.zentaria.nativeutil.properties;

public class IntChoiceProp extends IntProp {
    public IntChoiceProp(String name, String description, int defaultValue) {
        super(name, description, defaultValue);
    }

    public IntChoiceProp(String name, String description, int defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
