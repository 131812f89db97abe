// Stand-in for the Zentaria host's string array property.
package com.zentaria.nativeutil.properties;

public class ArrayProp extends Property {
    /** The value that new elements of the array get. */
    private final String elementDefault;

    protected ArrayProp(String name, String description, String[] defaultValue, String elementDefault, PropCheck check) {
        super(name, description, new String[][] {defaultValue}, check);
        this.elementDefault = elementDefault;
    }

    @Override
    protected boolean isArray() {
        return true;
    }

    @Override
    public String elementDefault() {
        return elementDefault;
    }
}
