// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.info;

/** Builds the information of an event type. */
public interface EventTypeInfoBuilder {

    EventTypeInfoBuilder setQualifiedName(String name);

    EventTypeInfoBuilder setPublishable(boolean publishable);

    EventTypeInfoBuilder setDeliveryQoS(EventTypeInfoLike.DeliveryQoS qos);

    EventTypeInfo build();
}
