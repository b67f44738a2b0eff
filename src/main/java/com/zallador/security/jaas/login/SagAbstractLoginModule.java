package com.zallador.security.jaas.login;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The base of the server's login modules: login takes the presented credentials (from a
 * SagCallbackHandler, else from name and password callbacks), shares them with the other
 * modules under {@link #SHARED_CREDENTIALS} and hands them to authenticate.
 */
public abstract class SagAbstractLoginModule implements LoginModule {

    public static final String SHARED_CREDENTIALS = "com.zallador.security.jaas.sagcredentials";

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map<String, Object> sharedState;
    protected Map<String, Object> options;
    /** "true" when commit is to put a user principal on the subject (the subclass does it). */
    protected String createUserPrincipal = "false";

    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = (Map<String, Object>) sharedState;
        this.options = (Map<String, Object>) options;
        Object cup = options == null ? null : options.get("create_user_principal");
        if (cup != null) {
            createUserPrincipal = cup.toString();
        }
        initConfiguration();
    }

    /** Resets the module's state before a login. */
    protected void initConfiguration() {
    }

    public boolean login() throws LoginException {
        SagCredentials creds = (SagCredentials) sharedState.get(SHARED_CREDENTIALS);
        if (creds == null) {
            creds = readCredentials();
            sharedState.put(SHARED_CREDENTIALS, creds);
        }
        return authenticate(creds);
    }

    private SagCredentials readCredentials() throws LoginException {
        if (callbackHandler instanceof SagCallbackHandler) {
            SagCredentials c = ((SagCallbackHandler) callbackHandler).getCredentials();
            if (c != null) {
                return c;
            }
        }
        SagCredentials c = new SagCredentials();
        if (callbackHandler == null) {
            return c;
        }
        NameCallback nc = new NameCallback("user");
        PasswordCallback pc = new PasswordCallback("password", false);
        try {
            callbackHandler.handle(new Callback[] { nc, pc });
        } catch (Exception e) {
            LoginException le = new LoginException("Cannot read the credentials: " + e.getMessage());
            le.initCause(e);
            throw le;
        }
        c.setUserName(nc.getName());
        c.setPassword(pc.getPassword());
        return c;
    }

    /** Checks the credentials; true when this module authenticated the user. */
    protected abstract boolean authenticate(SagCredentials creds) throws LoginException;

    public boolean commit() throws LoginException {
        return true;
    }

    public boolean abort() throws LoginException {
        return true;
    }

    public boolean logout() throws LoginException {
        return true;
    }
}
