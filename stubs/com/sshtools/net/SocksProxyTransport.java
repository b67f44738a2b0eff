// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.sshtools.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/** A connection to the SSH server through a SOCKS proxy (the platform's SOCKS client). */
public class SocksProxyTransport extends SocketTransport {

    private static volatile int connectionTimeout;

    private SocksProxyTransport(Socket s, String host, int port) throws IOException {
        super(s, host, port, connectionTimeout);
    }

    /** The connect timeout in milliseconds of all SOCKS transports made afterwards (0: none). */
    public static void setConnectionTimeout(int millis) {
        connectionTimeout = millis;
    }

    public static SocksProxyTransport connectViaSocks4Proxy(String host, int port, String proxyHost,
            int proxyPort, String userId) throws IOException {
        return connect(host, port, proxyHost, proxyPort);
    }

    public static SocksProxyTransport connectViaSocks5Proxy(String host, int port, String proxyHost,
            int proxyPort, String username, String password) throws IOException {
        return connect(host, port, proxyHost, proxyPort);
    }

    private static SocksProxyTransport connect(String host, int port, String proxyHost, int proxyPort)
            throws IOException {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
        return new SocksProxyTransport(new Socket(proxy), host, port);
    }
}
