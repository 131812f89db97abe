// Stand-in for the Zentaria host's value listener: told of each value of a property that is checked.
package com.zentaria.nativeutil.properties;

public interface ValueListener {
    void valueChecked(String value);
}
