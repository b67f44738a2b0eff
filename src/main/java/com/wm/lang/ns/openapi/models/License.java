package com.wm.lang.ns.openapi.models;

import java.util.Map;

/** The licence of an OpenAPI document: its name and URL. */
public class License {

    private String name;
    private String url;
    private Map<String, Object> extensions;

    public License(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExtentions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
