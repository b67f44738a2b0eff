package com.zallador.is.websocket.api;

/** Gives the listener (a WmWebSocketListener) of a new connection on an endpoint. */
public interface WmWebSocketCreator {

    Object createWebSocket(WmWebSocketSession session, WmWebSocketUpgradeRequest req, WmWebSocketUpgradeResponse resp);
}
