/*
 * Describes how one part of a multipart or form body is encoded: its content type, headers, style,
 * explode and allowReserved flags, and extension values. Only the content type and headers can be
 * read back.
 */
package com.wm.lang.ns.openapi.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class Encoding {
    private Boolean allowReserved;
    private Boolean explode;
    private java.util.Map<String, Object> extensions;
    private String style;

    private final Map<String, Header> headers = new LinkedHashMap<>();
    private String contentType;

    /** The content type(s) allowed for the part, e.g. "image/png, image/*". */
    public String getContentType() {
        return contentType;
    }


    /** The headers of the part by name. */
    public Map<String, Header> getHeaders() {
        return headers;
    }

    public void setAllowReserved(Boolean allowReserved) {
        this.allowReserved = allowReserved;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setExplode(Boolean explode) {
        this.explode = explode;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setHeaders(java.util.Map<String, Header> headers) {
        // The headers map is final, so the entries are copied into it rather than replacing it; a
        // map taken earlier from getHeaders stays live, and null leaves it empty.
        this.headers.clear();
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
