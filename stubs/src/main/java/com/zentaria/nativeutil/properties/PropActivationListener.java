// Stand-in for the Zentaria host's activation listener: called after a property's value is set.
package com.zentaria.nativeutil.properties;

public interface PropActivationListener extends SideEffect {
}
