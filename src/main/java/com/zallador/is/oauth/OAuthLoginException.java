package com.zallador.is.oauth;

import javax.security.auth.login.LoginException;

/** Raised when a request's OAuth access token does not log it in. */
public class OAuthLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    public OAuthLoginException(String message) {
        super(message);
    }
}
