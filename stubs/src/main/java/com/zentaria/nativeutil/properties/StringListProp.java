// Stand-in for the Zentaria host's string list property.
package com.zentaria.nativeutil.properties;

public class StringListProp extends ArrayProp {
    public StringListProp(String name, String description, String[] defaultValue, String elementDefault) {
        super(name, description, defaultValue, elementDefault, null);
    }
}
