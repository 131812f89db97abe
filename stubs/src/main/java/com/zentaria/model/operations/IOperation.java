// Stand-in for the Zentaria host's operation: what a feature's plug-in operation gives the host.
package com.zentaria.model.operations;

import com.zentaria.nativeutil.properties.PropSet;

public interface IOperation {
    String getID();

    PropSet getPropSet();

    /** The operation's description (its id, unless the operation says otherwise). */
    default String getDescription() {
        return getID();
    }

    /** Whether the operation takes part in building its sequence. */
    default boolean isUsedInBuild() {
        return true;
    }
}
