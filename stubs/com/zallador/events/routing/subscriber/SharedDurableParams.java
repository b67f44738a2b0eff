// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

import com.zallador.events.type.EventType;

/**
 * What a shared durable subscription is made of: the event type, the subscriber id shared by the
 * subscribers, the observer of their status and how many events may be unacknowledged at once.
 */
public final class SharedDurableParams {

    private final EventType eventType;
    private final String subscriberId;
    private final SubscriberObserver observer;
    private final int clientWindowSize;

    private SharedDurableParams(EventType eventType, String subscriberId, SubscriberObserver observer,
            int clientWindowSize) {
        this.eventType = eventType;
        this.subscriberId = subscriberId;
        this.observer = observer;
        this.clientWindowSize = clientWindowSize;
    }

    public static SharedDurableParams create(EventType eventType, String subscriberId, SubscriberObserver observer,
            int clientWindowSize) {
        if (eventType == null || subscriberId == null) {
            throw new IllegalArgumentException("An event type and a subscriber id are required");
        }
        return new SharedDurableParams(eventType, subscriberId, observer, clientWindowSize);
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public SubscriberObserver getObserver() {
        return observer;
    }

    public int getClientWindowSize() {
        return clientWindowSize;
    }
}
