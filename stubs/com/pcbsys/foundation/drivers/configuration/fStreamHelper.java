package com.pcbsys.foundation.drivers.configuration;

import com.pcbsys.foundation.io.fEventInputStream;

import java.io.IOException;

/**
 * Stand-in for fStreamHelper of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class fStreamHelper {

    private fStreamHelper() {
    }

    /**
     * Reads one interface entry of an adapters file in the stand-in's own layout: protocol,
     * name, adapter (UTF strings), port (int) and whether clients may connect (boolean).
     */
    public static fDriverConfig read(fEventInputStream in, int version) throws IOException {
        String protocol = in.readUTF();
        String name = in.readUTF();
        String adapter = in.readUTF();
        int port = in.readInt();
        boolean allow = in.readBoolean();
        return new fDriverConfig(protocol, name, adapter, port, allow);
    }
}
