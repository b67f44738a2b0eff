// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.info;

/** The information of an event type, as stored in the type repository. */
public interface EventTypeInfo extends EventTypeInfoLike {
}
