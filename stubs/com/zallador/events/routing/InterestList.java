// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing;

import com.zallador.events.type.EventType;

/** The event types an observer is told about; more can be added as they come up. */
public interface InterestList {

    void addEventTypes(EventType[] types);
}
