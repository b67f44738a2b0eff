package com.zallador.client;

import com.wm.lang.ns.NSWebSocketEndpoint;

/** The server's WebSocket endpoint registry, as the namespace's endpoint nodes reach it. */
public interface IWebSocketServerEndpointManager {

    void register(NSWebSocketEndpoint webSocketEndpoint);

    void unregister(NSWebSocketEndpoint webSocketEndpoint);

    boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour);

    boolean isDuplicateURI(String path);

    NSWebSocketEndpoint getNSWebSocketEndpoint(String uri);
}
