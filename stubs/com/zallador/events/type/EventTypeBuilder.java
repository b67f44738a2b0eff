// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;

/** Builds an event type from its name, information, annotations and fields. */
public interface EventTypeBuilder {

    EventTypeBuilder setQualifiedName(String name);

    EventTypeBuilder setEventTypeInfo(EventTypeInfo info);

    EventTypeBuilder addAnnotation(Annotation annotation);

    EventTypeBuilder addFieldDefinition(FieldDefinition field);

    EventType build() throws EventException;
}
