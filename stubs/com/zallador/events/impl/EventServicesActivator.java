// Stand-in for the bundle of the Digital Event Services library, which no package registry serves.
package com.zallador.events.impl;

import com.zallador.events.routing.EventRouting;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.repository.Repositories;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Registers the type factory, the repositories and the event routing with the OSGi framework. */
public class EventServicesActivator implements BundleActivator {

    private MemoryEventRouting routing;

    public void start(BundleContext context) {
        routing = new MemoryEventRouting();
        context.registerService(TypeFactory.class.getName(), new MemoryTypeFactory(), null);
        context.registerService(Repositories.class.getName(), new MemoryRepositories(), null);
        context.registerService(EventRouting.class.getName(), routing, null);
    }

    public void stop(BundleContext context) {
        routing.close();
    }
}
