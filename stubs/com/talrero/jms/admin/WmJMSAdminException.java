// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.admin;

import javax.jms.JMSException;

/**
 * An administration request to the Broker (destinations, permissions) failed.
 */
public class WmJMSAdminException extends JMSException {

    private static final long serialVersionUID = 1L;

    public WmJMSAdminException(String reason) {
        super(reason);
    }

    public WmJMSAdminException(String reason, Exception cause) {
        super(reason);
        setLinkedException(cause);
        initCause(cause);
    }
}
