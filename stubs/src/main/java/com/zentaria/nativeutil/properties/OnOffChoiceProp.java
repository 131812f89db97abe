// Stand-in for the Zentaria host's on/off choice property, with sub-properties per value.
package com.zentaria.nativeutil.properties;

public class OnOffChoiceProp extends BooleanProp {
    public OnOffChoiceProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }
}
