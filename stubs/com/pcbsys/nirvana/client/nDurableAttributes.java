package com.pcbsys.nirvana.client;

/**
 * Stand-in for nDurableAttributes of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nDurableAttributes {

    public enum nDurableType {
        Named, Shared, Serial
    }

    private final nDurableType _type;
    private final String _name;

    private nDurableAttributes(nDurableType type, String name) {
        _type = type;
        _name = name;
    }

    public static nDurableAttributes create(nDurableType type, String name) throws nIllegalArgumentException {
        if (type == null || name == null || name.length() == 0) {
            throw new nIllegalArgumentException("durable needs a type and a name");
        }
        return new nDurableAttributes(type, name);
    }

    public nDurableType getType() { return _type; }
    public String getName() { return _name; }
}
