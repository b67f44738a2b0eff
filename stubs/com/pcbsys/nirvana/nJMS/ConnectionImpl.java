package com.pcbsys.nirvana.nJMS;

import javax.jms.Connection;

/**
 * Stand-in for ConnectionImpl of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public abstract class ConnectionImpl implements Connection {
}
