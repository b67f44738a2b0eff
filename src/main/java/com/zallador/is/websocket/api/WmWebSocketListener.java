package com.zallador.is.websocket.api;

/** The events of a WebSocket session, as the runtime hands them to an endpoint. */
public interface WmWebSocketListener {

    void onConnect(WmWebSocketSession session);

    void onText(WmWebSocketSession session, String message);

    void onBinary(WmWebSocketSession session, byte[] payload, int offset, int length);

    void onClose(WmWebSocketSession session, int statusCode, String reason);

    void onError(WmWebSocketSession session, Throwable cause);
}
