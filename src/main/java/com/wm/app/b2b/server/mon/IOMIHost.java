package com.wm.app.b2b.server.mon;

/**
 * A monitored object that stands for a network host.
 */
public interface IOMIHost {

    String getIpAddress();

    String getHostname();
}
