// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing.subscriber;

/** Told when the status of a subscriber changes. */
public interface SubscriberObserver {

    void notify(SubscriberStatus status);
}
