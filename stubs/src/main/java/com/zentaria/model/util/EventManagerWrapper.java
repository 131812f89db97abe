// Stand-in for the Zentaria host's event manager of a feature: takes the event handlers a feature registers and the events it sends (the stand-in dispatches none).
package com.zentaria.model.util;

import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.data.events.NODE_EVENT_TYPES;

public class EventManagerWrapper {
    public EventManagerWrapper(Object owner) {
    }

    public void addPropertyEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info, String[] props) {
    }

    public void removePropertyEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info, String[] props) {
    }

    public void addAttributeEventHandler(Object source, String tag, Object handler, String attribute, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void removeAttributeEventHandler(Object source, String tag, Object handler, String attribute, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void addEntityEventHandler(Object source, String tag, Object handler, NODE_EVENT_TYPES type, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void addListEventHandler(Object source, String tag, Object handler, NODE_EVENT_TYPES type, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void addNamedEventHandler(Object source, String tag, Object handler, NAMED_EVENT event, MetaModelUtil.META_EVENT_INFO info, String[] props) {
    }

    public void addSelectionEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void addTouchedEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void removeTouchedEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
    }

    /** Sends a named event about an entity (to no one: the stand-in dispatches no events). */
    public void sendNamedEvent(Object source, NAMED_EVENT event) {
    }
}
