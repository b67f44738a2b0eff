package com.pcbsys.nirvana.client;

/**
 * Stand-in for nDurable of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nDurable {

    private final String _name;
    private final nDurableAttributes.nDurableType _type;

    nDurable(String name, nDurableAttributes.nDurableType type) {
        _name = name;
        _type = type;
    }

    public String getName() { return _name; }
    public boolean isShared() { return _type == nDurableAttributes.nDurableType.Shared; }
    public boolean isSerial() { return _type == nDurableAttributes.nDurableType.Serial; }
}
