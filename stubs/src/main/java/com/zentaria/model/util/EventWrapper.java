// Stand-in for the Zentaria host's event: its handler tag, kind, object, property and old and new values.
package com.zentaria.model.util;

import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropValue;

public class EventWrapper {
    private final String tag;
    private final NODE_EVENT_TYPES eventType;
    private final ModelEntity object;
    private final String propName;
    private final Object oldValue;
    private final Object newValue;

    public EventWrapper(String tag, NODE_EVENT_TYPES eventType, ModelEntity object, String propName, Object oldValue, Object newValue) {
        this.tag = tag;
        this.eventType = eventType;
        this.object = object;
        this.propName = propName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The tag the handler was registered with. */
    public String getTag() {
        return tag;
    }

    public NODE_EVENT_TYPES getEventType() {
        return eventType;
    }

    /** The model entity the event is about. */
    public ModelEntity getObject() {
        return object;
    }

    public String getPropName() {
        return propName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** The old value of a property: a value's string, a reference's entity. */
    public Object getOldPropertyValue() {
        return propertyValue(oldValue);
    }

    public Object getNewPropertyValue() {
        return propertyValue(newValue);
    }

    private static Object propertyValue(Object value) {
        return value instanceof PropValue ? String.join(" ", ((PropValue) value).getStringArray()) : value;
    }
}
