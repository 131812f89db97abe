// Stand-in for the Zentaria host's integer array property.
package com.zentaria.nativeutil.properties;

public class IntArrayProperty extends IntArrayProp {
    public IntArrayProperty(String name, String description, int[] defaultValue) {
        super(name, description, defaultValue);
    }
}
