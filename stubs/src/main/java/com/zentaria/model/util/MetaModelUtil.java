// Stand-in for the Zentaria host's meta model helpers of a model: the kinds of model changes events are about and the model's event manager.
package com.zentaria.model.util;

public final class MetaModelUtil {
    /** Whether a change an event handler makes is saved with the model or only volatile. */
    public enum META_EVENT_INFO {
        MODIFY_PERMANENT, MODIFY_VOLATILE
    }

    private final EventManagerWrapper modelEventManager = new EventManagerWrapper(null);

    public EventManagerWrapper getModelEventManager() {
        return modelEventManager;
    }
}
