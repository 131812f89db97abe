// Stand-in for the Zentaria host's on/off values: refuses values other than "on" and "off".
package com.zentaria.nativeutil.properties;

public class OnOffValueCheck extends PropChoices {
    private OnOffValueCheck() {
        super(new String[] {"on", "off"}, new String[] {"On", "Off"});
    }

    public static OnOffValueCheck get() {
        return new OnOffValueCheck();
    }
}
