/*
 * Holds one event's key, value, id and timestamp, set once in the constructor. ProducerImpl
 * creates these, and ConsumerImpl returns them with only the partition inside the id rewritten.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.StreamingEvent;

public class StreamingEventImpl<K,V> implements StreamingEvent<K,V> {
    private K _key;
    private V _value;
    private EventId _eventId;
    /**
     * Boxed from the primitive constructor argument, so getTimestamp never returns null.
     */
    private Long _timestamp;

    public StreamingEventImpl(K key, V value, EventId eventId, long timestamp) {
        _key = key;
        _value = value;
        _eventId = eventId;
        _timestamp = timestamp;
    }

    public String getTopicName() {
        return null;
    }
    public int getPartition() {
        return 0;
    }
    @Override
    public K getKey() {
        return _key;
    }

    @Override
    public V getValue() {
        return _value;
    }

    @Override
    public EventId getEventId() {
        return _eventId;
    }

    @Override
    public Long getTimestamp() {
        return _timestamp;
    }
}
