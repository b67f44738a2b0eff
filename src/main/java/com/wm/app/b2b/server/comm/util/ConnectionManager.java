package com.wm.app.b2b.server.comm.util;

import com.wm.driver.comm.b2b.socket.SocketConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The authenticated socket connections of a registration port (reverse invoke): a connection is
 * added once its registration was accepted; connections that were disconnected are dropped.
 */
public class ConnectionManager {

    private final List<SocketConnection> connections = new ArrayList<SocketConnection>();

    public synchronized void addConnection(SocketConnection conn) {
        connections.removeIf(c -> !c.isConnected());
        if (conn != null && !connections.contains(conn)) {
            connections.add(conn);
        }
    }
}
