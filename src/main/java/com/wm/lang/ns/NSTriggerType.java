package com.wm.lang.ns;

import java.io.Serializable;

/**
 * The kind of a trigger as its node definition names it in trigger_type: "broker-trigger",
 * "mqtt-trigger", "streaming-trigger", "jms-trigger".
 */
public class NSTriggerType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String BROKER_TRIGGER = "broker-trigger";
    public static final String MQTT_TRIGGER = "mqtt-trigger";
    public static final String STREAMING_TRIGGER = "streaming-trigger";
    public static final String JMS_TRIGGER = "jms-trigger";

    private final String type;

    private NSTriggerType(String type) {
        this.type = type;
    }

    public static NSTriggerType create(String type) {
        return new NSTriggerType(type == null ? BROKER_TRIGGER : type);
    }

    public String getType() {
        return type;
    }

    public boolean isBrokerTrigger() {
        return BROKER_TRIGGER.equals(type);
    }

    public boolean isMQTTTrigger() {
        return MQTT_TRIGGER.equals(type);
    }

    public boolean isStreamingTrigger() {
        return STREAMING_TRIGGER.equals(type);
    }

    public boolean isJMSTrigger() {
        return JMS_TRIGGER.equals(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NSTriggerType && ((NSTriggerType) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
