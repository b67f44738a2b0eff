package com.wm.security.auth;

/**
 * What a client presents to prove who it is (a user name and password, a certificate chain);
 * a Module turns it into a user id.
 */
public interface Token {

    /** The mechanism that checks this kind of token (a Module's getMechanism). */
    String getType();
}
