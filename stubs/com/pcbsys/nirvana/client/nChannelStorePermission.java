package com.pcbsys.nirvana.client;

/**
 * Stand-in for nChannelStorePermission of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public enum nChannelStorePermission {
    READ, WRITE, PURGE, GET_LAST_EID, MANAGE_ACL, FULL_PRIVILEGES
}
