// Stand-in for the Zentaria host's on/off choice property, with sub-properties per value.
package com.zentaria.nativeutil.properties;

public class OnOffProp extends BooleanProp {
    public OnOffProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }

    public OnOffProp(String name, String description, String defaultValue, SideEffect effect) {
        super(name, description, defaultValue);
        addSideEffect(effect);
    }

    public OnOffProp(String name, String description, boolean defaultValue) {
        super(name, description, defaultValue);
    }
}
