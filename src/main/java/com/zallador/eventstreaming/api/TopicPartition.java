package com.zallador.eventstreaming.api;

/** A partition of a topic. Equal topic and partition number, equal partition. */
public interface TopicPartition {

    String getTopic();

    int getPartition();
}
