/*
 * Carries the info block of an API description: title and version fixed at construction, and
 * description, terms of service, contact, licence and extension values set afterwards. None of it
 * is read back here.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/** The info part of an OpenAPI document: title, version, description, terms, contact and licence. */
public class Info {

    private String title;
    private String version;
    private String description;
    private String termsOfService;
    private Contact contact;
    private License license;
    private Map<String, Object> extensions;

    /**
     * Title and version have no setters, so this constructor is the only place they are given.
     */
    public Info(String title, String version) {
        this.title = title;
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public void setExtentions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
