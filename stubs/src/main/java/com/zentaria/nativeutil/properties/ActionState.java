// Stand-in for the Zentaria host's action state: whether an action property's action is enabled.
package com.zentaria.nativeutil.properties;

public class ActionState {
    private String[] dependProps = new String[0];

    /** The properties whose values the action's state depends on. */
    public void setAllowedValuesDependProps(String[] props) {
        dependProps = props.clone();
    }
}
