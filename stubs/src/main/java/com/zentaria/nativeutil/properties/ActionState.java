// Stand-in for the Zentaria host's action state: whether an action property's action is enabled.
package com.zentaria.nativeutil.properties;

public class ActionState {
    /** The properties whose values the action's state depends on (nothing in the stand-in asks). */
    public void setAllowedValuesDependProps(String[] props) {
    }
}
