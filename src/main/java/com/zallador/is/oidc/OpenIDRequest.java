package com.zallador.is.oidc;

/**
 * A request that waits for its user to log in at an OpenID provider: the provider, the URI that
 * was asked for, the session and the HTTP method. Kept in a cache in its string form.
 */
public class OpenIDRequest {

    private static final char SEP = '\n';

    private final String providerName;
    private final String requestURI;
    private final String sessionId;
    private final int httpMethod;

    public OpenIDRequest(String providerName, String requestURI, String sessionId, int httpMethod) {
        this.providerName = providerName;
        this.requestURI = requestURI;
        this.sessionId = sessionId;
        this.httpMethod = httpMethod;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    /** The form fromString reads: the fields on separate lines, an absent one as an empty line. */
    public String toString() {
        return emptyIfNull(providerName) + SEP + emptyIfNull(requestURI) + SEP + emptyIfNull(sessionId) + SEP + httpMethod;
    }

    /** The request of a toString form, or null for a malformed one. */
    public static OpenIDRequest fromString(String s) {
        if (s == null) {
            return null;
        }
        String[] f = s.split(String.valueOf(SEP), -1);
        if (f.length != 4) {
            return null;
        }
        try {
            return new OpenIDRequest(nullIfEmpty(f[0]), nullIfEmpty(f[1]), nullIfEmpty(f[2]), Integer.parseInt(f[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String emptyIfNull(String s) {
        return (s == null) ? "" : s;
    }

    private static String nullIfEmpty(String s) {
        return s.isEmpty() ? null : s;
    }
}
