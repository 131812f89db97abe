// Stand-in for the Zentaria host's button property: labelled buttons whose actions are called as its side effects.
package com.zentaria.nativeutil.properties;

public class ButtonProp extends Property {
    public ButtonProp(String name, ButtonItem[] items) {
        super(name, name, new String[][] {{""}}, null);
    }

    public ButtonProp(String name, NoArgs args, ActionSideEffect[] actions) {
        this(name, new ButtonItem[0]);
        for (ActionSideEffect a : actions) {
            addSideEffect(a);
        }
    }
}
