package com.wm.app.log;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.function.Function;

/**
 * Something that receives journal log entries from a consumer and writes them somewhere, with a
 * level and product filter that can be changed while it runs.
 */
public interface JournalLogHandler {

    void setFilterLevel(int level);

    int getFilterLevel();

    void addFilterProductId(String prodId);

    void addFilterProductId(String prodId, int[] majors);

    void removeFilterProductId(String prodId);

    Hashtable getFilterProductIds();

    void destroy();

    /**
     * What to do when the logging configuration changes; null when the handler does not react.
     */
    default Function<PropertyChangeEvent, Boolean> handleConfigurationChange() throws Exception {
        return null;
    }
}
