// Stand-in for the Zentaria host's local selection: the selection a selection property of a feature holds.
package com.zentaria.model.dbimodel;

public class LocalSelection extends Selection {
    public LocalSelection(String tag) {
        super(tag);
    }

    /** Whether the selection belongs to a feature's property (it does). */
    public boolean isLocalSelection() {
        return true;
    }
}
