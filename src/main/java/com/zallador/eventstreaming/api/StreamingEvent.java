package com.zallador.eventstreaming.api;

/** An event of a stream: its key, its value, its id and its time in milliseconds. */
public interface StreamingEvent<K, V> {

    K getKey();

    V getValue();

    EventId getEventId();

    Long getTimestamp();
}
