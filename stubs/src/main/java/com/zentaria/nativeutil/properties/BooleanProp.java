// Stand-in for the Zentaria host's on/off property: a choice of "on" and "off".
package com.zentaria.nativeutil.properties;

import java.util.Locale;

public class BooleanProp extends ChoiceProp {
    /** The two values of an on/off property. */
    public enum OnOff {
        ON, OFF;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final String[] VALUES = {"on", "off"};
    public static final String[] allowedValues = VALUES;
    public static final String[] descriptions = {"On", "Off"};

    public BooleanProp(String name, String description, boolean defaultValue) {
        this(name, description, defaultValue ? "on" : "off");
    }

    /** The second flag is the host's GUI setting for the property (not drawn here). */
    public BooleanProp(String name, String description, boolean defaultValue, boolean flag) {
        this(name, description, defaultValue);
    }

    public BooleanProp(String name, String description, boolean defaultValue, PropCheck check) {
        super(name, description, defaultValue ? "on" : "off", new CheckList(onOff(), check));
    }

    public BooleanProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue, onOff());
    }

    static PropChoices onOff() {
        return new PropChoices(VALUES, descriptions);
    }
}
