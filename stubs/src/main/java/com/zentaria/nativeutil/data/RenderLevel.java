// Stand-in for the Zentaria host's render detail levels.
package com.zentaria.nativeutil.data;

public enum RenderLevel {
    AUTOMATIC, DEFAULT, BASIC, NORMAL, DETAILED;

    public final int level;

    RenderLevel() {
        this.level = ordinal();
    }
}
