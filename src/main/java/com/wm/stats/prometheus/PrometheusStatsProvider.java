package com.wm.stats.prometheus;

import java.util.List;

/**
 * A product's source of Prometheus metrics: its name and its current metrics.
 */
public abstract class PrometheusStatsProvider {

    public abstract String getProductName();

    public abstract List<PrometheusStats> getPrometheusStats();
}
