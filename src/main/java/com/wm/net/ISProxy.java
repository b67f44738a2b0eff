/*
 * Wraps one proxy alias as a java.net.Proxy, so it can go wherever a Proxy is accepted, while also
 * carrying the alias name, protocol string, credentials, FTP type, SOCKS version and enabled flag
 * of the alias entry. ISProxySelector builds these from config/proxy.cnf, and since every field is
 * final an instance does not change after construction.
 */
package com.wm.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy server alias of config/proxy.cnf as a java.net.Proxy, with the alias name, protocol,
 * credentials, SOCKS version and status that the connection code needs.
 */
public class ISProxy extends Proxy {

    private final String alias;
    private final InetSocketAddress address;
    private final String protocol;
    private final String username;
    private final String password;
    private final String ftpType;
    private final String socksVersion;
    private final boolean enabled;

    public ISProxy(String alias, Proxy.Type type, InetSocketAddress address, String protocol, String username,
            String password, String ftpType, String socksVersion, boolean enabled) {
        // Proxy's constructor throws IllegalArgumentException when type and address disagree, such
        // as DIRECT with an address, so only HTTP or SOCKS types fit here.
        super(type, address);
        this.alias = alias;
        this.address = address;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.ftpType = ftpType;
        this.socksVersion = socksVersion;
        this.enabled = enabled;
    }

    public String getAlias() {
        return alias;
    }

    public String getHostName() {
        // getHostString returns the name as given, without a reverse lookup, which suits the
        // unresolved addresses the selector creates.
        return address.getHostString();
    }

    public int getPort() {
        return address.getPort();
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFtpType() {
        return ftpType;
    }

    public String getSocksVersion() {
        return socksVersion;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
