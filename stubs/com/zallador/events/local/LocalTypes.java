/*
 * Stand-in for the type factory of the digital event services (a separate product that no
 * registry serves): builds event types, their fields and the events of a type, in memory.
 */
package com.zallador.events.local;

import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoBuilder;
import com.zallador.events.type.info.EventTypeInfoLike;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LocalTypes implements TypeFactory {

    public EventTypeBuilder getEventTypeBuilder() {
        return new TypeBuilder();
    }

    public FieldDefinitionBuilder getFieldDefinitionBuilder() {
        return new FieldBuilder();
    }

    public TypeDescriptorFactory getTypeDescriptorFactory() {
        return new Descriptors();
    }

    public EventTypeInfoBuilder getEventTypeInfoBuilder() {
        return new InfoBuilder();
    }

    static class Descriptor implements TypeDescriptor {
        final Kind kind;

        Descriptor(Kind kind) {
            this.kind = kind;
        }

        public Kind kind() {
            return kind;
        }
    }

    static class ArrayDesc extends Descriptor implements ArrayDescriptor {
        final TypeDescriptor element;

        ArrayDesc(TypeDescriptor element) {
            super(Kind.ARRAY);
            this.element = element;
        }

        public TypeDescriptor getElementType() {
            return element;
        }
    }

    static class EventDesc extends Descriptor implements EventTypeDescriptor {
        final EventType eventType;

        EventDesc(EventType eventType) {
            super(Kind.EVENTTYPE);
            this.eventType = eventType;
        }

        public EventType getEventType() {
            return eventType;
        }
    }

    static class Descriptors implements TypeDescriptorFactory {
        public TypeDescriptor string() { return new Descriptor(TypeDescriptor.Kind.STRING); }
        public TypeDescriptor bool() { return new Descriptor(TypeDescriptor.Kind.BOOLEAN); }
        public TypeDescriptor int32() { return new Descriptor(TypeDescriptor.Kind.INT32); }
        public TypeDescriptor int64() { return new Descriptor(TypeDescriptor.Kind.INT64); }
        public TypeDescriptor float32() { return new Descriptor(TypeDescriptor.Kind.FLOAT32); }
        public TypeDescriptor float64() { return new Descriptor(TypeDescriptor.Kind.FLOAT64); }
        public TypeDescriptor time() { return new Descriptor(TypeDescriptor.Kind.TIME); }
        public TypeDescriptor bytes() { return new Descriptor(TypeDescriptor.Kind.BYTES); }
        public TypeDescriptor any() { return new Descriptor(TypeDescriptor.Kind.ANY); }
        public TypeDescriptor map(TypeDescriptor keyType, TypeDescriptor valueType) {
            return new Descriptor(TypeDescriptor.Kind.MAP);
        }
        public ArrayDescriptor array(TypeDescriptor elementType, int dimensions) {
            TypeDescriptor t = elementType;
            for (int i = 1; i < dimensions; i++) {
                t = new ArrayDesc(t);
            }
            return new ArrayDesc(t);
        }
        public EventTypeDescriptor eventType(EventType eventType) {
            return new EventDesc(eventType);
        }
    }

    static class Field implements FieldDefinition {
        final String name;
        final TypeDescriptor type;

        Field(String name, TypeDescriptor type) {
            this.name = name;
            this.type = type;
        }

        public String getName() { return name; }
        public TypeDescriptor getType() { return type; }
    }

    static class FieldBuilder implements FieldDefinitionBuilder {
        String name;
        TypeDescriptor type;

        public FieldDefinitionBuilder setName(String name) { this.name = name; return this; }
        public FieldDefinitionBuilder setType(TypeDescriptor type) { this.type = type; return this; }
        public FieldDefinition build() { return new Field(name, type); }
        public void reset() { name = null; type = null; }
    }

    static class Info implements EventTypeInfo {
        final String name;
        final boolean publishable;
        final EventTypeInfoLike.DeliveryQoS qos;

        Info(String name, boolean publishable, EventTypeInfoLike.DeliveryQoS qos) {
            this.name = name;
            this.publishable = publishable;
            this.qos = qos;
        }
    }

    static class InfoBuilder implements EventTypeInfoBuilder {
        String name;
        boolean publishable;
        EventTypeInfoLike.DeliveryQoS qos = EventTypeInfoLike.DeliveryQoS.BEST_EFFORT;

        public EventTypeInfoBuilder setQualifiedName(String name) { this.name = name; return this; }
        public EventTypeInfoBuilder setPublishable(boolean publishable) { this.publishable = publishable; return this; }
        public EventTypeInfoBuilder setDeliveryQoS(EventTypeInfoLike.DeliveryQoS qos) { this.qos = qos; return this; }
        public EventTypeInfo build() { return new Info(name, publishable, qos); }
    }

    static class Type implements EventType {
        final String name;
        final Map<String, FieldDefinition> fields;

        Type(String name, Map<String, FieldDefinition> fields) {
            this.name = name;
            this.fields = fields;
        }

        public String getFullyQualifiedName() { return name; }
        public String getExtendedKey() { return name; }
        public FieldDefinition getField(String name) { return fields.get(name); }
        public EventBuilder createEventBuilder() { return new Builder(this); }
    }

    static class TypeBuilder implements EventTypeBuilder {
        String name;
        final Map<String, FieldDefinition> fields = new LinkedHashMap<String, FieldDefinition>();

        public EventTypeBuilder setQualifiedName(String name) { this.name = name; return this; }
        public EventTypeBuilder setEventTypeInfo(EventTypeInfo info) { return this; }
        public EventTypeBuilder addAnnotation(Annotation annotation) { return this; }
        public EventTypeBuilder addFieldDefinition(FieldDefinition field) { fields.put(field.getName(), field); return this; }

        public EventType build() throws EventException {
            if (name == null) {
                throw new EventException("An event type needs a qualified name");
            }
            return new Type(name, new LinkedHashMap<String, FieldDefinition>(fields));
        }
    }

    /** An event: the values of its type's fields. */
    static class Ev implements Event {
        final Type type;
        final Map<String, Object> values;
        final String id = UUID.randomUUID().toString();

        Ev(Type type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
        }

        public EventType getTypeDefinition() { return type; }
        public String getEventId() { return id; }
        public boolean hasValue(String fieldName) { return values.containsKey(fieldName); }
        public Object getValue(String fieldName) { return values.get(fieldName); }
    }

    static class Builder implements EventBuilder {
        final Type type;
        Map<String, Object> values = new LinkedHashMap<String, Object>();

        Builder(Type type) {
            this.type = type;
        }

        public EventBuilder setValue(String fieldName, Object value) throws EventException {
            if (type.getField(fieldName) == null) {
                throw new EventException("Event type " + type.name + " has no field " + fieldName);
            }
            values.put(fieldName, value);
            return this;
        }

        public Event build() { return new Ev(type, new LinkedHashMap<String, Object>(values)); }
        public void reset() { values = new LinkedHashMap<String, Object>(); }
    }
}
