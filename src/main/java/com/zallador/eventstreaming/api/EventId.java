package com.zallador.eventstreaming.api;

/** Identifies an event: the topic and the partition it is in, and its place there. */
public interface EventId {

    String getTopic();

    int getPartition();
}
