package com.zallador.is.auth.saml.issuer;

/** A failure to build, sign or serialize a SAML assertion. */
public class SAMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(Throwable cause) {
        super(cause);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
