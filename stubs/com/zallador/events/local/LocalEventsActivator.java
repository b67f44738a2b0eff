/*
 * Stand-in for the bundle of the digital event services (a separate product that no registry
 * serves): registers its type factory, type repository and event routing with the OSGi framework.
 */
package com.zallador.events.local;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LocalEventsActivator implements BundleActivator {

    public void start(BundleContext context) {
        context.registerService("com.zallador.events.type.TypeFactory", new LocalTypes(), null);
        context.registerService("com.zallador.events.type.repository.Repositories", new LocalRepositories(), null);
        context.registerService("com.zallador.events.routing.EventRouting", new LocalEventRouting(), null);
    }

    public void stop(BundleContext context) {
    }
}
