package com.wm.lang.ns;

import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST descriptor over REST folders: each resource is a folder whose services named after HTTP
 * methods (get, post, ...) are its operations; the resource answers the path of the folder name.
 * The resources are listed in the definition under "resources".
 */
public class NSRESTDescriptor extends RESTDescriptor {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("restDescriptor");

    protected final Map<String, RESTResource> resources = new LinkedHashMap<>();
    protected final Map<String, RestPath> restPaths = new LinkedHashMap<>();

    protected NSRESTDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        Values gi = nodeValues.getValues("generalInfo");
        if (gi != null) {
            generalInfo = ValuesBean.fill(new RESTGeneralInfo(), gi);
        }
        Values ai = nodeValues.getValues("appInfo");
        if (ai != null) {
            appInfo = ValuesBean.fill(new RESTApplicationInfo(), ai);
        }
        String[] names = nodeValues.getStringArray("resources");
        if (names != null) {
            for (String n : names) {
                addRESTResource(new RESTResource(NSName.create(n)), true);
            }
        }
    }

    public NSRESTDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTDescriptor create(Namespace ns, Values vals) {
        return new NSRESTDescriptor(ns, vals);
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        v.put("resources", resources.keySet().toArray(new String[0]));
        return v;
    }

    public boolean isMatchRequestResponsePayloadWithRad() {
        return "true".equalsIgnoreCase(nodeValues.getString("matchRequestResponsePayloadWithRad"));
    }

    /** Whether responses keep the structure of older descriptors; null when not set. */
    public Boolean getLegacyStructure() {
        String s = nodeValues.getString("legacyStructure");
        return s == null ? null : Boolean.valueOf(s);
    }

    /** The paths, with the operations that the resources have now (they load after the descriptor). */
    public Map<String, RestPath> getRestPaths() {
        update();
        return restPaths;
    }

    public Collection<RESTResource> getResourcesAsList() {
        update();
        return new ArrayList<>(resources.values());
    }

    public RESTResource getRESTResource(String name) {
        return name == null ? null : resources.get(name);
    }

    public void addRESTResource(RESTResource r, boolean replace) {
        if (r == null || r.getNsName() == null || (!replace && resources.containsKey(r.getNsName()))) {
            return;
        }
        resources.put(r.getNsName(), r);
        update(r);
    }

    public void deleteRESTResource(String name) {
        RESTResource r = name == null ? null : resources.remove(name);
        if (r != null) {
            restPaths.values().forEach(p -> p.getRestResources().remove(r));
            restPaths.values().removeIf(p -> p.getRestResources().isEmpty());
        }
    }

    /**
     * Reads the operations of the resource again from the services of its folder.
     */
    public void update(RESTResource r) {
        if (r == null) {
            return;
        }
        r.clearOperations();
        NSNode folder = ns == null ? null : ns.getNode(NSName.create(r.getNsName()));
        if (folder instanceof NSInterface) {
            for (NSNode n : ((NSInterface) folder).getNodesByType(new NSType[] {NSService.TYPE})) {
                String m = n.getNSName().getNodeName().toString().replaceFirst("^_", "").toUpperCase();
                try {
                    RESTOperation op = new RESTOperation(RESTOperationType.valueOf(m));
                    op.setNsName(n.getNSName().getFullName());
                    r.addOperation(op);
                } catch (IllegalArgumentException e) {
                    // a service that is no HTTP method is no operation
                }
            }
        }
        String template = r.getResourcePath();
        if (template != null) {
            restPaths.computeIfAbsent(template, RestPath::new).addRestResource(r);
        }
    }

    /**
     * Reads all resources again.
     */
    public void update() {
        restPaths.clear();
        for (RESTResource r : resources.values()) {
            update(r);
        }
    }

    public RESTGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public RESTApplicationInfo getAppInfo() {
        return appInfo;
    }
}
