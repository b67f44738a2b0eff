/*
 * Identifies an event by topic, partition and offset; topic and offset are fixed at construction,
 * while the partition can be changed afterwards.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.EventId;

public class EventIdImpl implements EventId {

    private String _topic;
    private int _partition;
    private long _offset;

    public EventIdImpl(String topic, int partition, long offset) {
        _topic = topic;
        _partition = partition;
        _offset = offset;
    }


    @Override
    public String getTopic() {
        return _topic;
    }

    @Override
    public int getPartition() {
        return _partition;
    }


    public long getOffset() {
        return _offset;
    }

    /**
     * Lets ConsumerImpl.receive stamp the partition of the queue an event came from.
     */
    public void setPartition( int partition) {
        _partition = partition;
    }

}
