package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * The factory of the HTTP and HTTPS listeners; registered with WmRoot's listener manager by the
 * server's start, it brings back the HTTP listeners saved in listeners.cnf.
 */
public class HTTPListenerFactory implements ListenerFactory {

    public static final String KEY = "HTTP";

    public String getKey() {
        return KEY;
    }

    public String getName() {
        return "HTTP Listener";
    }

    public ServerListenerIf createListener(Values properties) throws ServerListenerException {
        if (properties == null || properties.getString("port") == null) {
            throw new ServerListenerException("A saved HTTP listener has no port");
        }
        try {
            return new HTTPListener(properties);
        } catch (NumberFormatException e) {
            throw new ServerListenerException("A saved HTTP listener has a bad port: " + properties.getString("port"));
        }
    }
}
