/*
 * Holds a debugging client's host name and port, both fixed in the constructor and read through
 * the two getters.
 */
package com.wm.app.b2b.server.debugger;

/** The debugging client a breakpoint belongs to. */
public class BreakPointClientData {

    private final String hostName;
    private final int port;

    public BreakPointClientData(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }
}
