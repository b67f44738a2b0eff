package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTApplicationInfo of the namespace model, as its callers use it.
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
