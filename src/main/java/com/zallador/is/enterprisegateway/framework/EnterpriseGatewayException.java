package com.zallador.is.enterprisegateway.framework;

/**
 * Raised when an enterprise gateway rule or filter rejects a request; the message is the rule's
 * error message for the client.
 */
public class EnterpriseGatewayException extends Exception {

    private static final long serialVersionUID = 1L;

    public EnterpriseGatewayException(String msg) {
        super(msg);
    }

    public EnterpriseGatewayException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
