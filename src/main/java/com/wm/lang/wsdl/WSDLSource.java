package com.wm.lang.wsdl;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A WSDL or schema document that a descriptor was made from, kept with the URI it came from. */
public class WSDLSource
{
    private final String contextURI;
    private final byte[] content;

    public WSDLSource(String contextURI, byte[] content)
    {
        this.contextURI = contextURI;
        this.content = content == null ? new byte[0] : content;
    }

    /** A source as getValues wrote it: "contextURI" and "content" (text). */
    public static WSDLSource create(Values v)
    {
        String c = v.getString("content");
        return new WSDLSource(v.getString("contextURI"), c == null ? null : c.getBytes(StandardCharsets.UTF_8));
    }

    public Values getValues()
    {
        Values v = new Values();
        v.put("contextURI", contextURI);
        v.put("content", new String(content, StandardCharsets.UTF_8));
        return v;
    }

    public String getContextURI()
    {
        return contextURI;
    }

    public byte[] getContent()
    {
        return content;
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(content);
    }
}
