// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

import com.zallador.events.routing.EventRoutingException;

/** A durable subscription: close() keeps it for later, closeAndUnsubscribe() ends it. */
public interface DurableSubscriber {

    void close() throws EventRoutingException;

    void closeAndUnsubscribe() throws EventRoutingException;
}
