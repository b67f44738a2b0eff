package com.zallador.is.monitor.api;

/**
 * The monitoring engine as the statistics collector uses it: it takes records of service and
 * server statistics.
 */
public interface IMonitorAPI {

    boolean isEnabled();

    MonitorSettings getSettings();

    void setServerId(String serverId);

    void setClusterName(String clusterName);

    IMonitorEventList createEventList(long timestamp, String type);

    /** Stores the record; fails when the engine is not started. */
    void insertData(IMonitorEventList record) throws StorageException;

    /** The visible records that carry a Prometheus metric ("metricName"). */
    ISearchResults getPrometheusMetrics();
}
