package com.zallador.is.monitor.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of the monitoring engine, kept in memory.
 */
class MonitorEventList implements IMonitorEventList, ISearchResult {

    private final long timestamp;
    private final String type;
    private final Map<String, Serializable> props = new LinkedHashMap<String, Serializable>();

    MonitorEventList(long timestamp, String type) {
        this.timestamp = timestamp;
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setStringValue(String name, String value) {
        props.put(name, value);
    }

    public void setIntValue(String name, int value) {
        props.put(name, value);
    }

    public void setLongValue(String name, long value) {
        props.put(name, value);
    }

    public void setDoubleValue(String name, double value) {
        props.put(name, value);
    }

    public void addEvent(Map<String, Serializable> values) {
        if (values != null)
            props.putAll(values);
    }

    public String getStringValue(String name) {
        Serializable value = props.get(name);
        return value == null ? null : value.toString();
    }

    public Map<String, Serializable> getStoredProps() {
        return props;
    }

    public String toString() {
        return type + "@" + timestamp + props;
    }
}
