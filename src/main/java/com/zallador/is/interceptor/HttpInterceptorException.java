package com.zallador.is.interceptor;

/**
 * Raised by an HTTP interceptor to refuse a request; the server answers with the given status
 * code and the message.
 */
public class HttpInterceptorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpInterceptorException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
