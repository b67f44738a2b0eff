package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nRealmUnreachableException;

/**
 * Stand-in for nClusterNode of the administration API of the Universal Messaging (Nirvana) server,
 * which no package registry serves. Written from what this program calls; there is no realm
 * server to reach from here, so connecting fails.
 */
public class nClusterNode {

    private nClusterNode() {
    }

    /** Forms a cluster of the realms; none can be reached from this stand-in. */
    public static nClusterNode create(String name, nClusterMemberConfiguration[] members) throws nBaseClientException {
        throw new nRealmUnreachableException("cannot form cluster " + name + ": realms unreachable");
    }
}
