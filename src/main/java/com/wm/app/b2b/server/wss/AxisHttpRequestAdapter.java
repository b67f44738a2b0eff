/*
 * Adapts the server's HTTPRequest to the Axis2 AxisHttpRequest interface, reading content type,
 * body stream, method and URI from the wrapped request and its header.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axis2.transport.http.server.AxisHttpRequest;

public class AxisHttpRequestAdapter extends HttpMessageAdapter implements AxisHttpRequest {
   HTTPRequest request;
   String cleanURI;
   
    public AxisHttpRequestAdapter(HTTPRequest request) throws IOException {
       super(request.getHeader());
        this.request = request;
    }
    public String getContentType() {
        return request.getHeader().getFieldValue("Content-Type");
    }
    public InputStream getInputStream() {
        return request.getInputStream();
    }
    public String getMethod() {
        // Maps the header's numeric request type to an HTTP method name; any value not listed
        // yields null.
        int requestType = request.getHeader().getRequestType();
        switch(requestType) {
            case 0:
                return "GET";
            case 2:
                return "POST";
            case 6:
                return "DELETE";
            case 1:
                return "PUT";
            case 5:
                return "OPTIONS";
        }
        return null;
    }
    public String getRequestURI() {
        return cleanRequestURI(request.getRequestUrl());
    }
    
    /*
     * Rewrites a trailing "?WSDL" to lowercase "?wsdl"; the result is cached
     * for the lifetime of this adapter.
     */
 
    String cleanRequestURI(String uri)
    {
      // Only the uri passed on the first call counts; later calls return the cached result even if
      // given a different uri. For example "/ws/svc?WSDL" becomes "/ws/svc?wsdl", while
      // "/ws/svc?wsdl" or null is stored unchanged.
      if (cleanURI == null)
      {
          if(uri != null && uri.endsWith("?WSDL"))
          { 
            cleanURI = uri.replace("?WSDL","?wsdl");
          }
          else
          {
              cleanURI = uri;
          }
      }
      return cleanURI;
    }
}
