package com.pcbsys.nirvana.client;

/**
 * Stand-in for nProtobufEvent of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nProtobufEvent extends nConsumeEvent {

    private final String _descriptorName;

    public nProtobufEvent(byte[] data, String descriptorName) {
        this(null, data, descriptorName);
    }

    public nProtobufEvent(String tag, byte[] data, String descriptorName) {
        super(tag, new nEventProperties(), data);
        _descriptorName = descriptorName;
    }

    public String getDescriptorName() {
        return _descriptorName;
    }
}
