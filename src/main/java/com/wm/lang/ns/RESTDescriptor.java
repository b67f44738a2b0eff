package com.wm.lang.ns;

import com.wm.util.Values;
import java.util.*;

/**
 * A REST API descriptor node: its definitions (the documents of its payloads) and where its Swagger document is served.
 */
public class RESTDescriptor extends NSNode implements com.wm.lang.ns.rsd.BaseRestDescriptor {
    protected com.wm.lang.ns.rsd.RESTApplicationInfo appInfo;
    protected com.wm.lang.ns.rsd.RESTGeneralInfo generalInfo;
    protected boolean modifiable = true;
    protected com.wm.lang.ns.rsd.RestExternalDoc restExternalDoc;
    protected java.util.List<com.wm.lang.ns.rsd.SecurityRequirement> security = new ArrayList<>();
    protected java.util.Map<String, com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition> securityDefinitions = new LinkedHashMap<>();
    protected String sourceUri;


    /** The definition the node was made from. */
    protected Values nodeValues;

    protected RESTDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        nodeValues = vals;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (nodeValues != null) {
            for (String k : nodeValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, nodeValues.get(k));
                }
            }
        }
        return v;
    }
    protected java.util.Map<String, com.wm.lang.ns.rsd.RESTDefinition> restDefinitions = new LinkedHashMap<>();
    protected String swaggerUrl;

    public java.util.Map<String, com.wm.lang.ns.rsd.RESTDefinition> getRESTDefinitions() {
        return restDefinitions;
    }

    public String getSwaggerUrl() {
        return swaggerUrl;
    }


    public com.wm.lang.ns.rsd.RESTGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public void setAppInfo(com.wm.lang.ns.rsd.RESTApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setGeneralInfo(com.wm.lang.ns.rsd.RESTGeneralInfo generalInfo) {
        this.generalInfo = generalInfo;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public void setRestExternalDoc(com.wm.lang.ns.rsd.RestExternalDoc restExternalDoc) {
        this.restExternalDoc = restExternalDoc;
    }

    public void setSecurity(java.util.List<com.wm.lang.ns.rsd.SecurityRequirement> security) {
        this.security = security;
    }

    public void setSecurityDefinitions(java.util.Map<String, com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition> securityDefinitions) {
        this.securityDefinitions = securityDefinitions;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public void setSwaggerUrl(String swaggerUrl) {
        this.swaggerUrl = swaggerUrl;
    }
}
