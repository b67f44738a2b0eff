package com.wm.app.b2b.server.mon;

/**
 * A monitored server of the platform: it has an id and a port and can be enabled or disabled.
 */
public interface IOMIPlatformServer {

    LString getServerId() throws ISMException;

    int getServerPort() throws ISMException;

    boolean getEnabled();

    void setEnabled(boolean enabled);
}
