package com.zallador.security.jaas.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login context's callbacks from the presented credentials: the user name and the
 * password; login modules that know this handler take the whole credentials object.
 */
public class SagCallbackHandler implements CallbackHandler {

    private final SagCredentials credentials;

    public SagCallbackHandler(SagCredentials credentials) {
        this.credentials = credentials;
    }

    public SagCredentials getCredentials() {
        return credentials;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(credentials == null ? null : credentials.getUserName());
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(credentials == null ? null : credentials.getPassword());
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
