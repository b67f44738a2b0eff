package com.pcbsys.foundation.logger.storelogger;

/**
 * Stand-in for StoreLogConfigLevel of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public enum StoreLogConfigLevel {
    OFF, ERROR, WARN, INFO, DEBUG, TRACE;

    /** The level by its name; IllegalArgumentException for an unknown name. */
    public static StoreLogConfigLevel getLevel(String name) {
        return valueOf(name);
    }
}
