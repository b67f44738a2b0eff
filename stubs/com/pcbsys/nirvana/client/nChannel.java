package com.pcbsys.nirvana.client;

import java.util.List;

/**
 * Stand-in for nChannel of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nChannel {

    private final nSession _session;
    private final nChannelAttributes _attributes;
    private final nDurableManager _durableManager;

    nChannel(nSession session, nChannelAttributes attributes) {
        _session = session;
        _attributes = attributes;
        _durableManager = new nDurableManager(this);
    }

    public String getName() {
        return _attributes.getName();
    }

    public nChannelAttributes getChannelAttributes() {
        return _attributes;
    }

    public nDurableManager getDurableManager() {
        return _durableManager;
    }

    void connected() throws nSessionNotConnectedException {
        if (!_session.isConnected()) {
            throw new nSessionNotConnectedException("session of channel " + getName() + " not connected");
        }
    }

    public void addSubscriber(nEventListener listener) throws nBaseClientException {
        addSubscriber(listener, null, null, 0);
    }

    public void addSubscriber(nEventListener listener, nDurable durable, String selector, int windowSize) throws nBaseClientException {
        connected();
    }

    public void removeSubscriber(nEventListener listener) throws nBaseClientException {
        connected();
    }

    public void pauseSubscriber(nEventListener listener) throws nBaseClientException {
        connected();
    }

    public void resumeSubscriber(nEventListener listener) throws nBaseClientException {
        connected();
    }

    public void publish(nConsumeEvent event) throws nBaseClientException {
        connected();
    }

    public void updateProtobufDefinitions(List<ProtobufDescriptor> descriptors) throws nBaseClientException {
        connected();
    }
}
