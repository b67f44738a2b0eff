// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.repository;

import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfo;

/** The repository of event types. */
public interface TypeRepository {

    /** The one event type of that name, or null. */
    EventType getUniqueEventType(String qualifiedName) throws RepositoryException;

    void putEventType(EventType[] types) throws RepositoryException;

    void setEventTypeInfo(EventTypeInfo info) throws RepositoryException;
}
