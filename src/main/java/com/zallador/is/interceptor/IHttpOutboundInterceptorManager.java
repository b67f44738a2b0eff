package com.zallador.is.interceptor;

import java.io.IOException;
import java.util.Map;

/**
 * The outbound interceptor feature as the HTTP client sees it: whether it is on, and the steps
 * before a request is sent and after its response came back.
 */
public interface IHttpOutboundInterceptorManager {

    boolean isEnabled();

    void preProcess(String requestURL, String method, String httpVersion, Map<String, String> headers, byte[] data,
            String correlationID) throws HttpInterceptorException;

    void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] data,
            String correlationID) throws IOException;
}
