package com.wm.app.b2b.server.mon;

/**
 * Marks a monitored object that is installed on a machine (a server or a package), as opposed
 * to a purely logical one.
 */
public interface IOMIPhysicalResource {
}
