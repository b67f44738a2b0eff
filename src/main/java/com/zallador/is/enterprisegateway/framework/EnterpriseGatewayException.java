package com.zallador.is.enterprisegateway.framework;

import com.wm.app.b2b.server.AccessException;

/**
 * Raised when an enterprise gateway rule or filter rejects a request; the message is the rule's
 * error message for the client.
 */
public class EnterpriseGatewayException extends AccessException {

    private static final long serialVersionUID = 1L;

    public EnterpriseGatewayException(String msg) {
        super(msg);
    }

    public EnterpriseGatewayException(Throwable cause) {
        super(cause);
    }
}
