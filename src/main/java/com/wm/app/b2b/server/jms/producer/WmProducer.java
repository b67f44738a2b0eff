/*
 * Wraps a session with a default destination; send copies an input stream into a new bytes message
 * and sends it through a producer that lives only for that call.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a stream to a destination as the body of a bytes message.
 */
public class WmProducer {

    private final ConnectionAlias _alias;
    private final Destination _destination;
    private final Session _session;

    public WmProducer(ConnectionAlias alias, Destination destination, Session session) {
        _alias = alias;
        _destination = destination;
        _session = session;
    }

    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    public void send(InputStream in, Destination destination) throws JMSException, IOException {
        BytesMessage message = _session.createBytesMessage();
        byte[] buf = new byte[8192];
        // Reads in 8 KB chunks until read returns -1 at end of stream; the loop also stops if a
        // read returns 0 bytes.
        for (int n; (n = in.read(buf)) > 0;) {
            message.writeBytes(buf, 0, n);
        }
        // A null destination argument falls back to the destination given at construction.
        MessageProducer producer = _session.createProducer(destination == null ? _destination : destination);
        try {
            producer.send(message);
        } finally {
            // Runs even when send throws, so no producer stays open on the session.
            producer.close();
        }
    }
}
