/*
 * Supplies the message patterns that WebSocketLogger formats, keyed by the string form of each int
 * constant.
 */
package com.zallador.is.websocket.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of WebSocket endpoints.
 */
public class WebSocketMsgBundle extends B2BListResourceBundle {

    public static final int WEBSOCKET_CALLBACK_HANDLER = 1;
    public static final int WEBSOCKET_SERVICE_INVOKE = 2;

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each key is String.valueOf of a constant, so a new message needs both a constant and a row
     * here; {0} and {1} are MessageFormat argument slots.
     */
    static final Object[][] contents = {
        {String.valueOf(WEBSOCKET_CALLBACK_HANDLER), "WebSocket callback handler: {0}"},
        {String.valueOf(WEBSOCKET_SERVICE_INVOKE), "WebSocket service {0} failed: {1}"},
    };
}
