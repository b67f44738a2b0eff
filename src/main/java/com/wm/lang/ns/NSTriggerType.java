package com.wm.lang.ns;

/**
 * The kind of a trigger as its node definition names it in trigger_type: "broker-trigger",
 * "mqtt-trigger", "streaming-trigger", "jms-trigger".
 */
public class NSTriggerType extends NSType {

    private static final long serialVersionUID = 1L;

    public static final String BROKER_TRIGGER = "broker-trigger";
    public static final String MQTT_TRIGGER = "mqtt-trigger";
    public static final String STREAMING_TRIGGER = "streaming-trigger";
    public static final String JMS_TRIGGER = "jms-trigger";

    private NSTriggerType(String triggerType) {
        super(NSTrigger.TYPE.getType(), triggerType);
    }

    public static NSTriggerType create(String type) {
        return new NSTriggerType(type == null ? BROKER_TRIGGER : type);
    }

    /** The kind of trigger ("broker-trigger", "mqtt-trigger", ...). */
    @Override
    public String getType() {
        return subType;
    }

    public boolean isBrokerTrigger() {
        return BROKER_TRIGGER.equals(subType);
    }

    public boolean isMQTTTrigger() {
        return MQTT_TRIGGER.equals(subType);
    }

    public boolean isStreamingTrigger() {
        return STREAMING_TRIGGER.equals(subType);
    }

    public boolean isJMSTrigger() {
        return JMS_TRIGGER.equals(subType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NSTriggerType && ((NSTriggerType) o).subType.equals(subType);
    }

    @Override
    public int hashCode() {
        return subType.hashCode();
    }

    @Override
    public String toString() {
        return subType;
    }
}
