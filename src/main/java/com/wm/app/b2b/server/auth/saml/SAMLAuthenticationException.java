package com.wm.app.b2b.server.auth.saml;

/**
 * This class is thrown when errors occur during the execution of an operation.
 */
public class SAMLAuthenticationException extends Exception {
    /**
     * SAMLAuthenticationException constructor
     *
     * @param s 
     *             a message string
     */
    public SAMLAuthenticationException(String s) {
        super(s);
    }
    
    /**
     * SAMLAuthenticationException no-arg constructor
     */
    public SAMLAuthenticationException() {
        super();
    }
    
    /**
     * SAMLAuthenticationException constructor
     * 
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public SAMLAuthenticationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * SAMLAuthenticationException constructor
     * 
     * @param message
     * @param cause
     */
    public SAMLAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * SAMLAuthenticationException constructor
     * 
     * @param cause
     */
    public SAMLAuthenticationException(Throwable cause) {
        super(cause);
    }
    
}
