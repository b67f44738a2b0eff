package com.wm.net.socket;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes the client sockets of one kind (plain, TLS); the properties carry the kind's settings.
 */
public interface ISocketFactory {

    Socket createSocket(String host, int port, Values props) throws IOException;

    Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort, Values props)
            throws IOException;

    /** A socket to the given address; by default through the host name, so TLS can check it. */
    default Socket createSocket(InetAddress address, int port, Values props) throws IOException {
        return createSocket(address.getHostName(), port, props);
    }
}
