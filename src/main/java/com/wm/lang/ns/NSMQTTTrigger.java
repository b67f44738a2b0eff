package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A trigger that receives MQTT messages: the connection alias, the topic it subscribes to with
 * its quality of service, how messages are acknowledged and decoded, the service it runs and how
 * many threads run it. The settings sit under "trigger" in its node data.
 */
public abstract class NSMQTTTrigger extends NSCommonMessagingTrigger {

    private static final long serialVersionUID = 1L;

    /** MQTT quality of service levels. */
    public enum QOSMode {
        AT_MOST_ONCE(0), AT_LEAST_ONCE(1), EXACTLY_ONCE(2);

        private final int level;

        QOSMode(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public static QOSMode create(int level) {
            for (QOSMode q : values()) {
                if (q.level == level) {
                    return q;
                }
            }
            return AT_LEAST_ONCE;
        }
    }

    /** Whether the runtime acknowledges a message itself or the service does. */
    public enum AckMode {
        AUTO, CLIENT
    }

    /** How a message payload is handed to the service. */
    public enum DecodingType {
        STRING, BYTES
    }

    protected String aliasName;
    protected String topic;
    protected String serviceName;
    protected QOSMode qos = QOSMode.AT_LEAST_ONCE;
    protected AckMode acknowledgeMode = AckMode.AUTO;
    protected DecodingType decodingType = DecodingType.STRING;
    protected int maxConcurrentThreads = 1;
    protected int queueCapacity = 10;

    protected NSMQTTTrigger(Namespace ns, IData data) {
        super(ns, data);
        if (data != null) {
            setFromData(data);
        }
    }

    /**
     * Reads the settings under "trigger" in the data; data without them changes nothing.
     */
    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        IData t = IDataUtil.getIData(c, "trigger");
        c.destroy();
        if (t == null) {
            return;
        }
        c = t.getCursor();
        aliasName = IDataUtil.getString(c, "aliasName");
        topic = IDataUtil.getString(c, "topic");
        serviceName = IDataUtil.getString(c, "serviceName");
        qos = QOSMode.create(IDataUtil.getInt(c, "qos", 1));
        String ack = IDataUtil.getString(c, "acknowledgementMode");
        acknowledgeMode = "client".equalsIgnoreCase(ack) ? AckMode.CLIENT : AckMode.AUTO;
        String dec = IDataUtil.getString(c, "decodingType");
        decodingType = "bytes".equalsIgnoreCase(dec) ? DecodingType.BYTES : DecodingType.STRING;
        maxConcurrentThreads = Math.max(1, IDataUtil.getInt(c, "maxConcurrentThreads", 1));
        queueCapacity = Math.max(1, IDataUtil.getInt(c, "queueCapacity", 10));
        String en = IDataUtil.getString(c, "enabled");
        enabled = en == null || Boolean.parseBoolean(en);
        c.destroy();
    }

    @Override
    public IData getAsData() {
        IData t = IDataFactory.create();
        IDataCursor c = t.getCursor();
        IDataUtil.put(c, "trigger_type", NSTriggerType.MQTT_TRIGGER);
        IDataUtil.put(c, "aliasName", aliasName);
        IDataUtil.put(c, "topic", topic);
        IDataUtil.put(c, "serviceName", serviceName);
        IDataUtil.put(c, "qos", Integer.toString(qos.getLevel()));
        IDataUtil.put(c, "acknowledgementMode", acknowledgeMode == AckMode.CLIENT ? "client" : "auto");
        IDataUtil.put(c, "decodingType", decodingType == DecodingType.BYTES ? "bytes" : "string");
        IDataUtil.put(c, "maxConcurrentThreads", Integer.toString(maxConcurrentThreads));
        IDataUtil.put(c, "queueCapacity", Integer.toString(queueCapacity));
        IDataUtil.put(c, "enabled", Boolean.toString(enabled));
        c.destroy();
        IData d = getValues();
        c = d.getCursor();
        IDataUtil.put(c, "trigger_type", NSTriggerType.MQTT_TRIGGER);
        IDataUtil.put(c, "trigger", t);
        c.destroy();
        return d;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getTopic() {
        return topic;
    }

    public String getServiceName() {
        return serviceName;
    }

    public QOSMode getQoS() {
        return qos;
    }

    public AckMode getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public DecodingType getDecodingType() {
        return decodingType;
    }

    public int getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }
}
