/*
 * Holds the contact details of an API description as three strings plus a map of extension values,
 * each filled by its own setter; nothing here reads them back.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/** The contact of an OpenAPI document: name, e-mail and URL. */
public class Contact {

    private String name;
    private String email;
    private String url;
    private Map<String, Object> extensions;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExtentions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
