// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.info;

/** What is known about an event type besides its fields. */
public interface EventTypeInfoLike {

    enum DeliveryQoS {
        BEST_EFFORT
    }
}
