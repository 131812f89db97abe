// Stand-in for the Zentaria host's button group property: buttons whose actions are called as its side effects.
package com.zentaria.nativeutil.properties;

public class ButtonGroupProp extends Property {
    public ButtonGroupProp(String name, PropElement[] elements) {
        super(name, name, new String[][] {{""}}, null);
        for (PropElement e : elements) {
            addSideEffect(e);
        }
    }
}
