package com.zallador.is.monitor.api;

import java.io.Serializable;
import java.util.Map;

/**
 * One record for the monitoring engine: its time, its kind (such as "servicestats") and its
 * named values.
 */
public interface IMonitorEventList {

    long getTimestamp();

    String getType();

    void setStringValue(String name, String value);

    void setIntValue(String name, int value);

    void setLongValue(String name, long value);

    void setDoubleValue(String name, double value);

    /** Adds further named values. */
    void addEvent(Map<String, Serializable> values);

    /** The values set so far. */
    Map<String, Serializable> getStoredProps();
}
