package com.wm.app.b2b.server.util.websocket;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Values;

/**
 * The factory of the WebSocket listeners; registered with WmRoot's listener manager at the start,
 * it brings back the WebSocket ports saved in listeners.cnf (factoryKey "WebSocket").
 */
public class WebSocketListenerFactory implements ListenerFactory {

    public static final String KEY = "WebSocket";

    public String getKey() {
        return KEY;
    }

    public String getName() {
        return "WebSocket Listener";
    }

    public ServerListenerIf createListener(Values properties) throws ServerListenerException {
        if (properties == null || properties.getString("port") == null) {
            throw new ServerListenerException("A saved WebSocket listener has no port");
        }
        try {
            return new WebSocketListener(properties);
        } catch (NumberFormatException e) {
            throw new ServerListenerException("A saved WebSocket listener has a bad port: " + properties.getString("port"));
        }
    }
}
