package com.wm.lang.ns;

import com.wm.util.Values;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.SecurityRequirement;
import java.util.*;

/**
 * NSRESTV2Descriptor of the namespace model, as its callers use it.
 */
public class NSRESTV2Descriptor extends NSRESTDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor", "restv2Descriptor");

    protected NSRESTV2Descriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
    }

    public NSRESTV2Descriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTV2Descriptor create(Namespace ns, Values vals) {
        return new NSRESTV2Descriptor(ns, vals);
    }
    private boolean addRootElementToResponse;
    private Collection<String> resourceNodeNSNames;
    private List<SecurityRequirement> security;
    private Map<String, AbstractSecuritySchemeDefinition> securityDefinitions;
    private String radSource;
    private Map<String, NSName> generatedDoctypes;
    private Map<String, NSName> generatedServices;
    private Map<String, NSName> generatedResources;
    private RestExternalDoc restExternalDoc;
    private Map<String, RestTag> restTags;


    public boolean isAddRootElementToResponse() {
        return addRootElementToResponse;
    }




    public Collection<String> getResourceNodeNSNames() {
        return resourceNodeNSNames;
    }


    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public Map<String, AbstractSecuritySchemeDefinition> getSecurityDefinitions() {
        return securityDefinitions;
    }

    public String getRadSource() {
        return radSource;
    }


    public Map<String, NSName> getGeneratedDoctypes() {
        return generatedDoctypes;
    }

    public Map<String, NSName> getGeneratedServices() {
        return generatedServices;
    }

    public Map<String, NSName> getGeneratedResources() {
        return generatedResources;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public Map<String, RestTag> getRestTags() {
        return restTags;
    }
}
