/*
 * Collects the result of one receive call as a list of events per topic partition, with a running
 * total. ConsumerImpl.receive adds at most one list for each of the two partitions it reads.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.StreamingEvents;
import com.zallador.eventstreaming.api.TopicPartition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamingEventsImpl implements StreamingEvents<byte[], byte[]> {

    Map<TopicPartition, List<StreamingEvent<byte[], byte[]>>> _eventMap;
    Set<TopicPartition> _partitions;
    /**
     * Sum of the sizes of all added lists; isEmpty and count read it.
     */
    int _count;

    public StreamingEventsImpl() {
        _eventMap = new HashMap<TopicPartition, List<StreamingEvent<byte[], byte[]>>>();
        _partitions = new HashSet<TopicPartition> ();
    }

    public boolean isEmpty() {
        return (_count == 0);
    }
    @Override
    public int count() {
        return _count;
    }

    @Override
    public Set<TopicPartition> partitions() {
        return _partitions;
    }

    public Iterator<StreamingEvent<byte[], byte[]>> iterator() {
        return null;
    }

    @Override
    public List<StreamingEvent<byte[], byte[]>> events(TopicPartition partition) {
        // Returns null, not an empty list, for a partition that was never added; lookup uses the
        // TopicPartition's equals and hashCode.
        return _eventMap.get(partition);
    }

    void addStreamingEventList(List<StreamingEvent<byte[], byte[]>> events, TopicPartition partition) {

        // The list is stored as given, not copied, so later changes to it show through events().
        _eventMap.put(partition, events);
        _partitions.add(partition);
        _count += events.size();
    }
}
