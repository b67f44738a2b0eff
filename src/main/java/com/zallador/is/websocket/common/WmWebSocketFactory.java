/*
 * Keeps one endpoint manager for the whole JVM and wraps creators into server endpoints;
 * registering and lookup both go through the manager that getWebSocketEndPointManager returns.
 */
package com.zallador.is.websocket.common;

import com.zallador.is.websocket.api.WmWebSocketCreator;
import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketEndpointManager;

/** Makes server endpoints and holds the server's one endpoint manager. */
public final class WmWebSocketFactory {

    private static final WmWebSocketEndpointManager MANAGER = new WmWebSocketEndpointManager();

    private WmWebSocketFactory() {
    }

    public static WmWebSocketEndpoint getWebSocketServerEndpoint(WmWebSocketCreator creator) {
        // A new endpoint on each call; it matches no path until the caller registers it with the
        // manager.
        return new WmWebSocketEndpoint(creator);
    }

    public static WmWebSocketEndpointManager getWebSocketEndPointManager() {
        return MANAGER;
    }
}
