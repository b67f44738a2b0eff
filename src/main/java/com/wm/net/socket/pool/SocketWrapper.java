package com.wm.net.socket.pool;

import java.net.Socket;

/**
 * Checks on pooled reverse-gateway sockets.
 */
public class SocketWrapper {

    private SocketWrapper() {
    }

    /** Whether the socket is still connected in both directions. */
    public static boolean isValidRGSocket(Socket s) {
        return s != null && s.isConnected() && !s.isClosed() && !s.isInputShutdown() && !s.isOutputShutdown();
    }
}
