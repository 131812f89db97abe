// Stand-in for the Zentaria host's action buttons property: buttons whose actions are called as its side effects.
package com.zentaria.nativeutil.properties;

public class ActionButtonsProp extends Property {
    public ActionButtonsProp(String name, PropCheck check, SideEffect[] actions) {
        super(name, name, new String[][] {{""}}, check);
        for (SideEffect a : actions) {
            addSideEffect(a);
        }
    }
}
