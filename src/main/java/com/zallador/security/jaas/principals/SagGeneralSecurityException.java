package com.zallador.security.jaas.principals;

/** A failure of a security token service: a token that cannot be issued, parsed or trusted. */
public class SagGeneralSecurityException extends java.security.GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public SagGeneralSecurityException(String message) {
        super(message);
    }

    public SagGeneralSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
