// Stand-in for the Zentaria host's property element: an item of a button group that carries a user action.
package com.zentaria.nativeutil.properties;

public interface PropElement extends ActionHandler {
}
