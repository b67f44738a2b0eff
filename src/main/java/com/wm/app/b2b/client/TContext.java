package com.wm.app.b2b.client;

import com.wm.util.coder.Codable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client context for guaranteed delivery: the connection of a Context together with the
 * settings it was opened with, kept as codable values, so that the job store can save the
 * context of a remote job and rebuild it after a restart.
 */
public class TContext extends Context implements Codable {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public TContext() {
    }

    public String[] getValueKeys() {
        synchronized (values) {
            return values.keySet().toArray(new String[0]);
        }
    }

    public Object getValue(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    public void setValue(String key, Object value) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }
}
