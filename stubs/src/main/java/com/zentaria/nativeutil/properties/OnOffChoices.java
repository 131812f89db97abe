// Stand-in for the Zentaria host's on/off values: refuses values other than "on" and "off".
package com.zentaria.nativeutil.properties;

public class OnOffChoices extends PropChoices {
    private OnOffChoices() {
        super(new String[] {"on", "off"}, new String[] {"On", "Off"});
    }

    public static OnOffChoices create() {
        return new OnOffChoices();
    }
}
