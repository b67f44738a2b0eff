package com.zallador.is.interceptor;

import java.util.Map;

/**
 * An HTTP interceptor, named by watt.server.http.interceptor.impl: sees each request before the
 * server handles it, and each response, with the same correlation id.
 */
public interface HttpInterceptorIFC {

    /** Throws HttpInterceptorException to refuse the request. */
    void preProcess(String requestURL, String requestType, String httpVersion, Map<String, String> headers,
            byte[] streamBytes, String correlationID) throws HttpInterceptorException;

    void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes,
            String correlationID);
}
