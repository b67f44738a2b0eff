package com.wm.app.b2b.server.jms;

import com.talrero.jms.impl.WmXASessionImpl;

import javax.jms.JMSException;

/**
 * Names the JMS resources enlisted in a transaction: the resource id of a JMS XA session is the
 * transaction manager's id followed by the name of the resource the session sends to.
 */
public class JMSResourceResolver {

    private static final String SEPARATOR = "#jms#";

    private JMSResourceResolver() {
    }

    public static String formXRID(String xrid, WmXASessionImpl session) throws JMSException {
        return xrid + SEPARATOR + session.getResourceName();
    }

    /** The connection alias part of an id formed by formXRID; the id itself otherwise. */
    public static String parseConnectionAlias(String xrid) {
        if (xrid == null) {
            return null;
        }
        int i = xrid.lastIndexOf(SEPARATOR);
        return i < 0 ? xrid : xrid.substring(0, i);
    }
}
