// Stand-in for the Zentaria host's string property.
package com.zentaria.nativeutil.properties;

public class StringProp extends Property {
    public StringProp(String name, String description, String defaultValue) {
        this(name, description, defaultValue, null);
    }

    public StringProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, new String[][] {{defaultValue}}, check);
    }
}
