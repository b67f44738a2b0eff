package com.wm.lang.ns;

import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.RESTV2Manager;
import com.wm.lang.ns.rest.RestResourceAttribute;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A REST V2 resource node: the resource and its operations, its attributes (relations to other
 * resources among them) and the document type that holds its fields.
 */
public class NSRESTResource extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("restResource");

    protected Values nodeValues;
    protected RESTResource resource;
    protected String assocDocTypeName;
    protected final Map<String, RestResourceAttribute> attributes = new LinkedHashMap<>();

    public NSRESTResource(Namespace ns, Values vals) {
        super(ns, TYPE, vals);
        nodeValues = vals == null ? new Values() : vals;
        resource = RESTResource.create(nodeValues.getValues("restResource"),
                nsName == null ? nodeValues.getString(KEY_NSNAME) : nsName.getFullName());
        assocDocTypeName = nodeValues.getString("assocdoctypename");
        Values[] as = nodeValues.getValuesArray("attributes");
        if (as != null) {
            for (Values a : as) {
                RestResourceAttribute r = RestResourceAttribute.create(a);
                attributes.put(r.getAttributeName(), r);
            }
        }
    }

    public static NSRESTResource create(Namespace ns, Values vals) {
        return new NSRESTResource(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSRESTResource create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }

    @Override
    public void setNSName(NSName name) {
        super.setNSName(name);
        if (resource != null && name != null) {
            resource.setNsName(name.getFullName());
        }
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        for (String k : nodeValues.getValueKeys()) {
            if (!v.containsKey(k)) {
                v.put(k, nodeValues.get(k));
            }
        }
        if (resource != null) {
            v.put("restResource", resource.getValues());
        }
        v.put("assocdoctypename", assocDocTypeName);
        Values[] as = new Values[attributes.size()];
        int i = 0;
        for (RestResourceAttribute a : attributes.values()) {
            as[i++] = a.getValues();
        }
        v.put("attributes", as);
        return v;
    }

    @Override
    public boolean register() {
        RESTV2Manager.current().register(this);
        return true;
    }

    @Override
    public boolean unregister() {
        RESTV2Manager.current().unregister(this);
        return true;
    }

    public RESTResource getResource() {
        return resource;
    }

    /** The names of the services that the operations given invoke, each once. */
    public Set<NSName> getRESTResourceServices(java.util.List<com.wm.lang.ns.rest.ResourceOperation> operations) {
        Set<NSName> names = new LinkedHashSet<>();
        if (operations != null) {
            for (com.wm.lang.ns.rest.ResourceOperation op : operations) {
                if (op.getServiceName() != null) {
                    names.add(NSName.create(op.getServiceName()));
                }
            }
        }
        return names;
    }

    public String getResourceName() {
        return resource == null ? null : resource.getName();
    }

    public String getAssocDocTypeName() {
        return assocDocTypeName;
    }

    public void setAssocDocTypeName(String name) {
        assocDocTypeName = name;
    }

    public Set<RestResourceAttribute> getAttributes() {
        return new LinkedHashSet<>(attributes.values());
    }

    /** Whether the resource follows JSON:API ("jsonApi" true). */
    public boolean isJsonApi() {
        return "true".equals(nodeValues.getString("jsonApi"));
    }

    /** The attribute that identifies a JSON:API resource, or null. */
    public String getUniqueIdentifier() {
        return nodeValues.getString("uniqueIdentifier");
    }

    /** The attributes that relate the resource to another one (those with a relationship type). */
    public Set<RestResourceAttribute> getRelations() {
        Set<RestResourceAttribute> l = new LinkedHashSet<>();
        for (RestResourceAttribute a : attributes.values()) {
            if (a.getRelationshipType() != null && !a.getRelationshipType().isEmpty()) {
                l.add(a);
            }
        }
        return l;
    }

    /** The attributes by name. */
    public Map<String, RestResourceAttribute> getAttributeMap() {
        return attributes;
    }

    public String getOriginURI() {
        return nodeValues.getString("originUri");
    }

    public void setOriginURI(String originURI) {
        nodeValues.put("originUri", originURI);
    }

    /** Whether users may edit the node; generated nodes are not. */
    public void setModifiable(boolean modifiable) {
        nodeValues.put("modifiable", Boolean.toString(modifiable));
    }

    /** Adds operations to the node's resource. */
    public void addResourceOperations(java.util.List<com.wm.lang.ns.rest.ResourceOperation> operations) {
        if (resource != null && operations != null) {
            resource.getOperations().addAll(operations);
        }
    }

    /** The folder the node names for the resource, else the node's own folder. */
    public String getResourceFolderName() {
        String f = nodeValues.getString("resourceFolderName");
        return f != null || nsName == null ? f : nsName.getInterfaceName().toString();
    }

    /** The folder the node names for its document type, else "docTypes" in the resource folder (as the REST builders name it). */
    public String getDocTypeFolderName() {
        return folder("docTypeFolderName", "docTypes");
    }

    /** The folder the node names for its services, else "services" in the resource folder. */
    public String getServiceFolderName() {
        return folder("serviceFolderName", "services");
    }

    private String folder(String key, String sub) {
        String f = nodeValues.getString(key);
        String resource = getResourceFolderName();
        return f != null || resource == null ? f : resource + "." + sub;
    }

    /**
     * Makes the fields of the associated document type those of the resource's attributes: a
     * relation becomes a reference to the related resource's document type, any other attribute
     * a string field.
     */
    public void setAssocDocTypeFields(Namespace ns, NSRecord docType) {
        if (docType == null) {
            return;
        }
        for (NSField f : docType.getFields()) {
            docType.removeField(f);
        }
        for (RestResourceAttribute a : attributes.values()) {
            NSNode related = a.getAttributeRef() == null || ns == null ? null : ns.getNode(a.getAttributeRef());
            if (related instanceof NSRESTResource && ((NSRESTResource) related).getAssocDocTypeName() != null) {
                docType.addField(new NSRecordRef(ns, a.getAttributeName(),
                        NSName.create(((NSRESTResource) related).getAssocDocTypeName()), NSField.DIM_SCALAR));
            } else {
                docType.addField(new NSField(ns, a.getAttributeName(), NSField.FIELD_STRING, NSField.DIM_SCALAR));
            }
        }
    }

    /** The operations of the node's resource. */
    public java.util.List<com.wm.lang.ns.rest.ResourceOperation> getOperations() {
        return resource == null ? java.util.Collections.emptyList() : resource.getOperations();
    }
}
