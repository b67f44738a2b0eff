package com.zallador.is.websocket.api;

/** The HTTP request that asks to open a WebSocket connection. */
public interface WmWebSocketUpgradeRequest {
}
