// Stand-in for the Zentaria host's action property: a button whose actions are called as its side effects.
package com.zentaria.nativeutil.properties;

public class ActionProp extends Property {
    public ActionProp(String name, ActionSideEffect[] actions) {
        this(name, null, actions);
    }

    public ActionProp(String name, ActionState state, ActionSideEffect[] actions) {
        super(name, name, new String[][] {{""}}, null);
        for (ActionSideEffect a : actions) {
            addSideEffect(a);
        }
    }
}
