package com.zallador.is.interceptor;

import java.io.IOException;
import java.util.Map;

/**
 * An outbound HTTP interceptor, named by watt.server.http.interceptor.outbound.impl: sees each
 * request that the server sends before it goes out, and its response, with the same correlation id.
 */
public interface HttpInterceptorOutboundIFC {

    /** Throws HttpInterceptorException to stop the request from being sent. */
    void preProcess(String requestURL, String requestType, String httpVersion, Map<String, String> headers,
            byte[] streamBytes, String correlationID) throws HttpInterceptorException;

    void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes,
            String correlationID) throws IOException;
}
