package com.zallador.is.monitor.api;

/**
 * The kind of API or service that an invocation went to, by which the statistics are grouped.
 */
public enum ApiCategory {
    API_REST,
    API_SOAP,
    SERVICE_HTTP,
    SERVICE_JMS,
    SERVICE_JAVA,
    SERVICE_FLOW,
    SERVICE_ADAPTER,
    UNKNOWN_SERVICE
}
