package com.zallador.is.websocket.api;

import java.io.IOException;

/** An open WebSocket connection: its id, the server user it runs as, its attributes, and the way to answer it. */
public interface WmWebSocketSession {

    String getSessionId();

    /** The name of the server user that the connection was opened as. */
    String getUser();

    Object get(String key);

    void put(String key, Object value);

    /** Sends a text frame to the peer. */
    void sendText(String text) throws IOException;
}
