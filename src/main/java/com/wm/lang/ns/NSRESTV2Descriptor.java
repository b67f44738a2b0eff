package com.wm.lang.ns;

import com.wm.util.Values;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.lang.ns.rsd.RestPath;
import java.util.*;

/**
 * NSRESTV2Descriptor of the namespace model, as its callers use it.
 */
public class NSRESTV2Descriptor extends NSRESTDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor", "restv2Descriptor");

    protected NSRESTV2Descriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        String[] rn = nodeValues.getStringArray("resourceNodes");
        if (rn != null) {
            resourceNodeNSNames.addAll(Arrays.asList(rn));
        }
    }

    public NSRESTV2Descriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTV2Descriptor create(Namespace ns, Values vals) {
        return new NSRESTV2Descriptor(ns, vals);
    }

    /** A copy of the descriptor made from its definition. */
    public Object deepClone() {
        NSRESTV2Descriptor d = new NSRESTV2Descriptor(ns, getValues());
        d.setNSName(nsName);
        d.setPackage(pkg);
        return d;
    }

    /**
     * Adds the paths of the resource's operations, each answered by the resource node.
     */
    public void update(com.wm.lang.ns.rest.RESTResource res) {
        if (res == null || res.getNsName() == null) {
            return;
        }
        clearRADResourcesForResource(res.getNsName());
        resourceNodeNSNames.add(res.getNsName());
        for (com.wm.lang.ns.rest.ResourceOperation op : res.getOperations()) {
            com.wm.lang.ns.rsd.RESTResource rr = new com.wm.lang.ns.rsd.RESTResource(NSName.create(res.getNsName()));
            rr.setPath(op.getUrlTemplate());
            for (com.wm.net.HTTPMethod m : op.getHttpMethods()) {
                try {
                    com.wm.lang.ns.rsd.RESTOperation o = new com.wm.lang.ns.rsd.RESTOperation(
                            com.wm.lang.ns.rsd.RESTOperationType.valueOf(m.name()));
                    o.setNsName(op.getServiceName());
                    rr.addOperation(o);
                } catch (IllegalArgumentException e) {
                    // a method a descriptor cannot describe
                }
            }
            restPaths.computeIfAbsent(op.getUrlTemplate(), RestPath::new).addRestResource(rr);
            resources.put(res.getNsName() + "#" + op.getUrlTemplate(), rr);
        }
    }

    /** Renames a resource node the descriptor refers to. */
    public void updateNamespace(String oldName, String newName) {
        if (resourceNodeNSNames.remove(oldName)) {
            resourceNodeNSNames.add(newName);
        }
    }

    /** Drops the paths the resource node gave the descriptor. */
    public void clearRADResourcesForResource(String nsName) {
        resources.values().removeIf(r -> nsName.equals(r.getNsName()));
        restPaths.values().forEach(p -> p.getRestResources().removeIf(r -> nsName.equals(r.getNsName())));
        restPaths.values().removeIf(p -> p.getRestResources().isEmpty());
    }
    private boolean addRootElementToResponse;
    private final Collection<String> resourceNodeNSNames = new LinkedHashSet<>();
    private List<SecurityRequirement> security;
    private Map<String, AbstractSecuritySchemeDefinition> securityDefinitions;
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
        return nodeValues.getString("radSource");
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
