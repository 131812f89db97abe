// Stand-in for the Zentaria host's multiple choice property: an array of strings, each out of the allowed values.
package com.zentaria.nativeutil.properties;

public class MultiChoiceProp extends ArrayProp {
    public MultiChoiceProp(String name, String description, String[] defaultValue) {
        this(name, description, defaultValue, "", null);
    }

    public MultiChoiceProp(String name, String description, String[] defaultValue, PropCheck check) {
        this(name, description, defaultValue, "", check);
    }

    /** A default given as one string of space-separated elements. */
    public MultiChoiceProp(String name, String description, String defaultValue) {
        this(name, description, VectorProp.split(defaultValue), "", null);
    }

    public MultiChoiceProp(String name, String description, String defaultValue, PropCheck check) {
        this(name, description, VectorProp.split(defaultValue), "", check);
    }

    public MultiChoiceProp(String name, String description, String[] defaultValue, String elementDefault, PropCheck check) {
        super(name, description, defaultValue, elementDefault, check);
    }

    /** Whether elements must be out of the allowed values: the stand-in runs only the check's isValid either way. */
    public void setStrict(boolean strict) {
    }

    public void setRestrictToChoices(boolean strict) {
    }
}
