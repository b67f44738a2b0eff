/*
 * Copies the fields of a server HttpHeader into an HttpCore message once, at construction, so
 * later changes to the header are not seen. Fields with a null name are skipped, and a null header
 * yields an empty message. The version is HTTP/1.0 only when the header's version ends in 1.0.
 */
package com.wm.app.b2b.server.wss;

import com.wm.net.HttpHeader;

import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.AbstractHttpMessage;

/** Presents the header fields of a server HTTP message as an HttpCore message. */
public abstract class HttpMessageAdapter extends AbstractHttpMessage
{
    protected final HttpHeader header;

    protected HttpMessageAdapter(HttpHeader header)
    {
        this.header = header;
        for (int i = 0; header != null && i < header.getNumFields(); i++) {
            String name = header.getFieldName(i);
            if (name != null) addHeader(name, header.getFieldValue(i));
        }
    }

    public ProtocolVersion getProtocolVersion()
    {
        String v = header == null ? null : header.getVersion();
        if (v != null && v.endsWith("1.0")) return HttpVersion.HTTP_1_0;
        return HttpVersion.HTTP_1_1;
    }
}
