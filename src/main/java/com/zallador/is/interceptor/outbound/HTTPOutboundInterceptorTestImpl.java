/*
 * Outbound test interceptor that writes request and response data to standard output. For each
 * request it prints the payload, URL, method and correlation ID. For each response it prints the
 * correlation ID, payload, response code and message.
 */
package com.zallador.is.interceptor.outbound;

import com.zallador.is.interceptor.HttpInterceptorException;
import com.zallador.is.interceptor.HttpInterceptorOutboundIFC;

import java.util.HashMap;
import java.util.Map;

public class HTTPOutboundInterceptorTestImpl implements HttpInterceptorOutboundIFC {
    
    private HashMap<String, String> correlIdMap = new HashMap<>();
    private int preCalls;
    private int postCalls;
    
    @Override
    public void preProcess(String requestURL, String requestType, String httpVersion, Map headers, byte[] streamBytes, String correlationID) throws HttpInterceptorException {
        
        // Decodes with the platform default charset; streamBytes must not be null, or the String
        // constructor throws NullPointerException.
        String requestPayload = new String(streamBytes);
        System.out.println("request Payload ############ "+requestPayload);
        System.out.println("request URL ############ "+requestURL);
        System.out.println("request Type ############ "+requestType);
        System.out.println("request correlationID ############ "+correlationID);
    }

    @Override
    public void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes, String correlationID) {
    {
            System.out.println("response correlationID ############ "+correlationID);
            // As in preProcess, bytes must not be null, and it is decoded with the default
            // charset.
            System.out.println("response Payload ############ "+new String(bytes));
            System.out.println("response Code ############ "+responseCode);
            System.out.println("response Message ############ "+responseMessage);
    }
}
}
