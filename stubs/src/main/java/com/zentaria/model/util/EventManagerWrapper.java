// Stand-in for the Zentaria host's event manager of a feature: keeps the event handlers the feature registers and the events sent (the stand-in dispatches none).
package com.zentaria.model.util;

import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.data.events.NODE_EVENT_TYPES;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventManagerWrapper {
    private final Object owner;
    private final List<String> handlers = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    public EventManagerWrapper(Object owner) {
        this.owner = owner;
    }

    private void add(String kind, Object source, String tag, Object handler, Object... details) {
        handlers.add(kind + " " + tag + " on " + source + " for " + handler + " " + Arrays.deepToString(details));
    }

    private void remove(String kind, Object source, String tag, Object handler) {
        String prefix = kind + " " + tag + " on " + source + " for " + handler + " ";
        handlers.removeIf(h -> h.startsWith(prefix));
    }

    public void addPropertyEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info, String[] props) {
        add("property", source, tag, handler, info, props);
    }

    public void removePropertyEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info, String[] props) {
        remove("property", source, tag, handler);
    }

    public void addAttributeEventHandler(Object source, String tag, Object handler, String attribute, MetaModelUtil.META_EVENT_INFO info) {
        add("attribute", source, tag, handler, attribute, info);
    }

    public void removeAttributeEventHandler(Object source, String tag, Object handler, String attribute, MetaModelUtil.META_EVENT_INFO info) {
        remove("attribute", source, tag, handler);
    }

    public void addEntityEventHandler(Object source, String tag, Object handler, NODE_EVENT_TYPES type, MetaModelUtil.META_EVENT_INFO info) {
        add("entity", source, tag, handler, type, info);
    }

    public void addListEventHandler(Object source, String tag, Object handler, NODE_EVENT_TYPES type, MetaModelUtil.META_EVENT_INFO info) {
        add("list", source, tag, handler, type, info);
    }

    public void addNamedEventHandler(Object source, String tag, Object handler, NAMED_EVENT event, MetaModelUtil.META_EVENT_INFO info, String[] props) {
        add("named", source, tag, handler, event, info, props);
    }

    public void addSelectionEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
        add("selection", source, tag, handler, info);
    }

    public void addTouchedEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
        add("touched", source, tag, handler, info);
    }

    public void removeTouchedEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
        remove("touched", source, tag, handler);
    }

    /** Sends a named event about an entity (recorded). */
    public void sendNamedEvent(Object source, NAMED_EVENT event) {
        sent.add(event + " " + source);
    }

    /** The registered handlers, one line each. */
    public List<String> handlers() {
        return new ArrayList<>(handlers);
    }
}
