/*
 * Keeps one shared registry of REST resource nodes, keyed by each node's full namespace name.
 * register and unregister update the registry, and getResourceMap copies it into a fresh map
 * filtered by package.
 */
package com.wm.lang.ns.rest;

import com.wm.lang.ns.NSRESTResource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The REST V2 resources of the registered resource nodes.
 */
public class RESTV2Manager {

    private static final RESTV2Manager current = new RESTV2Manager();

    /**
     * A concurrent map, so nodes can be added or removed while another thread builds a resource
     * map; registering a second node under the same full name replaces the first.
     */
    private final Map<String, NSRESTResource> nodes = new ConcurrentHashMap<>();

    public static RESTV2Manager current() {
        return current;
    }

    public void register(NSRESTResource node) {
        if (node != null && node.getNSName() != null) {
            nodes.put(node.getNSName().getFullName(), node);
        }
    }

    public void unregister(NSRESTResource node) {
        if (node != null && node.getNSName() != null) {
            nodes.remove(node.getNSName().getFullName());
        }
    }

    /**
     * The resources by resource name (the first segment of their URLs), of one package or of all for null.
     */
    public Map<String, RESTResource> getResourceMap(String packageName) {
        Map<String, RESTResource> m = new LinkedHashMap<>();
        // Iteration follows the concurrent map, not registration order; when two nodes give the
        // same resource name, the node met later replaces the earlier one.
        for (Map.Entry<String, NSRESTResource> e : nodes.entrySet()) {
            NSRESTResource n = e.getValue();
            // When a package name is given, nodes that have no package are left out.
            if (packageName == null || (n.getPackage() != null && packageName.equals(n.getPackage().getName()))) {
                if (n.getResource() != null && n.getResourceName() != null) {
                    m.put(n.getResourceName(), n.getResource());
                }
            }
        }
        return m;
    }
}
