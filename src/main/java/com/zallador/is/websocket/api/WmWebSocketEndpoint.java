package com.zallador.is.websocket.api;

/** A server endpoint: the creator of the listeners of its connections. */
public class WmWebSocketEndpoint {

    private final WmWebSocketCreator creator;

    public WmWebSocketEndpoint(WmWebSocketCreator creator) {
        this.creator = creator;
    }

    public WmWebSocketCreator getCreator() {
        return creator;
    }
}
