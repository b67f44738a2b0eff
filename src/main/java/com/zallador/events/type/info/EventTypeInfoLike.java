package com.zallador.events.type.info;

/** What is known about an event type besides its fields. */
public interface EventTypeInfoLike {

    enum DeliveryQoS {
        BEST_EFFORT
    }
}
