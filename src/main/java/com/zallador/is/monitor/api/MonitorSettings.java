package com.zallador.is.monitor.api;

import com.wm.util.Config;

/**
 * Settings of the monitoring engine, read from the server configuration when made:
 * watt.server.monitor.enabled (default false), watt.server.monitor.timeDelta (ms; how long a
 * statistics run may take before it is logged, default 1000), watt.server.monitor.maxRecords (how
 * many records are kept, default 10000) and watt.server.monitor.logLevel (default INFO).
 */
public class MonitorSettings {

    static final String ENABLED = "watt.server.monitor.enabled";
    static final String TIME_DELTA = "watt.server.monitor.timeDelta";
    static final String MAX_RECORDS = "watt.server.monitor.maxRecords";
    static final String LOG_LEVEL = "watt.server.monitor.logLevel";

    private final boolean enabled = Config.getBooleanProperty(false, ENABLED);
    private final long monitorTimeDelta = Config.getIntProperty(1000, TIME_DELTA);
    private final int maxRecords = Config.getIntProperty(10000, MAX_RECORDS);
    private final EventType logLevel = level(Config.getProperty("INFO", LOG_LEVEL));

    public boolean isEnabled() {
        return enabled;
    }

    public long getMonitorTimeDelta() {
        return monitorTimeDelta;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public EventType getLogLevel() {
        return logLevel;
    }

    private static EventType level(String s) {
        try {
            return EventType.valueOf(s.trim().toUpperCase());
        } catch (RuntimeException e) {
            return EventType.INFO;
        }
    }
}
