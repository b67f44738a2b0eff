/*
 * Keeps a session's settings and a connected flag that nothing ever sets to true, because init
 * always throws. So isConnected stays false and every channel call here fails with
 * nSessionNotConnectedException, unlike the library, where a successful init connects the session.
 */
package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for nSession of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nSession {

    private final nSessionAttributes _attributes;
    private nReconnectHandler _reconnectHandler;
    private final String _user;
    private final List<nAsyncExceptionListener> _listeners = new ArrayList<nAsyncExceptionListener>();
    private boolean _initialised;
    private boolean _closed;
    private int _threads;
    private String[] _additionalPrincipals;

    nSession(nSessionAttributes attributes, nReconnectHandler reconnectHandler, String user) {
        _attributes = attributes;
        _reconnectHandler = reconnectHandler;
        _user = user;
    }

    /**
     * Connects to the first reachable realm. No realm server can be reached from this
     * stand-in, so this fails with nRealmUnreachableException.
     */
    public synchronized void init() throws nRealmUnreachableException, nSecurityException, nSessionNotConnectedException,
            nSessionAlreadyInitialisedException {
        if (_initialised) {
            throw new nSessionAlreadyInitialisedException("session already initialised");
        }
        if (_closed) {
            throw new nSessionNotConnectedException("session closed");
        }
        throw new nRealmUnreachableException("Realm unreachable: " + _attributes);
    }

    public synchronized boolean isConnected() {
        return _initialised && !_closed;
    }

    public synchronized void close() {
        _closed = true;
        _initialised = false;
    }

    public nSessionAttributes getSessionAttributes() {
        return _attributes;
    }

    public String getUser() {
        return _user;
    }

    public nReconnectHandler getReconnectHandler() {
        return _reconnectHandler;
    }

    public synchronized void addReconnectHandler(nReconnectHandler handler) {
        _reconnectHandler = handler;
    }

    public synchronized void addAsyncExceptionListener(nAsyncExceptionListener listener) {
        _listeners.add(listener);
    }

    public synchronized void enableThreading(int threads) {
        _threads = threads;
    }

    public synchronized void setAdditionalPrincipals(String[] principals) {
        _additionalPrincipals = principals;
    }

    private void connected() throws nSessionNotConnectedException {
        if (!isConnected()) {
            throw new nSessionNotConnectedException("session not connected to " + _attributes);
        }
    }

    public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException, nSessionPausedException,
            nUnknownRemoteRealmException, nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
            nUnexpectedResponseException, nRequestTimedOutException, nIllegalChannelMode {
        connected();
        // Even if connected, this stub reports every channel as missing, whereas the library
        // returns the channel that exists.
        throw new nChannelNotFoundException("channel not found: " + attributes.getName());
    }

    public nChannel createChannel(nChannelAttributes attributes, long initialEid, List<nStorePermission> permissions)
            throws nChannelAlreadyExistsException, nIllegalArgumentException, nUnexpectedResponseException, nRequestTimedOutException,
            nIllegalChannelMode, nSecurityException, nSessionNotConnectedException, nSessionPausedException, nUnknownRemoteRealmException {
        connected();
        return new nChannel(this, attributes);
    }

    public nChannel createQueue(nChannelAttributes attributes, List<nStorePermission> permissions) throws nBaseClientException {
        connected();
        return new nChannel(this, attributes);
    }

    public void deleteChannel(nChannelAttributes attributes) throws nBaseClientException {
        connected();
        throw new nChannelNotFoundException("channel not found: " + attributes.getName());
    }
}
