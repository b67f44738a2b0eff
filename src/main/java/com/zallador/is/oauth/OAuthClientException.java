package com.zallador.is.oauth;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;

/**
 * An OAuth error to report to the client: the HTTP status, the OAuth error code (e.g.
 * invalid_request) and a description, from the OAuth message bundle when a key is given.
 */
public class OAuthClientException extends AccessException {

    private static final long serialVersionUID = 1L;

    private static final String BUNDLE = "com.zallador.is.resources.OAuthErrorBundle";

    private final String statusCode;
    private final String error;

    public OAuthClientException(String message, String statusCode, String error, String msgKey, Object[] args) {
        super(describe(message, msgKey, args));
        this.statusCode = statusCode;
        this.error = error;
    }

    private static String describe(String message, String msgKey, Object[] args) {
        if (msgKey == null) {
            return message;
        }
        return BundleUtil.getString(BundleUtil.getBundle(BUNDLE, InvokeState.getCurrentLocale()), msgKey, args);
    }

    /** The HTTP status code, e.g. 400. */
    public String getStatusCode() {
        return statusCode;
    }

    /** The OAuth error code, e.g. invalid_request. */
    public String getError() {
        return error;
    }
}
