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

        public int toInt() {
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

    protected String topic;
    // no initializers: the base constructor reads these before they would run
    protected QOSMode qos;
    protected AckMode acknowledgeMode;
    protected DecodingType decodingType;
    protected int maxConcurrentThreads;
    protected int queueCapacity;

    protected NSMQTTTrigger(Namespace ns, IData data) {
        super(ns, data);
    }

    @Override
    protected void readTriggerData(IDataCursor c) {
        topic = IDataUtil.getString(c, "topic");
        qos = QOSMode.create(IDataUtil.getInt(c, "qos", 1));
        String ack = IDataUtil.getString(c, "acknowledgementMode");
        acknowledgeMode = "client".equalsIgnoreCase(ack) ? AckMode.CLIENT : AckMode.AUTO;
        String dec = IDataUtil.getString(c, "decodingType");
        decodingType = "bytes".equalsIgnoreCase(dec) ? DecodingType.BYTES : DecodingType.STRING;
        maxConcurrentThreads = Math.max(1, IDataUtil.getInt(c, "maxConcurrentThreads", 1));
        queueCapacity = Math.max(1, IDataUtil.getInt(c, "queueCapacity", 10));
    }

    @Override
    protected void writeTriggerData(IDataCursor c) {
        IDataUtil.put(c, "topic", topic);
        IDataUtil.put(c, "qos", Integer.toString(getQoS().getLevel()));
        IDataUtil.put(c, "acknowledgementMode", acknowledgeMode == AckMode.CLIENT ? "client" : "auto");
        IDataUtil.put(c, "decodingType", decodingType == DecodingType.BYTES ? "bytes" : "string");
        IDataUtil.put(c, "maxConcurrentThreads", Integer.toString(maxConcurrentThreads));
        IDataUtil.put(c, "queueCapacity", Integer.toString(queueCapacity));
    }


    public String getTopic() {
        return topic;
    }


    public QOSMode getQoS() {
        return qos == null ? QOSMode.AT_LEAST_ONCE : qos;
    }

    public AckMode getAcknowledgeMode() {
        return acknowledgeMode == null ? AckMode.AUTO : acknowledgeMode;
    }

    public DecodingType getDecodingType() {
        return decodingType == null ? DecodingType.STRING : decodingType;
    }

    public int getMaxConcurrentThreads() {
        return Math.max(1, maxConcurrentThreads);
    }

    public int getQueueCapacity() {
        return queueCapacity < 1 ? 10 : queueCapacity;
    }
}
