package com.zallador.eventstreaming.api;

import java.util.List;
import java.util.Set;

/** The events one receive gave, by partition. */
public interface StreamingEvents<K, V> {

    int count();

    Set<TopicPartition> partitions();

    List<StreamingEvent<K, V>> events(TopicPartition partition);
}
