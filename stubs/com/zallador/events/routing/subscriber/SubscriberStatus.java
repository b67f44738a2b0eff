// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

/** The status of a subscriber, and the error that changed it, if any. */
public interface SubscriberStatus {

    enum Status {
        CONNECTED,
        DISCONNECTED
    }

    Status getStatus();

    Exception getException();

    String getServiceId();

    String getSubscriberId();
}
