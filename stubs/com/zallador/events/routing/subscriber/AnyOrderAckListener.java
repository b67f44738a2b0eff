// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

import com.zallador.events.Event;

/** Receives the events of a subscription; each is acknowledged through its handler. */
public interface AnyOrderAckListener {

    void onEvent(Event event, ReceiveInfo receiveInfo, AnyOrderAckHandler ackHandler);
}
