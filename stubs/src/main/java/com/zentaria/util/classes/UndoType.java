// Stand-in for the Zentaria host's undo kinds that a property change registers.
package com.zentaria.util.classes;

public enum UndoType {
    NONE, DEFAULT, FEATURE_EDIT, NEW_FEATURE
}
