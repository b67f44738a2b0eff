package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTGeneralInfo of the namespace model, as its callers use it.
 */
public class RESTGeneralInfo {
    private String hostName;
    private String basePath;
    private String schemes;
    private String consumes;
    private String produces;
    private List<SecurityRequirement> security;

    public String getHostName() {
        return hostName;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getSchemes() {
        return schemes;
    }

    public String getConsumes() {
        return consumes;
    }

    public String getProduces() {
        return produces;
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }
}
