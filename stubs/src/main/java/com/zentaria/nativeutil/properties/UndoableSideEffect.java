// Stand-in for the Zentaria host's property action: a side effect that also carries a user action.
package com.zentaria.nativeutil.properties;

public interface UndoableSideEffect extends ActionSideEffect {
}
