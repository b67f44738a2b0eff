// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

/** A named, typed field of an event type. */
public interface FieldDefinition {

    String getName();

    TypeDescriptor getType();
}
