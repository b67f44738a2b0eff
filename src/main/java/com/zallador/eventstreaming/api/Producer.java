/*
 * Builds events from a key and a value, with or without a time in milliseconds, and sends them;
 * close releases the producer.
 */
package com.zallador.eventstreaming.api;

import com.zallador.eventstreaming.api.exceptions.StreamingException;

import java.io.Closeable;
import java.io.IOException;

/** Sends events to a topic. */
public interface Producer<K, V> extends Closeable {

    StreamingEvent<K, V> createStreamingEvent(K key, V value);

    StreamingEvent<K, V> createStreamingEvent(K key, V value, Long timestamp);

    void send(StreamingEvent<K, V> event) throws StreamingException;

    void close() throws IOException;
}
