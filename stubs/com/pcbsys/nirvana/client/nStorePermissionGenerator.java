package com.pcbsys.nirvana.client;

import java.util.EnumSet;

/**
 * Stand-in for nStorePermissionGenerator of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nStorePermissionGenerator {

    private nStorePermissionGenerator() {
    }

    /** The permission mask of the set: one bit a permission; full privileges set every bit. */
    public static long getChannelPermissions(EnumSet<nChannelStorePermission> permissions) {
        long mask = 0;
        for (nChannelStorePermission p : permissions) {
            mask |= p == nChannelStorePermission.FULL_PRIVILEGES ? -1L : 1L << p.ordinal();
        }
        return mask;
    }
}
