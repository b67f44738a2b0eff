// Stand-in for the type factory service of the Digital Event Services library, which no package registry serves.
package com.zallador.events.impl;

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

import java.util.ArrayList;
import java.util.List;

/** Gives the builders of event types, their fields and field types, kept in memory. */
public class MemoryTypeFactory implements TypeFactory, TypeDescriptorFactory {

    public EventTypeBuilder getEventTypeBuilder() {
        return new TypeBuilder();
    }

    public FieldDefinitionBuilder getFieldDefinitionBuilder() {
        return new FieldBuilder();
    }

    public TypeDescriptorFactory getTypeDescriptorFactory() {
        return this;
    }

    public EventTypeInfoBuilder getEventTypeInfoBuilder() {
        return new InfoBuilder();
    }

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
        return new Descriptor(TypeDescriptor.Kind.MAP, "map<" + keyType + "," + valueType + ">");
    }

    public ArrayDescriptor array(TypeDescriptor elementType, int dimensions) {
        TypeDescriptor element = elementType;
        for (int i = 1; i < dimensions; i++) {
            element = new Array(element);
        }
        return new Array(element);
    }

    public EventTypeDescriptor eventType(EventType eventType) {
        return new Nested(eventType);
    }

    /** A field type; its text is part of the extended key of the event types that use it. */
    static class Descriptor implements TypeDescriptor {
        private final Kind kind;
        private final String text;

        Descriptor(Kind kind) {
            this(kind, kind.name().toLowerCase());
        }

        Descriptor(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public Kind kind() {
            return kind;
        }

        public String toString() {
            return text;
        }
    }

    static class Array extends Descriptor implements ArrayDescriptor {
        private final TypeDescriptor element;

        Array(TypeDescriptor element) {
            super(Kind.ARRAY, element + "[]");
            this.element = element;
        }

        public TypeDescriptor getElementType() {
            return element;
        }
    }

    static class Nested extends Descriptor implements EventTypeDescriptor {
        private final EventType type;

        Nested(EventType type) {
            super(Kind.EVENTTYPE, "event(" + type.getExtendedKey() + ")");
            this.type = type;
        }

        public EventType getEventType() {
            return type;
        }
    }

    static class Field implements FieldDefinition {
        private final String name;
        private final TypeDescriptor type;

        Field(String name, TypeDescriptor type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public TypeDescriptor getType() {
            return type;
        }
    }

    static class FieldBuilder implements FieldDefinitionBuilder {
        private String name;
        private TypeDescriptor type;

        public FieldDefinitionBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public FieldDefinitionBuilder setType(TypeDescriptor type) {
            this.type = type;
            return this;
        }

        public FieldDefinition build() {
            if (name == null || type == null) {
                throw new IllegalStateException("A field needs a name and a type");
            }
            return new Field(name, type);
        }

        public void reset() {
            name = null;
            type = null;
        }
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
        private String name;
        private boolean publishable;
        private EventTypeInfoLike.DeliveryQoS qos;

        public EventTypeInfoBuilder setQualifiedName(String name) {
            this.name = name;
            return this;
        }

        public EventTypeInfoBuilder setPublishable(boolean publishable) {
            this.publishable = publishable;
            return this;
        }

        public EventTypeInfoBuilder setDeliveryQoS(EventTypeInfoLike.DeliveryQoS qos) {
            this.qos = qos;
            return this;
        }

        public EventTypeInfo build() {
            return new Info(name, publishable, qos);
        }
    }

    static class TypeBuilder implements EventTypeBuilder {
        private String name;
        private final List<Annotation> annotations = new ArrayList<>();
        private final List<FieldDefinition> fields = new ArrayList<>();

        public EventTypeBuilder setQualifiedName(String name) {
            this.name = name;
            return this;
        }

        public EventTypeBuilder setEventTypeInfo(EventTypeInfo info) {
            return this;
        }

        public EventTypeBuilder addAnnotation(Annotation annotation) {
            annotations.add(annotation);
            return this;
        }

        public EventTypeBuilder addFieldDefinition(FieldDefinition field) {
            fields.add(field);
            return this;
        }

        public EventType build() throws EventException {
            if (name == null || name.isEmpty()) {
                throw new EventException("An event type needs a qualified name");
            }
            return new MemoryEventType(name, annotations, fields);
        }
    }
}
