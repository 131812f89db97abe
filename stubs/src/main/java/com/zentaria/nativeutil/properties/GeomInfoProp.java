// Stand-in for the Zentaria host's geometric entity information switch: an on/off choice.
package com.zentaria.nativeutil.properties;

public class GeomInfoProp extends BooleanProp {
    public GeomInfoProp(String name, String description, String defaultValue, SideEffect effect) {
        super(name, description, defaultValue);
        addSideEffect(effect);
    }
}
