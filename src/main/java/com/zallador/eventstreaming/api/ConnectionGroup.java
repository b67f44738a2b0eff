package com.zallador.eventstreaming.api;

import com.zallador.eventstreaming.api.exceptions.StreamingException;
import com.zallador.eventstreaming.api.exceptions.TooManyConsumersException;

import java.io.IOException;
import java.util.Map;

/** The connections to one streaming server, from which consumers and producers are made. */
public interface ConnectionGroup {

    /** Checks that the server can be reached with this group's settings. */
    void validate() throws StreamingException;

    <K, V> Consumer<K, V> createConsumer(Map<String, Object> configuration)
            throws StreamingException, TooManyConsumersException;

    <K, V> Producer<K, V> createProducer(Map<String, Object> configuration) throws StreamingException;

    void close() throws IOException;
}
