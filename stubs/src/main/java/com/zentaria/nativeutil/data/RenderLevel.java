// Stand-in for the Zentaria host's render detail levels.
package com.zentaria.nativeutil.data;

public enum RenderLevel {
    AUTOMATIC, DEFAULT, BASIC, NORMAL, DETAILED,
    // a: the scrambled name under which the plug-in's narrow face region collapse asks for its analysis level; no call
    // site ties it to one of the levels above (the detail removal analyses at BASIC or DETAILED)
    a;

    public final int level;

    RenderLevel() {
        this.level = ordinal();
    }
}
