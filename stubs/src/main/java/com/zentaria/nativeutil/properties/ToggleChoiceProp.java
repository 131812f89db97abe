// Stand-in for the Zentaria host's toggle property: an on/off choice whose sub-properties show when it is on.
package com.zentaria.nativeutil.properties;

public class ToggleChoiceProp extends BooleanProp {
    public ToggleChoiceProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }

    public ToggleChoiceProp(String name, String description, boolean defaultValue) {
        super(name, description, defaultValue);
    }

    public ToggleChoiceProp(String name, String description, String defaultValue, SideEffect effect) {
        super(name, description, defaultValue);
        addSideEffect(effect);
    }
}
