// Stand-in for the repositories service of the Digital Event Services library, which no package registry serves.
package com.zallador.events.impl;

import com.zallador.events.type.EventType;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type repository and the annotation types (EventId, EventTime, is.Inline), kept in memory for
 * the life of the framework.
 */
public class MemoryRepositories implements Repositories, TypeRepository, AnnotationTypeRepository {

    private final Map<String, EventType> types = new ConcurrentHashMap<>();
    private final Map<String, EventTypeInfo> infos = new ConcurrentHashMap<>();

    public TypeRepository getTypeRepository() {
        return this;
    }

    public AnnotationTypeRepository getAnnotationTypeRepository() {
        return this;
    }

    public EventType getUniqueEventType(String qualifiedName) {
        return types.get(qualifiedName);
    }

    public void putEventType(EventType[] types) throws RepositoryException {
        for (EventType t : types) {
            if (t == null || t.getFullyQualifiedName() == null) {
                throw new RepositoryException("An event type without a name cannot be stored");
            }
        }
        for (EventType t : types) {
            this.types.put(t.getFullyQualifiedName(), t);
        }
    }

    public void setEventTypeInfo(EventTypeInfo info) throws RepositoryException {
        String name = ((MemoryTypeFactory.Info) info).name;
        if (name == null) {
            throw new RepositoryException("Event type information without a name cannot be stored");
        }
        infos.put(name, info);
    }

    public AnnotationType getAnnotationType(String name) {
        switch (name) {
        case "EventId":
        case "EventTime":
        case "is.Inline":
            return () -> new NoteBuilder(name);
        default:
            return null;
        }
    }

    /** An annotation: its type's name and its values. */
    static class Note implements Annotation {
        final String type;
        final Map<String, Object> values;

        Note(String type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
        }

        public String toString() {
            return type + values;
        }
    }

    static class NoteBuilder implements AnnotationBuilder {
        private final String type;
        private final Map<String, Object> values = new TreeMap<>();

        NoteBuilder(String type) {
            this.type = type;
        }

        public AnnotationBuilder setValue(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Annotation build() {
            return new Note(type, new TreeMap<>(values));
        }
    }
}
