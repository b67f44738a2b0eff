/*
 * Supplies a fixed user name and password to JAAS callbacks: handle walks the callbacks in order
 * and fills each name or password callback from the stored fields.
 */
package com.zallador.client.auth;

import java.io.IOException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Answers a JAAS login module's name and password callbacks with the user name and password given. */
public class UsernamePasswordCallbackHandler implements CallbackHandler {

    private final String userName;
    private final String password;

    public UsernamePasswordCallbackHandler(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            // A null password gives the password callback a null array; otherwise each call hands
            // over a new char array built from the stored string.
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(userName);
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(password == null ? null : password.toCharArray());
            } else {
                // Any other kind of callback ends the loop here, so the callbacks before it are
                // already filled and the later ones are left untouched.
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
