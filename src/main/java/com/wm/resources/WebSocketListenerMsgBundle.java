/*
 * Message catalog for facility 165, covering WebSocket listener port and session events. The
 * contents table pairs keys "165.N" with templates, the constants supply the N, and getFacility
 * and getProdComponent report 165 and "S".
 */
package com.wm.resources;

import com.wm.util.B2BListResourceBundle;

public class WebSocketListenerMsgBundle extends B2BListResourceBundle {
    /**
     * Codes start at 1; there is no 165.0 row.
     */
    public static final int INVALID_PORT          = 1;
    /**
     * Its template uses only {1}, the second argument.
     */
    public static final int UNKNOWN_ERROR         = 2;
    public static final int ENABLE_LISTENER       = 3;
    public static final int DISABLE_LISTENER      = 4;
    /**
     * Codes 3 to 6 take a listener type or session as {0} and the port as {1}.
     */
    public static final int CLOSING_SESSION       = 5;
    public static final int DISCONNECTING_SESSION = 6;
    /**
     * Matches the "165." prefix on every key in contents.
     */
    private static final int FAC = 165;

    protected Object[][] getContents() {
        return contents;
    }

    public int getFacility() {
        return FAC;
    }

    public String getProdComponent() {
        return "S";
    }

    static final Object[][] contents = {
        { "165.1", "Could not initialize {0} listener. Invalid port specified: {1}" },
        { "165.2", "Unknown error: {1}" },
        { "165.3", "Enabling {0} listener on port {1}" },
        { "165.4", "Disabling {0} listener on port {1}" },
        { "165.5", "Closing session {0} on listener on port {1}" },
        { "165.6", "Disconnecting session {0} on listener on port {1}"}
    };
}
