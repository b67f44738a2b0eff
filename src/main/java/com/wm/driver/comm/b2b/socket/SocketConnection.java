package com.wm.driver.comm.b2b.socket;

import com.wm.io.comm.ILink;

import java.io.IOException;

/**
 * A connection of the client-server protocol over a socket: the message link that carries it.
 * Disconnecting closes the link.
 */
public class SocketConnection {

    private final ILink link;
    private volatile boolean connected = true;

    public SocketConnection(ILink link) {
        this.link = link;
    }

    public ILink getLink() {
        return link;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() throws IOException {
        if (connected) {
            connected = false;
            link.close();
        }
    }
}
