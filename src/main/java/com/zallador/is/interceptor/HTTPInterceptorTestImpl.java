/*
 * Test interceptor that counts pre- and post-processing calls and tracks which correlation IDs are
 * still in flight. preProcess records each ID with its URL and body, and postProcess removes it.
 * Every access is guarded by a lock on correlIdMap.
 */
package com.zallador.is.interceptor;

import java.util.HashMap;
import java.util.Map;

public class HTTPInterceptorTestImpl implements HttpInterceptorIFC {
    
    private HashMap<String, String> correlIdMap = new HashMap<>();
    private int preCalls;
    private int postCalls;
    
    @Override
    public void preProcess(String requestURL, String requestType, String httpVersion, Map headers, byte[] streamBytes, String correlationID) throws HttpInterceptorException {
        synchronized (correlIdMap) {
            
            // In case of a specific request, return internal stats instead of really executing the request
            
            if(requestURL.contains("getHTTPInterceptTestImplStats")) {
                StringBuffer sb = new StringBuffer();
                sb.append("\n preCalls: " + preCalls + "\npostCalls: " + postCalls + "\nactive IDs:" + correlIdMap.size() + "\n");
                correlIdMap.forEach((k,v) -> sb.append("correlationID: " + k + "\n"));
                throw new HttpInterceptorException(sb.toString(), 500);
            }

            preCalls++;
            // The body is decoded with the platform default charset and stored as "??" when it is
            // null. A repeated correlation ID overwrites the earlier entry.
            correlIdMap.put(correlationID, requestURL + " bytes: " + (streamBytes != null ? new String(streamBytes) : "??"));
        }
    }

    @Override
    public void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes, String correlationID) {
        synchronized (correlIdMap) {
            postCalls++;
            // Removing an unknown ID changes nothing in the map, but postCalls is still
            // incremented.
            correlIdMap.remove(correlationID);
        }
    }
}
