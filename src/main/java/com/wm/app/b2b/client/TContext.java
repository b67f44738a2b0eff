package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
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

    /** Connects as Context does and keeps the server, user and password among the values. */
    @Override
    public void connect(String server, String user, String password) {
        setValue("server", server);
        setValue("user", user);
        setValue("pass", password);
        super.connect(server, user, password);
    }

    /** Invokes through the connection that the values name (as a context read back from the job store). */
    @Override
    public IData invoke(NSName name, IData input) throws Exception {
        Object server = getValue("server");
        if (server != null) {
            super.connect(server.toString(), (String) getValue("user"), (String) getValue("pass"));
        }
        return super.invoke(name, input);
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
