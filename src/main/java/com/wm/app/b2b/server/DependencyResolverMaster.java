package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.DependencyResolver;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The dependency resolvers packages plug in, by node type and subtype.
 */
public class DependencyResolverMaster {

    private static final ConcurrentHashMap<String, DependencyResolver> resolvers = new ConcurrentHashMap<>();

    private DependencyResolverMaster() {
    }

    private static String key(String type, String subType) {
        return (type == null ? "" : type) + "/" + (subType == null ? "" : subType);
    }

    public static boolean isResolverRegistered(String type, String subType) {
        return resolvers.containsKey(key(type, subType));
    }

    public static void registerResovler(String type, String subType, DependencyResolver resolver) {
        if (resolver != null) {
            resolvers.put(key(type, subType), resolver);
        }
    }

    /**
     * The resolver for the type and subtype, else the one registered for the type alone.
     */
    public static DependencyResolver getResolver(String type, String subType) {
        DependencyResolver r = resolvers.get(key(type, subType));
        return r != null ? r : resolvers.get(key(type, null));
    }
}
