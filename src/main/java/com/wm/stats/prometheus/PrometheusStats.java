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

    public String getName() {
        return name;
    }

    /** The HELP and TYPE lines of the text exposition format, once for the metric's samples. */
    public String getHeader() {
        return "# HELP " + name + " " + (help == null ? "" : help).replace("\\", "\\\\").replace("\n", "\\n") + "\n# TYPE " + name + " " + type + "\n";
    }

    /** The sample's line of the text exposition format: name{labels} value timestamp. */
    public String getSample() {
        StringBuilder b = new StringBuilder(name);
        String sep = "{";
        for (Map.Entry<String, String> l : labels.entrySet()) {
            String v = String.valueOf(l.getValue()).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
            b.append(sep).append(l.getKey()).append("=\"").append(v).append('"');
            sep = ",";
        }
        return b.append(labels.isEmpty() ? "" : "}").append(' ').append(value).append(' ').append(timestamp).append('\n').toString();
    }
}
