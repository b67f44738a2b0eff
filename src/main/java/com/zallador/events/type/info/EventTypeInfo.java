package com.zallador.events.type.info;

/** The information of an event type, as stored in the type repository. */
public interface EventTypeInfo extends EventTypeInfoLike {
}
