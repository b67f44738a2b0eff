package com.zallador.is.oidc;

import com.wm.app.b2b.server.AccessException;

/**
 * Raised when a request must first be authenticated by an OpenID provider; the response that
 * redirects the client to the provider has already been set.
 */
public class ThirdPartyAuthRequiredException extends AccessException {

    private static final long serialVersionUID = 1L;

    public ThirdPartyAuthRequiredException() {
        super();
    }

    public ThirdPartyAuthRequiredException(String message) {
        super(message);
    }
}
