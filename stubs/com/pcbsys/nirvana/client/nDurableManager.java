package com.pcbsys.nirvana.client;

/**
 * Stand-in for nDurableManager of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nDurableManager {

    private final nChannel _channel;

    nDurableManager(nChannel channel) {
        _channel = channel;
    }

    public nDurable get(String name) throws nBaseClientException {
        _channel.connected();
        throw new nNameDoesNotExistException("durable " + name + " does not exist");
    }

    public nDurable[] getAll() throws nBaseClientException {
        _channel.connected();
        return new nDurable[0];
    }

    public nDurable add(nDurableAttributes attributes) throws nBaseClientException {
        _channel.connected();
        return new nDurable(attributes.getName(), attributes.getType());
    }

    public void delete(nDurable durable) throws nBaseClientException {
        _channel.connected();
    }
}
