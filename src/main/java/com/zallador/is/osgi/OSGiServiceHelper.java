package com.zallador.is.osgi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Access to the OSGi service registry of the framework the server runs in. A server that is not
 * loaded as a bundle starts an embedded framework, whose system bundle runs the activators that
 * the class path declares (META-INF/services/org.osgi.framework.BundleActivator).
 */
public final class OSGiServiceHelper {

    private static Framework framework;

    private OSGiServiceHelper() {
    }

    /** Starts the embedded framework with its storage in that folder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void start(File storage) throws Exception {
        if (framework != null) {
            return;
        }
        List<BundleActivator> activators = new ArrayList<>();
        ServiceLoader.load(BundleActivator.class).forEach(activators::add);
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.systembundle.activators", activators);
        Framework f = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework((Map) config);
        f.start();
        framework = f;
    }

    /** Stops the embedded framework and the activators it ran. */
    public static synchronized void stop() throws Exception {
        if (framework != null) {
            framework.stop();
            framework.waitForStop(10000);
            framework = null;
        }
    }

    /** The bundle context of the server's bundle, or of the embedded framework; null outside any framework. */
    public static BundleContext getBundleContext() {
        Bundle bundle = FrameworkUtil.getBundle(OSGiServiceHelper.class);
        if (bundle == null) {
            bundle = framework;
        }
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
