// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing;

import com.zallador.events.Event;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.type.EventType;

/**
 * The event routing service of the Digital Event Services bundle, found in the OSGi service
 * registry: emits events and makes subscriptions.
 */
public interface EventRouting {

    /** Emits the event, waiting while the route cannot take it. */
    void emit(Event event) throws EventRoutingException;

    /** Emits the event if the route can take it now. */
    boolean tryEmit(Event event) throws EventRoutingException;

    /** Registers an observer of the events sent, for the given types and those added later. */
    InterestList registerSendingObserver(SendingObserver observer, EventType[] types) throws EventRoutingException;

    /** A durable subscription shared by the subscribers of the same id. */
    DurableSubscriber subscribeSharedDurable(AnyOrderAckListener listener, SharedDurableParams params)
            throws EventRoutingException;
}
