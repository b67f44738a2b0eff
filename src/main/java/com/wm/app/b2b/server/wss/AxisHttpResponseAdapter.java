/*
 * Wraps a server HTTPResponse so Axis2 can write its reply through it. Status, content type and
 * body go straight to the response. Each header goes both to the HttpCore message of the
 * superclass and to the response's header. The superclass is given no header, so it starts with no
 * fields and getProtocolVersion reports HTTP/1.1; getHttpVersion reads the response instead.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPResponse;

import java.io.OutputStream;

import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.http.Header;
import org.apache.http.HttpVersion;

/** Presents a server HTTP response to Axis2; headers set through Axis2 go to the response. */
public class AxisHttpResponseAdapter extends HttpMessageAdapter implements AxisHttpResponse, OutTransportInfo
{
    private final HTTPResponse response;

    public AxisHttpResponseAdapter(HTTPResponse response)
    {
        super(null);
        this.response = response;
    }

    /** The HTTP version of the response, which follows the request's. */
    public HttpVersion getHttpVersion()
    {
        String v = response.getHeader().getVersion();
        // Only a version ending in 1.0 gives HTTP/1.0: "HTTP/1.0" maps to 1.0, while null or
        // "HTTP/1.1" maps to 1.1.
        return v != null && v.endsWith("1.0") ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1;
    }

    public void setStatus(int status)
    {
        response.getHeader().setResponseCode(status);
    }

    public void setStatus(int status, String reason)
    {
        response.getHeader().setResponse(status, reason);
    }

    /**
     * Like setStatus, this only sets status and reason; nothing is written to the body.
     */
    public void sendError(int status, String reason)
    {
        response.getHeader().setResponse(status, reason);
    }

    public void sendError(int status)
    {
        response.getHeader().setResponseCode(status);
    }

    public void setContentType(String contentType)
    {
        response.setContentType(contentType);
    }

    public OutputStream getOutputStream()
    {
        return response.getOutputStream();
    }

    public void addHeader(String name, String value)
    {
        // Recorded in both places so Axis2 can read back what it set and the client receives it.
        super.addHeader(name, value);
        response.getHeader().addField(name, value);
    }

    public void setHeader(String name, String value)
    {
        super.setHeader(name, value);
        response.getHeader().setField(name, value);
    }

    public void addHeader(Header h)
    {
        addHeader(h.getName(), h.getValue());
    }

    public void setHeader(Header h)
    {
        setHeader(h.getName(), h.getValue());
    }
}
