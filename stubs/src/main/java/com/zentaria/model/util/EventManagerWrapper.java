// Stand-in for the Zentaria host's event manager of a feature: keeps in the model's manager the property and selection event handlers that the plug-in registers and sends each the changes it registered for (other events: none).
package com.zentaria.model.util;

import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IMeshOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventManagerWrapper {
    private final Object owner;
    /** Of the model's manager: per handler {source, tag, handler, properties (none: all of them; null: the source's selection)}. */
    private final List<Object[]> handlers = new ArrayList<>();

    public EventManagerWrapper(Object owner) {
        this.owner = owner;
    }

    // The manager of the owner's model, which keeps the handlers (the model's own is this one; none outside a model).
    private List<Object[]> handlers() {
        Model m = owner instanceof ModelEntity ? ((ModelEntity) owner).getModel() : null;
        return owner == null ? handlers : m == null ? new ArrayList<>() : m.metaUtil().getModelEventManager().handlers;
    }

    public void addPropertyEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info, String[] props) {
        handlers().add(new Object[] {source, tag, handler, props});
    }

    public void removePropertyEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info, String[] props) {
        handlers().removeIf(h -> h[0] == source && h[1].equals(tag) && h[2] == handler);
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
        handlers().add(new Object[] {source, tag, handler, null});
    }

    public void addTouchedEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
    }

    public void removeTouchedEventHandler(Object source, String tag, Object handler, MetaModelUtil.META_EVENT_INFO info) {
    }

    /** Sends a named event about an entity (to no one: the stand-in sends no named events). */
    public void sendNamedEvent(Object source, NAMED_EVENT event) {
    }

    /**
     * Sends the change of a feature's property (of its own selection, when prop is none of its properties) to the handlers
     * registered for it: each handler's operation gets the event with the tag the handler was registered with.
     */
    public void propertyChanged(PropFeature source, String prop, Object before, Object after) {
        for (Object[] h : new ArrayList<>(handlers())) {
            String[] props = (String[]) h[3];
            if (h[0] != source || !(h[2] instanceof PropFeature) || (props == null ? source.hasProperty(prop)
                    : !source.hasProperty(prop) || props.length > 0 && !Arrays.asList(props).contains(prop))) {
                continue;
            }
            Object op = ((PropFeature) h[2]).getOperation();
            EventWrapper event = new EventWrapper((String) h[1], NODE_EVENT_TYPES.PROPERTY, source, prop, before, after);
            if (op instanceof IMeshOperation) {
                ((IMeshOperation) op).handleEvent(event);
            } else if (op instanceof IGeomOperation) {
                ((IGeomOperation) op).handlePropertyEvent(event, before, after);
            }
        }
    }
}
