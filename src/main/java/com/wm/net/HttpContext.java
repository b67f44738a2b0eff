package com.wm.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of an HTTP client kept in a server session between calls: the credentials and
 * the request headers to send. Session hands out clones, so each holder changes its own copy.
 */
public class HttpContext {

    private String user;
    private String password;
    private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    private boolean newlyCreatedSession = false;

    public HttpContext() {
    }

    public HttpContext(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** A copy with the same credentials and request headers. */
    public HttpContext getClone() {
        HttpContext c = new HttpContext(user, password);
        c.requestHeaders.putAll(requestHeaders);
        c.newlyCreatedSession = newlyCreatedSession;
        return c;
    }

    /** Marks whether the session holding this context was created for it. */
    public void setNewlyCreatedSession(boolean b) {
        newlyCreatedSession = b;
    }
}
