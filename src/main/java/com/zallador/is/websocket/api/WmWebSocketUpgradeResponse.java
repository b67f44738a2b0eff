package com.zallador.is.websocket.api;

/** The HTTP response to a WebSocket upgrade request. */
public interface WmWebSocketUpgradeResponse {
}
