package com.wm.app.b2b.server.jca.transactions;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import javax.transaction.xa.XAResource;

/**
 * Gives recovery the XA resource behind a resource name (the id under which a resource was
 * enlisted, e.g. a connection alias). The part of the server that owns a kind of resource
 * registers a source for its names; recovery asks for a resource, uses it and releases it.
 */
public class ResourceResolver {

    private static final Map<String, Callable<XAResource>> SOURCES = new ConcurrentHashMap<String, Callable<XAResource>>();

    private ResourceResolver() {
    }

    /** Registers where the XA resource of the resource name comes from. */
    public static void registerSource(String resourceName, Callable<XAResource> source) {
        SOURCES.put(resourceName, source);
    }

    public static XAResource resolveXAResource(String resourceName) throws ResourceResolutionException {
        Callable<XAResource> source = resourceName == null ? null : SOURCES.get(resourceName);
        if (source == null) {
            throw new ResourceResolutionException("No XA resource is known under the name " + resourceName);
        }
        try {
            XAResource xar = source.call();
            if (xar == null) {
                throw new ResourceResolutionException("The XA resource " + resourceName + " is not available");
            }
            return xar;
        } catch (ResourceResolutionException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceResolutionException("The XA resource " + resourceName + " could not be obtained: " + e, e);
        }
    }

    /** Ends recovery's use of a resource that resolveXAResource gave: a closeable one is closed. */
    public static void releaseXAResource(XAResource resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        }
    }
}
