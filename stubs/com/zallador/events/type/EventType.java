// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

import com.zallador.events.EventBuilder;

/** An event type of the type repository: its name, its fields, and a builder of its events. */
public interface EventType {

    String getFullyQualifiedName();

    /** Identifies this version of the type: equal keys, equal definitions. */
    String getExtendedKey();

    /** The field of that name, or null. */
    FieldDefinition getField(String name);

    EventBuilder createEventBuilder();
}
