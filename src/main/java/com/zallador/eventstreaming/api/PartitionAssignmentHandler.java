package com.zallador.eventstreaming.api;

import java.util.Collection;

/** Told when partitions are assigned to a consumer, taken from it, or lost by it. */
public interface PartitionAssignmentHandler {

    void onAssigned(Collection<TopicPartition> partitions, Consumer consumer);

    void onRevoked(Collection<TopicPartition> partitions, Consumer consumer);

    void onLost(Collection<TopicPartition> partitions, Consumer consumer);
}
