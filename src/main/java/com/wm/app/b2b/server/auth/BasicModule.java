package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.UserManager;
import com.wm.security.auth.Token;

import javax.security.auth.login.LoginException;

/**
 * A BasicModule object will provide basic (user/password) authentication
 * support for processing tokens of the form "basic" per the
 * {@link com.wm.security.auth.Module} contract.
 * <p>
 * 
 * @deprecated
 */
@Deprecated
public class BasicModule implements com.wm.security.auth.Module {

    /** Mechanism name for this module implementation. */
    public static final String MECHANISM_NAME = "basic";

    /** Static switch for debugging output, {@code true} if enabled. */
    static final boolean DEBUG = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMechanism() {
        return MECHANISM_NAME;
    }

    /**
     * Process the supplied token, which must be of the type
     * {@link BasicToken} and which contains name/password information
     * found in the request.
     * The name and password are authenticated through the user manager.
     *
     * @param token representing the request-based user, of the form "basic".
     * @return the user id of the authenticated user, or null if there is no
     * authenticated user associated with this request.
     */
    @Override
    public String processToken(Token token) {
        // Make sure we have a token to work with.
        if (token == null)
            return null;
        
        // Stays null on any failure, so callers see failed authentication and a wrong token type
        // identically.
        String id = null;
        try {
            // Token must be a valid BasicToken object to be processed by
            // this module.
            BasicToken bt = (BasicToken) token;
            String name = bt.getName();

            // Don't bother authenticating, if there is no user to work with.
            if (name == null) {
                return null;
            }

            // All we care about is if the authn succeeds, so all we're going
            // to keep here is the userId.
            // authenticateUser will throw a LoginException if the user fails
            // authn.
            AuthnResult authnResult = UserManager.authenticateUser(name, bt.getPassword());
            if (authnResult != null) {
                id = authnResult.getUserId();
            }
        } catch (ClassCastException | LoginException noAuthn) {
            // Per the note above, the LoginException does not require any
            // handling here. Additionally, we don't worry about ceasing
            // processing based on a failed authn request, as we have to give
            // all authn modules an opportunity to authenticate the guy.
        }

        return id;
    }

    /**
     * Low-tech centralized debugging output. It should not be used
     * for normal return value error logging.
     */
    static void debug(String msg) {
        System.out.println("BasicAuth> " + msg);
    }
}
