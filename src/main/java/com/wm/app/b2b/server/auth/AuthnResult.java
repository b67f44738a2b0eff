package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;

/**
 * Holder for an authentication outcome; either field may be null depending on which constructor
 * was used.
 */
public class AuthnResult {
    String userId = null;
    User authenticatedUser = null;

    /**
     * Constructor that takes the string representation of the user id and
     * the User object.
     * 
     * @param userId
     * @param authenticatedUser
     */
    public AuthnResult(String userId, User authenticatedUser) {
        this.userId = userId;
        this.authenticatedUser = authenticatedUser;
    }

    /**
     * Constructor that takes the string representation of the user id.
     * 
     * @param userId
     */
    public AuthnResult(String userId) {
        this.userId = userId;
        authenticatedUser = null;
    }

    /**
     * Constructor that takes the User object representation of the user id.
     * 
     * @param authenticateUser
     */
    public AuthnResult(User authenticateUser) {
        // Only the User is set here; getUserId returns null for results built this way.
        authenticatedUser = authenticateUser;
        userId = null;
    }

    /**
     * @return the string representation of the user id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            is the string representation of the user id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the User object of the user.
     */
    public User getAuthenticatedUser() {
        return authenticatedUser;
    }

    /**
     * @param authenticatedUser
     *            is the User object of the user.
     */
    public void setAuthenticatedUser(User authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
    }
}
