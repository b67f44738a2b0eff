package com.zallador.eventstreaming.api;

import com.zallador.eventstreaming.api.exceptions.StreamingException;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;

/** Receives the events of the partitions assigned to it. */
public interface Consumer<K, V> extends Closeable {

    long getIdentifier();

    /** The events that arrived within the duration; may be empty. */
    StreamingEvents<K, V> receive(Duration duration) throws StreamingException;

    /** Ends a receive in progress on another thread with a WakeupException. */
    void wakeup();

    void acknowledge(EventId eventId) throws StreamingException;

    void close() throws IOException;
}
