/*
 * Lazily builds one shared Axis2 configuration context from a repository folder and registers
 * client-side services built from WSDL 1.1 definitions into it. Services are cached per definition
 * object, so registering a definition again first removes what it added before.
 * registerCachedServices creates the context on demand. cleanup terminates the context and forgets
 * every cache entry, and the next call builds a new context. Every method that touches the cache
 * or the context is synchronized on the factory.
 */
package com.zallador.wsstack.client.api;

import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.impl.DynamicService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.ws.commons.schema.resolver.URIResolver;

/**
 * Makes the Axis2 configuration of web service clients from a repository, and keeps the client
 * side services made from cached WSDL definitions.
 */
public abstract class AbstractClientFactory
{
    private final String repository;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Keyed by identity, so two equal but distinct Definition objects get separate entries.
     */
    private final Map<Definition, List<AxisService>> cachedServices = new IdentityHashMap<Definition, List<AxisService>>();
    private ConfigurationContext configurationContext;

    protected AbstractClientFactory(String repository)
    {
        this.repository = repository;
    }

    /** The factory of the client configuration in the repository folder repo. */
    public static AbstractClientFactory getFactoryWithRepo(String repo)
    {
        // An anonymous subclass is needed only because the class is abstract; it adds nothing.
        return new AbstractClientFactory(repo)
        {
        };
    }

    /** Settings that the clients of this factory share, such as "reuse.config.context". */
    public Map<String, Object> getProperties()
    {
        // A live map, read here only for "attachmentsLifecycleManager" and only when the context
        // is first created, so set that before the first getDefaultConfigurationContext call.
        return properties;
    }

    public synchronized ConfigurationContext getDefaultConfigurationContext() throws AxisFault
    {
        if (configurationContext == null) {
            // Built from the repository folder alone, with no separate axis2.xml path.
            configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repository, null);
            Object lcm = properties.get("attachmentsLifecycleManager");
            if (lcm != null) configurationContext.getAxisConfiguration().addParameter("attachmentsLifecycleManager", lcm);
        }
        return configurationContext;
    }

    public Collection<IDynamicService> registerCachedServices(Definition definition, QName serviceName, String repo) throws AxisFault
    {
        // Uses no custom WSDL import or schema resolvers.
        return registerCachedServices(definition, null, null, serviceName, repo);
    }

    /**
     * Adds to the client configuration the client side services of the WSDL service serviceName
     * of definition, one for each port, and keeps them with the definition.
     */
    public synchronized Collection<IDynamicService> registerCachedServices(Definition definition, WSDLLocator importsResolver,
            URIResolver schemaResolver, QName serviceName, String repo) throws AxisFault
    {
        // Drops services from an earlier call with the same definition, so a repeat call replaces
        // them rather than adding more.
        cleanupCache(definition);
        WSDL11ToAllAxisServicesBuilder builder = new WSDL11ToAllAxisServicesBuilder(definition);
        if (serviceName != null) builder.setServiceName(serviceName);
        if (importsResolver != null) builder.setCustomWSDLResolver(importsResolver);
        if (schemaResolver != null) builder.setCustomResolver(schemaResolver);
        AxisConfiguration config = getDefaultConfigurationContext().getAxisConfiguration();
        List<AxisService> services = new ArrayList<AxisService>();
        List<IDynamicService> result = new ArrayList<IDynamicService>();
        for (AxisService s : builder.populateAllServices()) {
            Object wsdlService = s.getParameterValue(WSDL11ToAllAxisServicesBuilder.WSDL_SERVICE_QNAME);
            // A requested service name filters out only services whose WSDL service QName is
            // recorded and different; those with none recorded are kept.
            if (serviceName != null && wsdlService != null && !serviceName.equals(wsdlService)) continue;
            s.setClientSide(true);
            // A service already registered under this name is removed first, so the new one takes
            // the name; this can drop a service cached for another definition, whose cache entry
            // still lists it.
            if (config.getServiceForActivation(s.getName()) != null) config.removeService(s.getName());
            config.addService(s);
            services.add(s);
            result.add(new DynamicService(s));
        }
        // The list is stored even when empty.
        cachedServices.put(definition, services);
        return result;
    }

    /** Removes the client side services that were made from definition. */
    public synchronized void cleanupCache(Definition definition) throws AxisFault
    {
        List<AxisService> services = cachedServices.remove(definition);
        // If the context was never built or was terminated, nothing is registered, so only the
        // cache entry goes.
        if (services == null || configurationContext == null) return;
        // Removal is by name, so a same-named service registered later from another definition is
        // removed too.
        for (AxisService s : services) configurationContext.getAxisConfiguration().removeService(s.getName());
    }

    /** Stops the client configuration. */
    public synchronized void cleanup() throws AxisFault
    {
        if (configurationContext != null) {
            configurationContext.terminate();
            // Nulling the field makes the next getDefaultConfigurationContext call build a new
            // context; the cache is cleared because its services belonged to the terminated one.
            configurationContext = null;
        }
        cachedServices.clear();
    }
}
