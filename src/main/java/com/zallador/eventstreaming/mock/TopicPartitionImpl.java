/*
 * Identifies one partition of a topic by name and number for the in-memory provider, with equality
 * and hashing taken from those two values so it can key maps and sets.
 */
package com.zallador.eventstreaming.mock;

import com.zallador.eventstreaming.api.TopicPartition;

import java.util.Objects;

/** A partition of a topic of the in-memory provider. */
public class TopicPartitionImpl implements TopicPartition {

    private final String topic;
    private final int partition;

    public TopicPartitionImpl(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    public String getTopic() {
        return topic;
    }

    public int getPartition() {
        return partition;
    }

    public boolean equals(Object o) {
        // Any TopicPartition with the same topic and number counts as equal, not only this class;
        // Objects.equals lets the topic be null, and toString gives for example orders-3.
        if (!(o instanceof TopicPartition)) {
            return false;
        }
        TopicPartition other = (TopicPartition) o;
        return partition == other.getPartition() && Objects.equals(topic, other.getTopic());
    }

    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    public String toString() {
        return topic + "-" + partition;
    }
}
