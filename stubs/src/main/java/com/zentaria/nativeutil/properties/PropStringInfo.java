// Stand-in for the Zentaria host's string info of a property: the context a string provider is asked in (the stand-in asks none).
package com.zentaria.nativeutil.properties;

public class PropStringInfo {
    /** The property whose string is asked for. */
    public static class Context {
    }
}
