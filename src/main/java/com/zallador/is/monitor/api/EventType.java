package com.zallador.is.monitor.api;

/**
 * Levels of the monitoring engine's own logging, from the most detailed to the most severe.
 */
public enum EventType {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
