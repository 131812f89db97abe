// Stand-in for the Zentaria host's on/off values: refuses values other than "on" and "off" (as OnOffCheck).
package com.zentaria.nativeutil.properties;

public class OnOffChoices extends OnOffCheck {
    public static OnOffChoices create() {
        return new OnOffChoices();
    }
}
