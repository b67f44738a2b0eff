/*
 * Holds the descriptive fields of an API as plain get and set pairs; every field is null until its
 * setter runs, and nothing is checked or derived.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * The information about the API a REST descriptor documents: title, version, terms, contact and licence.
 */
public class RESTApplicationInfo {
    /**
     * Title and description are stored exactly as given, including null or empty text.
     */
    private String title;
    private String description;
    /**
     * The version of the documented API itself, stored as given.
     */
    private String appVersion;
    private String termsOfService;
    /**
     * Contact details are three separate strings rather than one object, so each can be set or
     * left null on its own.
     */
    private String contactName;
    private String contactUrl;
    private String contactEmail;
    /**
     * The licence likewise keeps its name and URL as separate fields.
     */
    private String licenseName;
    private String licenseUrl;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
