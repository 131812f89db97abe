// Stand-in for the Zentaria host's scalar integer property; the flag marks it an advanced setting.
package com.zentaria.nativeutil.properties;

public class ScalarIntProp extends IntProp {
    public ScalarIntProp(boolean advanced, String name, String description, int defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
