// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;

/**
 * A digital event: a value for each field of its event type, and an id. Events come from an
 * EventBuilder of the Digital Event Services bundle.
 */
public interface Event {

    EventType getTypeDefinition();

    String getEventId() throws EventException;

    boolean hasValue(String fieldName) throws EventException;

    Object getValue(String fieldName) throws EventException;
}
