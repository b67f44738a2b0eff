package com.wm.lang.ns.openapi.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class Encoding {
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
}
