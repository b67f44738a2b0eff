package com.zallador.is.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Access to the OSGi service registry of the framework the server runs in. When the server does
 * not run inside an OSGi framework, there is no bundle context.
 */
public final class OSGiServiceHelper {

    private OSGiServiceHelper() {
    }

    /** The bundle context of the server's bundle, or null outside an OSGi framework. */
    public static BundleContext getBundleContext() {
        Bundle bundle = FrameworkUtil.getBundle(OSGiServiceHelper.class);
        return (bundle == null) ? null : bundle.getBundleContext();
    }

    /** A reference to a registered service of that class name, or null when none is registered. */
    public static ServiceReference<?> getServiceReference(String className) {
        return context().getServiceReference(className);
    }

    public static Object getService(ServiceReference<?> reference) {
        return (reference == null) ? null : context().getService(reference);
    }

    private static BundleContext context() {
        BundleContext ctx = getBundleContext();
        if (ctx == null) {
            throw new IllegalStateException("The server does not run in an OSGi framework");
        }
        return ctx;
    }
}
