package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for nClusterMemberConfiguration of the administration API of the Universal Messaging (Nirvana) server,
 * which no package registry serves. Written from what this program calls; there is no realm
 * server to reach from here, so connecting fails.
 */
public class nClusterMemberConfiguration {

    private final nRealmNode _node;
    private final boolean _canBeMaster;

    public nClusterMemberConfiguration(nRealmNode node, boolean canBeMaster) {
        _node = node;
        _canBeMaster = canBeMaster;
    }

    public nRealmNode getNode() { return _node; }
    public boolean canBeMaster() { return _canBeMaster; }
}
