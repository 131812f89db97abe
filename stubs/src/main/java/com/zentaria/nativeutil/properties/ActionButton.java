// Stand-in for the Zentaria host's action button in a button group: a label; the group's owner carries the action.
package com.zentaria.nativeutil.properties;

import com.zentaria.util.classes.UndoType;

public class ActionButton implements PropElement {
    private final String label;

    public ActionButton(String label) {
        this.label = label;
    }

    @Override
    public void activate(Property<?> property) {
    }

    @Override
    public void action(PropValueContext context) {
    }

    @Override
    public String getActionName(PropValueContext context) {
        return label;
    }

    @Override
    public UndoType getUndoType(PropValueContext context) {
        return UndoType.NONE;
    }
}
