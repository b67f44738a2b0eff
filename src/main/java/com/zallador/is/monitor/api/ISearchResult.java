package com.zallador.is.monitor.api;

import java.io.Serializable;
import java.util.Map;

/**
 * A record found in the monitoring engine: its time and its named values.
 */
public interface ISearchResult {

    long getTimestamp();

    /** The named value as text, or null when the record has none. */
    String getStringValue(String name);

    Map<String, Serializable> getStoredProps();
}
