/*
 * Supplies the localized message catalog for OAuth errors. Each row of contents pairs a string
 * key, built as "10." plus one of the int constants, with a message template. Callers refer to a
 * message by its constant, so a constant's number and the key derived from it must stay aligned:
 * CANT_WRITE_CLIENT is 4, and its text sits under key "10.4". The {0} and {1} markers are
 * positional slots filled by the caller's arguments in order, and the table is exposed through
 * getContents.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * -----------------------------------------------------------------------------
 *
 * OAuthMsgBundle.java
 *
 * Error messages that may be sent to the client or server logs must be wrapped
 * in this class if they are to be internationalized (I18N).
 *
 * -----------------------------------------------------------------------------
 *
 */
public class OAuthMsgBundle extends B2BListResourceBundle {

    /*
     * Sequential designation for each message.
     */
    public static final int INIT_ERROR = 1;

    /**
     * Codes run from 1 to 18 in sequence and each must be unique, because two constants sharing a
     * number would map two rows to the same key.
     */
    public static final int CANT_WRITE_ACCESSTOKEN = 2;

    public static final int CANT_DEL_ACCESSTOKEN = 3;

    public static final int CANT_WRITE_CLIENT = 4;

    public static final int CANT_DEL_CLIENT = 5;

    public static final int CANT_WRITE_REFTOKEN = 6;

    public static final int CANT_DEL_REFTOKEN = 7;

    public static final int CANT_WRITE_SCOPE = 8;

    public static final int CANT_DEL_SCOPE = 9;

    public static final int CANT_CREATE_STORE = 10;

    /**
     * STORE_INIT_ERROR takes two arguments: {0} names the instance being initialized and {1}
     * carries the exception detail.
     */
    public static final int STORE_INIT_ERROR = 11;

    /**
     * HELPER_MISMATCH expects the expected type as the first argument and the type actually found
     * as the second.
     */
    public static final int HELPER_MISMATCH = 12;

    public static final int ACCESS_TOKEN_REMOVE_FAIL = 13;

    public static final int EXT_AUTHSERVER_ERROR = 14;

    /**
     * The three external authorization server messages take the server's name as {0}; the
     * bad-token message also takes the token as {1}.
     */
    public static final int EXT_AUTHSERVER_BAD_TOKEN = 15;

    public static final int EXT_AUTHSERVER_BAD_SCOPE = 16;

    public static final int EXT_AUTHSERVER_NO_SCOPE = 17;

    public static final int INVALID_ACCESS_TOKEN = 18;

    /**
     * MESSAGE is set apart at 9999, giving key "10.9999", whose text is just "{0}". An already
     * composed string therefore passes through unchanged, and codes 19 to 9998 stay free for new
     * messages.
     */
    public static final int MESSAGE = 9999;

    /**
     * Each row is a two-element array of key and template. Keys are strings even though the codes
     * are ints, because of the concatenation: "10." + INIT_ERROR gives "10.1".
     */
    static final Object[][] contents = { // message key - tag (string)
            // message value - text of the message
            {"10." + INIT_ERROR,
                    "Exception occurred during initialization of OAuth: {0}"},
            {"10." + CANT_WRITE_ACCESSTOKEN,
                    "Cannot write the access token to the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_DEL_ACCESSTOKEN,
                    "Cannot delete the access token from the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_WRITE_CLIENT,
                    "Cannot write client registration data to the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_DEL_CLIENT,
                    "Cannot delete client registration data from the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_WRITE_REFTOKEN,
                    "Cannot write the refresh token to the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_DEL_REFTOKEN,
                    "Cannot delete the refresh token from the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_WRITE_SCOPE,
                    "Cannot write scope data to the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_DEL_SCOPE,
                    "Cannot delete scope data from the database. See the error log for a full stack trace. {0}"},
            {"10." + CANT_CREATE_STORE,
                    "Cannot create a config store instance. See the error log for a full stack trace. {0}"},
            {"10." + STORE_INIT_ERROR,
                    "Exception occurred during initialization of OAuth {0} instance: {1}"},
            {"10." + HELPER_MISMATCH,
                    "Data type mismatch found by OAuthCacheLoader.getHelper; expected {0}, found {1}"},
            {"10." + ACCESS_TOKEN_REMOVE_FAIL,
                    "AccessTokenCacheEventListener cannot remove expired AccessToken: {0}; caught: {1}"},
            {"10." + EXT_AUTHSERVER_ERROR,
                    "The external authorization returned an error: {0}"},
            {"10." + EXT_AUTHSERVER_BAD_TOKEN,
                    "The {0} authorization server indicates that an access token is not valid. Rejecting this request with a 401 response. Access token: {1}"},
            {"10." + EXT_AUTHSERVER_BAD_SCOPE,
                    "The {0} authorization server returned a token's scope of \"{1}\". There is no corresponding scope defined in Integration Server. Rejecting this request with a 401 response."},
            {"10." + EXT_AUTHSERVER_NO_SCOPE,
                    "The {0} authorization server returned a token with no scope. No default scope is defined for the authorization server. Rejecting this request with a 401 response."},
            {"10." + INVALID_ACCESS_TOKEN,
                    "Integration Server rejected the request to access this resource. The access token {0} is either invalid or expired."},
            {"10." + MESSAGE, "{0}"}};

    /**
     * Returns the shared static array itself, so a change to any element is seen by every
     * instance.
     */
    protected Object[][] getContents() {
        return contents;
    }
}
