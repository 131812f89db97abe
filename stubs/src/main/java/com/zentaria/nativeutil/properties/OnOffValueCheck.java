// Stand-in for the Zentaria host's on/off values: refuses values other than "on" and "off" (as OnOffCheck).
package com.zentaria.nativeutil.properties;

public class OnOffValueCheck extends OnOffCheck {
    public static OnOffValueCheck get() {
        return new OnOffValueCheck();
    }
}
