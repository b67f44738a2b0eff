/*
 * Holds a descriptor's general settings as get and set pairs; the list getters return the stored
 * lists themselves, so a caller can add schemes or media types in place.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * The general settings of a REST descriptor: host, base path, schemes, media types and security.
 */
public class RESTGeneralInfo {
    private String specVersion;

    private String hostName;
    private String basePath;
    private List<String> schemes = new ArrayList<>();
    private List<String> consumes = new ArrayList<>();
    private List<String> produces = new ArrayList<>();
    private List<SecurityRequirement> security = new ArrayList<>();

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getBasePath() {
        return basePath;
    }

    public List<String> getSchemes() {
        return schemes;
    }

    public List<String> getConsumes() {
        return consumes;
    }

    public List<String> getProduces() {
        return produces;
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        // A null security list is replaced by an empty one, so getSecurity never returns null.
        this.security = security == null ? new ArrayList<>() : security;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * The schemes, consumes and produces setters store exactly what they are given, null included,
     * and keep a reference to the caller's list rather than a copy.
     */
    public void setConsumes(List<String> consumes) {
        this.consumes = consumes;
    }

    public void setProduces(List<String> produces) {
        this.produces = produces;
    }

    public void setSchemes(List<String> schemes) {
        this.schemes = schemes;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }
}
