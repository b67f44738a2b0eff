package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's Content-Type split into the media type and its parameters (charset, boundary,
 * ...), with the content encoding that applies to the body.
 */
public class ContentInfo {

    private String contentType;
    private String contentEncoding;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /**
     * Parses a Content-Type field value such as "text/xml; charset=UTF-8"; null (no such field)
     * gives the empty type, for which the content handlers answer with their default one.
     */
    public ContentInfo(String contentTypeField) {
        if (contentTypeField == null) {
            contentType = "";
            return;
        }
        String[] parts = contentTypeField.split(";");
        contentType = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = parts[i].substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            params.put(parts[i].substring(0, eq).trim().toLowerCase(), value);
        }
        contentEncoding = params.get("charset");
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The character encoding of the body (the charset parameter unless set otherwise). */
    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /** A parameter of the Content-Type by its name (case ignored), or null. */
    public String getParam(String name) {
        return name == null ? null : params.get(name.toLowerCase());
    }
}
