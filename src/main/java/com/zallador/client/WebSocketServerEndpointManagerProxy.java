package com.zallador.client;

import com.wm.lang.ns.NSWebSocketEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Where endpoint nodes reach the server's endpoint manager, which the server sets at start; the
 * endpoints that packages register before that are handed on when it is set.
 */
public final class WebSocketServerEndpointManagerProxy {

    private static final WebSocketServerEndpointManagerProxy INSTANCE = new WebSocketServerEndpointManagerProxy();

    private IWebSocketServerEndpointManager manager;
    private final List<NSWebSocketEndpoint> pending = new ArrayList<NSWebSocketEndpoint>();

    private WebSocketServerEndpointManagerProxy() {
    }

    public static WebSocketServerEndpointManagerProxy getInstance() {
        return INSTANCE;
    }

    public synchronized void setEndpointManager(IWebSocketServerEndpointManager manager) {
        this.manager = manager;
        for (NSWebSocketEndpoint e : pending) {
            manager.register(e);
        }
        pending.clear();
    }

    public synchronized void register(NSWebSocketEndpoint endpoint) {
        if (manager == null) {
            pending.add(endpoint);
        } else {
            manager.register(endpoint);
        }
    }

    public synchronized void unregister(NSWebSocketEndpoint endpoint) {
        if (manager == null) {
            pending.remove(endpoint);
        } else {
            manager.unregister(endpoint);
        }
    }
}
