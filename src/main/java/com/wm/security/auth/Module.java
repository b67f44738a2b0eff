package com.wm.security.auth;

/**
 * An authentication mechanism: checks tokens of its kind.
 */
public interface Module {

    /** The mechanism's name ("basic", "x509", ...). */
    String getMechanism();

    /** The id of the user that the token proves, or null when it proves none. */
    String processToken(Token token);
}
