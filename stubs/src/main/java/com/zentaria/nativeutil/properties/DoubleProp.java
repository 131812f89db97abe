// Stand-in for the Zentaria host's real-valued property: an expression evaluated to a number.
package com.zentaria.nativeutil.properties;

public class DoubleProp extends Property {
    public DoubleProp(String name, String description, double defaultValue) {
        this(name, description, str(defaultValue), null);
    }

    public DoubleProp(String name, String description, double defaultValue, PropCheck check) {
        this(name, description, str(defaultValue), check);
    }

    /** The flag is the host's GUI setting for the property (not drawn here). */
    public DoubleProp(String name, String description, double defaultValue, PropCheck check, boolean flag) {
        this(name, description, str(defaultValue), check);
    }

    public DoubleProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, new String[][] {{defaultValue}}, check);
    }

    @Override
    protected boolean isNumeric() {
        return true;
    }
}
