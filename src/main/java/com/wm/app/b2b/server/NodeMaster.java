package com.wm.app.b2b.server;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The node factories by the kind of node they make ("java", "flow", "record", a plug-in type...).
 */
public class NodeMaster {

    private static final ConcurrentHashMap<String, NodeFactory> factories = new ConcurrentHashMap<>();
    /** The package that registered a plug-in factory, by node type. */
    private static final ConcurrentHashMap<String, String> owners = new ConcurrentHashMap<>();

    private NodeMaster() {
    }

    public static void registerFactory(String type, NodeFactory factory) {
        if (type != null && factory != null) {
            factories.put(type, factory);
        }
    }

    /**
     * Registers the factory a package plugs in for a node type.
     */
    public static void registerFactory(String type, NodeFactory factory, String pkgName) {
        registerFactory(type, factory);
        if (type != null && factory != null && pkgName != null) {
            owners.put(type, pkgName);
        }
    }

    public static boolean isFactoryRegistered(String type) {
        return type != null && factories.containsKey(type);
    }

    /**
     * Drops the factories the named package registered.
     */
    public static void unregisterFactory(String pkgName) {
        if (pkgName == null) {
            return;
        }
        for (java.util.Map.Entry<String, String> e : owners.entrySet()) {
            if (pkgName.equals(e.getValue())) {
                owners.remove(e.getKey());
                factories.remove(e.getKey());
            }
        }
    }

    public static NodeFactory getFactory(String type) {
        return type == null ? null : factories.get(type);
    }
}
