// Stand-in for the Zentaria host's action side effect: a side effect that also carries a user action (name, undo kind, what it does).
package com.zentaria.nativeutil.properties;

import com.zentaria.util.classes.UndoType;

public interface ActionSideEffect extends SideEffect {
    void action(PropValueContext context);

    String getActionName(PropValueContext context);

    UndoType getUndoType(PropValueContext context);
}
