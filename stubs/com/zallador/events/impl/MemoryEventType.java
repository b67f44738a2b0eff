// Stand-in for the event types of the Digital Event Services library, which no package registry serves.
package com.zallador.events.impl;

import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.annotation.Annotation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An event type: its name and fields, and the field that its EventId annotation names as the
 * holder of an event's id. Its events are built field by field; an event without a value for the
 * id field gets a new id.
 */
public class MemoryEventType implements EventType {

    private final String name;
    private final Map<String, FieldDefinition> fields = new LinkedHashMap<>();
    private final String idField;
    private final String key;

    MemoryEventType(String name, List<Annotation> annotations, List<FieldDefinition> fields) throws EventException {
        this.name = name;
        StringBuilder key = new StringBuilder(name).append('{');
        for (FieldDefinition f : fields) {
            if (this.fields.put(f.getName(), f) != null) {
                throw new EventException("Field " + f.getName() + " is defined twice in " + name);
            }
            key.append(f.getName()).append(':').append(f.getType()).append(';');
        }
        String idField = null;
        for (Annotation a : annotations) {
            MemoryRepositories.Note note = (MemoryRepositories.Note) a;
            key.append('@').append(note);
            if ("EventId".equals(note.type)) {
                idField = (String) note.values.get("path");
            }
        }
        this.idField = idField;
        this.key = key.append('}').toString();
    }

    public String getFullyQualifiedName() {
        return name;
    }

    public String getExtendedKey() {
        return key;
    }

    public FieldDefinition getField(String name) {
        return fields.get(name);
    }

    public EventBuilder createEventBuilder() {
        return new Builder();
    }

    public String toString() {
        return name;
    }

    class Builder implements EventBuilder {
        private Map<String, Object> values = new LinkedHashMap<>();

        public EventBuilder setValue(String fieldName, Object value) throws EventException {
            if (!fields.containsKey(fieldName)) {
                throw new IllegalArgumentException("Event type " + name + " has no field " + fieldName);
            }
            values.put(fieldName, value);
            return this;
        }

        public Event build() throws EventException {
            Object idValue = (idField == null) ? null : values.get(idField);
            String id = (idValue == null) ? UUID.randomUUID().toString() : String.valueOf(idValue);
            Event event = new MemoryEvent(MemoryEventType.this, id, Collections.unmodifiableMap(values));
            values = new LinkedHashMap<>();
            return event;
        }

        public void reset() {
            values = new LinkedHashMap<>();
        }
    }

    static class MemoryEvent implements Event {
        private final EventType type;
        private final String id;
        private final Map<String, Object> values;

        MemoryEvent(EventType type, String id, Map<String, Object> values) {
            this.type = type;
            this.id = id;
            this.values = values;
        }

        public EventType getTypeDefinition() {
            return type;
        }

        public String getEventId() {
            return id;
        }

        public boolean hasValue(String fieldName) {
            return values.get(fieldName) != null;
        }

        public Object getValue(String fieldName) throws EventException {
            if (type.getField(fieldName) == null) {
                throw new EventException("Event type " + type.getFullyQualifiedName() + " has no field " + fieldName);
            }
            return values.get(fieldName);
        }

        public String toString() {
            return type.getFullyQualifiedName() + "#" + id;
        }
    }
}
