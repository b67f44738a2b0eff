// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

/** Makes the type descriptors of event fields. */
public interface TypeDescriptorFactory {

    TypeDescriptor string();

    TypeDescriptor bool();

    TypeDescriptor int32();

    TypeDescriptor int64();

    TypeDescriptor float32();

    TypeDescriptor float64();

    TypeDescriptor time();

    TypeDescriptor bytes();

    TypeDescriptor any();

    TypeDescriptor map(TypeDescriptor keyType, TypeDescriptor valueType);

    ArrayDescriptor array(TypeDescriptor elementType, int dimensions);

    EventTypeDescriptor eventType(EventType eventType);
}
