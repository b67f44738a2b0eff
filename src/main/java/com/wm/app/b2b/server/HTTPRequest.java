/*
 * Wraps one incoming HTTP request. The constructor reads the header from the stream at once,
 * rejects bodies that break the configured size limit, and records whether the body is
 * length-bounded and whether the connection may stay open. Callers then read the body through the
 * shared stream, and drainInput discards whatever they left unread, so the next request on a
 * kept-alive connection starts at a header.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.resources.HttpMessageBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HTTPRequest {

    // This class encapsulates an HTTP Request.

    // HTTP Request header
    private HttpHeader request;
    private HttpInputStream input;
    private String requestUrl;
    private boolean bounded;
    private boolean keepalive = true;
    static Object o = new Object();

    public HTTPRequest(HttpInputStream is) throws IOException {
        request = new HttpHeader(1);
        input = is;
        is.setRGConnection(InvokeState.isRGConnection());
        // The stream is given the header object before it is filled, so the stream and this
        // request share one header instance.
        input.setHeader(request);
        request.read(input);

        requestUrl = request.getRequestUrl();

        int reqType = request.getRequestType();
        String contentLength = request.getFieldValue("Content-Length");
        // request types 2, 1 and 8 carry a body that is checked against the configured maximum
        if (reqType == 2
            || reqType == 1
            || reqType == 8) {
            if (!request.isChunked()) {
                //set watt.security.max.contentLength for restricting the maximum allowable request body size
                //Size is set in Bytes
                try{
                    // A value of 0 (the default) or any negative value disables the limit. With
                    // 1048576 set, a Content-Length of 2000000 is rejected with status 413.
                    long maxLength = Long.getLong("watt.security.max.contentLength", 0);
                    if(contentLength != null && contentLength.length() != 0) {
                        if(maxLength > 0) {
                            long contentLen = Long.parseLong(contentLength);
                            if(contentLen > maxLength) {
                                throw new HttpFormatException(HttpMessageBundle.class, "34", "", HttpURLConnection.HTTP_ENTITY_TOO_LARGE);
                            }
                        }
                    }
                    else if (request.getVersion().equals("HTTP/1.1")) {
                        // A non-chunked HTTP/1.1 body with no Content-Length is refused with 411
                        // only while a limit is set.
                        if(maxLength > 0) {
                            throw new HttpFormatException(HttpMessageBundle.class, "15", "", HttpURLConnection.HTTP_LENGTH_REQUIRED);
                        }
                    }
                } catch(NumberFormatException e) {
                    // Reached only when a limit is set and Content-Length is not a number.
                    // HTTP/1.0 requests then fall through and are marked bounded.
                    if (request.getVersion().equals("HTTP/1.1")) {
                        throw new HttpFormatException(HttpMessageBundle.class, "15", "", HttpURLConnection.HTTP_LENGTH_REQUIRED);
                    }
                }
                // Set even when there is no Content-Length. Chunked bodies stay unbounded and are
                // drained through the chunked branch instead.
                bounded = true;
            }
        }
        else if (contentLength != null) {
            bounded = true;
        }
        String connection =  request.getFieldValue("Connection");
        // Keep-alive holds for every HTTP version unless the Connection header says close, in any
        // letter case.
        keepalive = true;
        if (connection != null && connection.equalsIgnoreCase("close")) {
            keepalive = false;
        }
    }

    public boolean isKeepAlive() {
        return keepalive;
    }

    public String  getRequestUrl() {
        return requestUrl;
    }

    public void overwriteReqUrl(String newURL) {
        requestUrl = newURL;
    }

    public HttpHeader getHeader() {
        return request;
    }

    public HttpInputStream getInputStream() {
        return input;
    }

    /**
     * A bounded body is read until end of stream, and a chunked one until a read returns zero or
     * less. Anything else is left as it is.
     */
    public void drainInput() throws IOException {
        InputStream is = getInputStream();
        if (bounded && hasMoreData()) {
            byte[] b = new byte[1024];
            while (is.read(b) >= 0);
        }
        else if (getHeader().isChunked()) {
            byte[] b = new byte[1024];
            while (is.read(b) > 0);
        }
    }

    public boolean hasMoreData() {
        boolean rc = false;
        try {
            // Any failure of the stream counts as no more data.
            rc = bounded && input.hasMoreData();
        } catch (Exception e) { //ignore
        }
        return rc;
    }
}
