// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

/** Acknowledges one received event, in any order relative to the others. */
public interface AnyOrderAckHandler {

    void ackEvent();
}
