package com.zallador.is.osgi;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Access to the OSGi service registry of the framework the server runs in: the one that loaded
 * the server's bundle, or else the framework that the server's start embeds.
 */
public final class OSGiServiceHelper {

    private static Framework embedded;

    private OSGiServiceHelper() {
    }

    /** The bundle context of the server's bundle, or the embedded framework's; null without either. */
    public static BundleContext getBundleContext() {
        Bundle bundle = FrameworkUtil.getBundle(OSGiServiceHelper.class);
        if (bundle != null) {
            return bundle.getBundleContext();
        }
        Framework f = embedded;
        return (f == null) ? null : f.getBundleContext();
    }

    /**
     * Starts an embedded framework (the first one on the class path) with its storage in the
     * folder; the activators start with its system bundle, as the bundles of the services would.
     */
    public static synchronized void startFramework(File storage, BundleActivator... activators) throws BundleException {
        if (embedded != null || FrameworkUtil.getBundle(OSGiServiceHelper.class) != null) {
            return;
        }
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.systembundle.activators", List.of(activators));
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Framework f = factory.newFramework((Map) config);
        f.start();
        embedded = f;
    }

    /** Stops the embedded framework, if one was started. */
    public static synchronized void stopFramework() throws BundleException, InterruptedException {
        if (embedded != null) {
            embedded.stop();
            embedded.waitForStop(10000);
            embedded = null;
        }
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
