package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * The information about the API a REST descriptor documents: title, version, terms, contact and licence.
 */
public class RESTApplicationInfo {
    private String title;
    private String description;
    private String appVersion;
    private String termsOfService;
    private String contactName;
    private String contactUrl;
    private String contactEmail;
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
}
