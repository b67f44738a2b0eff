package com.zallador.is.oidc;

/**
 * An OpenID Connect error to answer the client with: the HTTP status and reason, the body and its
 * content type, and extra headers as name and value pairs. It is unchecked, so that it passes
 * through the token handling code up to the request handler that answers with it.
 */
public class OpenIDRedirectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String statusCode;
    private String reasonPhrase;
    private String body;
    private String contentType;
    private String[][] headers;

    public OpenIDRedirectionException(String message) {
        super(message);
    }

    public OpenIDRedirectionException(Throwable cause) {
        super(cause);
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Pairs of header name and value. */
    public String[][] getHeaders() {
        return headers;
    }

    public void setHeaders(String[][] headers) {
        this.headers = headers;
    }
}
