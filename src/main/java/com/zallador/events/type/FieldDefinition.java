package com.zallador.events.type;

/** A named, typed field of an event type. */
public interface FieldDefinition {

    String getName();

    TypeDescriptor getType();
}
