package com.zallador.events.type;

/** A field whose values are events of another event type. */
public interface EventTypeDescriptor extends TypeDescriptor {

    EventType getEventType();
}
