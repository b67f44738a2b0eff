package com.wm.stats.prometheus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Prometheus metric sample: its name, value, timestamp, help text, type ("gauge" unless
 * given) and labels.
 */
public class PrometheusStats {

    private final String name;
    private final String value;
    private final String timestamp;
    private final String help;
    private final String type;
    private final Map<String, String> labels = new LinkedHashMap<String, String>();

    public PrometheusStats(String name, String value, String timestamp, String help) {
        this(name, value, timestamp, help, "gauge");
    }

    public PrometheusStats(String name, String value, String timestamp, String help, String type) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
        this.help = help;
        this.type = type;
    }

    public void addLabels(String labelName, String labelValue) {
        labels.put(labelName, labelValue);
    }
}
