/*
 * Holds a snapshot of the outbound proxy settings for one protocol. create chooses the property
 * prefix from the protocol code and reads the host, port and user once from Config. The getters
 * return those values as they were read.
 */
package com.wm.app.b2b.server.mon;

import com.wm.util.Config;

/**
 * The outbound proxy that the server uses for one protocol, from the server's settings.
 */
public class StructOutboundProxy {

    /** Protocol codes of create. */
    static final int HTTP = 1;
    static final int FTP = 2;
    static final int HTTPS = 3;

    private final int protocol;
    private final String host;
    /**
     * The port is kept as the property's text and is not parsed into a number.
     */
    private final String port;
    private final String user;

    private StructOutboundProxy(int protocol, String host, String port, String user) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.user = user;
    }

    /**
     * Any code other than FTP or HTTPS, HTTP included, falls back to the plain watt.net.proxy
     * prefix. For example, HTTPS (3) reads watt.net.secureProxyHost, watt.net.secureProxyPort and
     * watt.net.secureProxyUser. The protocol argument is stored exactly as passed.
     */
    static StructOutboundProxy create(int protocol) {
        String prefix;
        switch (protocol) {
        case HTTPS:
            prefix = "watt.net.secureProxy";
            break;
        case FTP:
            prefix = "watt.net.ftpProxy";
            break;
        default:
            prefix = "watt.net.proxy";
        }
        return new StructOutboundProxy(protocol, Config.getProperty(prefix + "Host"),
                Config.getProperty(prefix + "Port"), Config.getProperty(prefix + "User"));
    }

    public int getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }
}
