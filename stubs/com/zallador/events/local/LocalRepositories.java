/*
 * Stand-in for the type repository of the digital event services (a separate product that no
 * registry serves): keeps the event types by qualified name, in memory; every annotation type
 * is known.
 */
package com.zallador.events.local;

import com.zallador.events.type.EventType;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.TypeRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalRepositories implements Repositories, TypeRepository, AnnotationTypeRepository {

    private final Map<String, EventType> types = new ConcurrentHashMap<String, EventType>();

    public TypeRepository getTypeRepository() {
        return this;
    }

    public AnnotationTypeRepository getAnnotationTypeRepository() {
        return this;
    }

    public EventType getUniqueEventType(String qualifiedName) {
        return types.get(qualifiedName);
    }

    public void putEventType(EventType[] list) {
        for (EventType t : list) {
            types.put(t.getFullyQualifiedName(), t);
        }
    }

    public void setEventTypeInfo(EventTypeInfo info) {
    }

    public AnnotationType getAnnotationType(String name) {
        return () -> new AnnotationBuilder() {
            public AnnotationBuilder setValue(String key, Object value) {
                return this;
            }

            public Annotation build() {
                return new Annotation() {
                };
            }
        };
    }
}
