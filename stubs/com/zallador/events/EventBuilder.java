// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events;

import com.zallador.events.common.EventException;

/**
 * Builds the events of one event type, field by field; reset() starts the next event.
 */
public interface EventBuilder {

    EventBuilder setValue(String fieldName, Object value) throws EventException;

    Event build() throws EventException;

    void reset();
}
