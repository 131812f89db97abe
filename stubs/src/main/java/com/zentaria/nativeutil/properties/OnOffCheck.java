// Stand-in for the Zentaria host's on/off check: refuses values other than "on" and "off".
package com.zentaria.nativeutil.properties;

public class OnOffCheck extends PropChoices {
    OnOffCheck() {
        super(new String[] {"on", "off"}, new String[] {"On", "Off"});
    }

    public static OnOffCheck create() {
        return new OnOffCheck();
    }

    public static OnOffCheck getInstance() {
        return new OnOffCheck();
    }
}
