/*
 * Turns message ids into localized text read from a resource bundle. The public constants are the
 * ids. getClientMessage picks the locale of the session tied to the current invocation and hands
 * off to getMessage. getMessage falls back to the JVM default locale when none is set, then looks
 * the id up in the bundle.
 */
package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.ResourceBundle;

public class HTTPMessages {
    public static final String SERVER_ERROR_OCCURRED = "1";
    public static final String INVALID_SESSION_ID = "2";
    public static final String IS_QUIESCED = "3";
    public static final String REACHED_CLIENT_LIMIT = "4";
    public static final String UNKNOWN_SERVICE = "5";
    public static final String SERVICE_ERROR = "6";
    public static final String NOT_IMPLEMENTED = "8";
    public static final String NO_SUCH_OBJECT = "9";
    public static final String OBJECT_NOT_FOUND = "10";
    public static final String DIRECTORY_REDIRECT = "11";
    public static final String ACCESS_FORBIDDEN = "12";
    public static final String ACCESS_DENIED = "13";
    public static final String CONTINUE = "16";
    public static final String URLALIAS_ADD_FAIL = "19";
    public static final String URLALIAS_ADD = "20";
    public static final String URLALIAS_EDIT_FAIL = "21";
    public static final String URLALIAS_EDIT = "22";
    public static final String URLALIAS_DELETE = "23";
    public static final String METHOD_NOT_ALLOWED = "27";
    public static final String INTERNAL_SERVER_ERROR = "28";
    public static final String CSRF_ATTACK = "29";
    public static final String INVALID_INPUT = "30";
    public static final String PASSWORD_EXPIRED = "32";
    public static final String ACCOUNT_LOCKED = "33";
    public static final String UNSUPPORTED_MEDIA_TYPE = "36";
    public static final String GRPC_DESC_ENABLE_FAIL = "37";
    public static final String GRPC_CHANNEL_ERROR = "38";

    /**
     * Passes a null locale when there is no current session or the session has no locale, which
     * leaves the default choice to getMessage.
     */
    public static final String getClientMessage(String msgid) {
        Locale locale = null;
        Session session = InvokeState.getCurrentSession();
        if(session != null) {
            locale = session.getLocale();
        }
        return getMessage(msgid, locale);
    }

    private static String getMessage(String msgid, Locale locale) {
        if(locale == null) {
            locale = Locale.getDefault();
        }
        // ResourceBundle.getBundle searches from the given locale back to the base bundle, and
        // throws MissingResourceException if no bundle is found.
        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.HttpMessageBundle", locale);
        String msg = null;
        if(bundle != null) {
            // getString throws MissingResourceException for an id that is absent from the bundle,
            // so an unknown id surfaces as an exception rather than as null.
            msg = bundle.getString(msgid);
        }
        else {
            msg = new String();
        }
        return msg;
    }
}
