// Stand-in for the Zentaria host's property binding: a property whose side effects can be called on request.
package com.zentaria.nativeutil.properties;

public interface PropertyBinding {
    void activateSideEffects();
}
