package com.zallador.is.enterprisegateway.framework;

/**
 * Raised when a request is denied by a custom filter, whose service may already have written the
 * response.
 */
public class EnterpriseGatewayCustomFilterException extends EnterpriseGatewayException {

    private static final long serialVersionUID = 1L;

    public EnterpriseGatewayCustomFilterException(String msg) {
        super(msg);
    }
}
