package com.pcbsys.nirvana.client;

/**
 * Stand-in for ProtobufDescriptor of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class ProtobufDescriptor {

    private final String _name;
    private final byte[] _descriptorSet;

    public ProtobufDescriptor(String name, byte[] descriptorSet) {
        _name = name;
        _descriptorSet = descriptorSet;
    }

    public String getName() {
        return _name;
    }

    public byte[] getDescriptorSet() {
        return _descriptorSet;
    }
}
