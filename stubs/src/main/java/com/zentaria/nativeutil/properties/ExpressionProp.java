// Stand-in for the Zentaria host's expression property: an expression kept as text (evaluated on the mesh by the kernel).
package com.zentaria.nativeutil.properties;

public class ExpressionProp extends StringProp {
    public ExpressionProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    /** Names that an expression may not use. */
    protected String[] getReservedNames() {
        return new String[0];
    }
}
