package com.pcbsys.foundation.logger.storelogger;

/**
 * Stand-in for StoreLogConfigLevel of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public enum StoreLogConfigLevel {
    ;
}
