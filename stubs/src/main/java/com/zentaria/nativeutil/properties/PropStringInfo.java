// Stand-in for the Zentaria host's string info of a property: the context a string provider is asked in.
package com.zentaria.nativeutil.properties;

public class PropStringInfo {
    /** The property whose string is asked for. */
    public static class Context {
        private final Property property;

        public Context(Property property) {
            this.property = property;
        }
    }
}
