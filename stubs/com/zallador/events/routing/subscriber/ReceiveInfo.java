// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

/** What a subscriber knows about how an event came to it. */
public interface ReceiveInfo {

    boolean isRedelivered();
}
