/*
 * Holds the four values needed to address a reply to one request: the connection alias and session
 * the request came in on, the destination the reply goes to, and the correlation id that ties the
 * reply to the request.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;

import javax.jms.Destination;
import javax.jms.Session;

/**
 * Where a reply goes: the alias and session of the request, its reply-to destination and its
 * correlation id.
 */
public class ReplyContext {

    /**
     * All four references are final and have no setters, so a context keeps the values it was
     * built with.
     */
    private final ConnectionAlias _alias;
    private final Session _session;
    private final Destination _destination;
    private final String _correlationID;

    /**
     * No argument is checked, so a null passes through unchanged to its getter.
     */
    public ReplyContext(ConnectionAlias alias, Session session, Destination destination, String correlationID) {
        _alias = alias;
        _session = session;
        _destination = destination;
        _correlationID = correlationID;
    }

    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    public Session getSession() {
        return _session;
    }

    public Destination getDestination() {
        return _destination;
    }

    public String getCorrelationID() {
        return _correlationID;
    }
}
