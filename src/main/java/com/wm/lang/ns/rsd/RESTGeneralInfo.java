package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * The general settings of a REST descriptor: host, base path, schemes, media types and security.
 */
public class RESTGeneralInfo {
    private String hostName;
    private String basePath;
    private List<String> schemes = new ArrayList<>();
    private List<String> consumes = new ArrayList<>();
    private List<String> produces = new ArrayList<>();
    private List<SecurityRequirement> security = new ArrayList<>();

    public String getHostName() {
        return hostName;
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
}
