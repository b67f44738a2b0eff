package com.zallador.eventstreaming.api.serialization;

/** Turns the bytes of an event key or value, received from a topic, into a value. */
public interface Deserializer<T> {

    T deserialize(String topic, byte[] data);
}
