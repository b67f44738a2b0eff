// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

/** A field whose values are events of another event type. */
public interface EventTypeDescriptor extends TypeDescriptor {

    EventType getEventType();
}
