/*
 * Turns a numeric message key and its arguments into text, by reading the pattern from
 * WebSocketMsgBundle and formatting it with MessageFormat, then hands the text to JournalLogger as
 * a debug or an error entry.
 */
package com.zallador.is.websocket.logging;

import com.wm.util.JournalLogger;
import com.zallador.is.websocket.resources.WebSocketMsgBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Logs the WebSocket runtime's messages (WebSocketMsgBundle) to the server log, under the WebSocket listener's facility. */
public final class WebSocketLogger {

    private static final int FAC = 165;

    private WebSocketLogger() {
    }

    public static void logDebug(int key, Object[] args) {
        JournalLogger.logDebugPlus(3, 9998, FAC, text(key, args));
    }

    public static void logError(int key, Object[] args) {
        JournalLogger.logError(9998, FAC, text(key, args));
    }

    private static String text(int key, Object[] args) {
        // The key is looked up by its decimal string, as WebSocketMsgBundle lists its rows; an
        // unknown key makes getString throw MissingResourceException.
        String pattern = ResourceBundle.getBundle(WebSocketMsgBundle.class.getName()).getString(String.valueOf(key));
        // Example: key 2 with args {"svc", "timeout"} gives "WebSocket service svc failed:
        // timeout".
        return MessageFormat.format(pattern, args);
    }
}
