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
 * A REST V2 descriptor: its paths come from the REST resource nodes it names, each operation of a resource answering its URL template.
 */
public class NSRESTV2Descriptor extends NSRESTDescriptor {
    private Boolean preRefresh;
    private String radVersion;


    public static final NSType TYPE = NSType.create("restDescriptor", "restv2Descriptor");

    protected NSRESTV2Descriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        String[] rn = nodeValues.getStringArray("resourceNodes");
        if (rn != null) {
            resourceNodeNSNames.addAll(Arrays.asList(rn));
        }
        readNames(nodeValues.getValues("generatedDoctypes"), generatedDoctypes);
        readNames(nodeValues.getValues("generatedServices"), generatedServices);
        readNames(nodeValues.getValues("generatedResources"), generatedResources);
    }

    public NSRESTV2Descriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTV2Descriptor create(Namespace ns, Values vals) {
        return new NSRESTV2Descriptor(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSRESTV2Descriptor create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }

    private static void readNames(Values v, Map<String, NSName> into) {
        if (v != null) {
            for (String k : v.getValueKeys()) {
                into.put(k, NSName.create(v.getString(k)));
            }
        }
    }

    private static Values namesValues(Map<String, NSName> m) {
        Values v = new Values();
        for (Map.Entry<String, NSName> e : m.entrySet()) {
            if (e.getValue() != null) {
                v.put(e.getKey(), e.getValue().getFullName());
            }
        }
        return v;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        v.put("resourceNodes", resourceNodeNSNames.toArray(new String[0]));
        v.put("generatedDoctypes", namesValues(generatedDoctypes));
        v.put("generatedServices", namesValues(generatedServices));
        v.put("generatedResources", namesValues(generatedResources));
        return v;
    }

    /** A copy of the descriptor made from its definition. */
    public Object deepClone() {
        NSRESTV2Descriptor d = new NSRESTV2Descriptor(ns, getValues());
        d.setNSName(nsName);
        d.setPackage(pkg);
        return d;
    }

    /**
     * Adds the paths of the resource's operations, each answered by the resource node, with the
     * template's path parameters and a response.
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
            // the template's variables fill the service's String inputs of their names
            String[] pathParams = op.getPathParams() == null ? new String[0] : op.getPathParams();
            for (com.wm.net.HTTPMethod m : op.getHttpMethods()) {
                try {
                    com.wm.lang.ns.rsd.RESTOperation o = new com.wm.lang.ns.rsd.RESTOperation(
                            com.wm.lang.ns.rsd.RESTOperationType.valueOf(m.name()));
                    o.setNsName(op.getServiceName());
                    for (String p : pathParams) {
                        o.addParameter(new com.wm.lang.ns.rsd.RESTParam(p, com.wm.lang.ns.rsd.RESTParamSourceType.PATH,
                                com.wm.lang.ns.rsd.RESTParamType.STRING, null, true, true));
                    }
                    o.addResponse(new com.wm.lang.ns.rsd.RESTResponse("200", "OK"));
                    rr.addOperation(o);
                } catch (IllegalArgumentException e) {
                    // a method a descriptor cannot describe
                }
            }
            restPaths.computeIfAbsent(op.getUrlTemplate(), RestPath::new).addRestResource(rr);
            resources.put(res.getNsName() + "#" + op.getUrlTemplate(), rr);
        }
    }

    /**
     * Reads the operations of the resource nodes again; a descriptor made from a Swagger or
     * OpenAPI document keeps the paths that the document gave it.
     */
    @Override
    public void update() {
        if (ns == null || "swagger".equals(getRadSource())) {
            return;
        }
        for (String name : new ArrayList<>(resourceNodeNSNames)) {
            NSNode node = ns.getNode(NSName.create(name));
            if (node instanceof NSRESTResource) {
                update(((NSRESTResource) node).getResource());
            }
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
    protected final Set<String> resourceNodeNSNames = new LinkedHashSet<>();
    private final Map<String, NSName> generatedDoctypes = new LinkedHashMap<>();
    private final Map<String, NSName> generatedServices = new LinkedHashMap<>();
    private final Map<String, NSName> generatedResources = new LinkedHashMap<>();
    private final Map<String, RestTag> restTags = new LinkedHashMap<>();


    public boolean isAddRootElementToResponse() {
        return "true".equalsIgnoreCase(nodeValues.getString("addRootElementToResponse"));
    }




    public Set<String> getResourceNodeNSNames() {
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

    /** Throws a checked exception from code that does not declare it. */
    @SuppressWarnings("unchecked")
    public static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    public void setGeneratedDoctypes(java.util.Map<String, NSName> generatedDoctypes) {
        this.generatedDoctypes.clear();
        if (generatedDoctypes != null) {
            this.generatedDoctypes.putAll(generatedDoctypes);
        }
    }

    public void setGeneratedResources(java.util.Map<String, NSName> generatedResources) {
        this.generatedResources.clear();
        if (generatedResources != null) {
            this.generatedResources.putAll(generatedResources);
        }
    }

    public void setGeneratedServices(java.util.Map<String, NSName> generatedServices) {
        this.generatedServices.clear();
        if (generatedServices != null) {
            this.generatedServices.putAll(generatedServices);
        }
    }

    public void setPreRefresh(Boolean preRefresh) {
        this.preRefresh = preRefresh;
    }

    public void setRADVersion(String radVersion) {
        this.radVersion = radVersion;
    }

    public void setRESTDefinitions(java.util.Map<String, com.wm.lang.ns.rsd.RESTDefinition> restDefinitions) {
        this.restDefinitions = restDefinitions;
    }

    public void setRadSource(String radSource) {
        nodeValues.put("radSource", radSource);
    }

    public void setRestPaths(java.util.Map<String, com.wm.lang.ns.rsd.RestPath> restPaths) {
        this.restPaths.clear();
        if (restPaths != null) {
            this.restPaths.putAll(restPaths);
        }
    }

    public void setRestTags(java.util.Map<String, com.wm.lang.ns.rsd.RestTag> restTags) {
        this.restTags.clear();
        if (restTags != null) {
            this.restTags.putAll(restTags);
        }
    }
}
