package com.wm.net.socket.pool;

/**
 * What a socket pool of SocketPoolManager holds at one moment: the registration (reverse
 * gateway) sockets of an internal port. Such a pool has no host, protocol, keep-alive settings
 * or certificate.
 */
public class SocketPool {

    private final int port;
    private final int size;

    SocketPool(int port, int size) {
        this.port = port;
        this.size = size;
    }

    public boolean isRG() {
        return true;
    }

    public int getPort() {
        return port;
    }

    public int getSize() {
        return size;
    }

    public String getProtocol() {
        return null;
    }

    public String getHostname() {
        return null;
    }

    public int getMaxKeepAliveConns() {
        return 0;
    }

    public int getKeepAliveTimeout() {
        return 0;
    }

    public String getCertKey() {
        return null;
    }
}
