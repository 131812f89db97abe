// Stand-in for the Zentaria host's side effect: called after a property's value is set.
package com.zentaria.nativeutil.properties;

public interface SideEffect {
    void activate(Property<?> property);
}
