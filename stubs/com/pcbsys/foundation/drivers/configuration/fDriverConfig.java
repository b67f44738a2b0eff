package com.pcbsys.foundation.drivers.configuration;

/**
 * Stand-in for fDriverConfig of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class fDriverConfig {

    private final String _protocol;
    private final String _name;
    private final String _adapter;
    private final int _port;
    private final boolean _allowClientConnections;

    public fDriverConfig(String protocol, String name, String adapter, int port, boolean allowClientConnections) {
        _protocol = protocol;
        _name = name;
        _adapter = adapter;
        _port = port;
        _allowClientConnections = allowClientConnections;
    }

    public String getProtocol() { return _protocol; }
    public String getName() { return _name; }
    public String getAdapter() { return _adapter; }
    public int getPort() { return _port; }
    public boolean isAllowClientConnections() { return _allowClientConnections; }
}
