package com.pcbsys.nirvana.nAdmin;

import com.pcbsys.foundation.drivers.configuration.fDriverConfig;

/**
 * Stand-in for nDriverStatus of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class nDriverStatus {

    private final fDriverConfig _config;

    public nDriverStatus(fDriverConfig config) {
        _config = config;
    }

    public fDriverConfig getConfig() {
        return _config;
    }
}
