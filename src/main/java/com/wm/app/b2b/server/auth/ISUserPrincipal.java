package com.wm.app.b2b.server.auth;

import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * A user principal that carries the server's own authentication result, so the user found by
 * the login module is not looked up again.
 */
public class ISUserPrincipal extends SagUserPrincipal {

    private static final long serialVersionUID = 1L;

    private final transient AuthnResult authnResult;

    /** Takes the name from the subject's user principal, else from the result's user id. */
    public ISUserPrincipal(AuthnResult authnResult, SagUserPrincipal principal) {
        this.authnResult = authnResult;
        if (principal != null) {
            setName(principal.getName());
            setQualifiedName(principal.getQualifiedName());
            setAuthenticated(principal.isAuthenticated());
        } else if (authnResult != null) {
            setName(authnResult.getUserId());
            setAuthenticated(true);
        }
    }

    public AuthnResult getAuthnResult() {
        return authnResult;
    }
}
