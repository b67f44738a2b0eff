package com.zallador.wsstack.commons.config;

import org.apache.axis2.context.ConfigurationContext;

/**
 * The Axis2 configuration that deployments go to: the one set for the current thread, else the
 * one of the server.
 */
public class DeployerConfigurationContext
{
    private static volatile ConfigurationContext configurationContext;
    private static final ThreadLocal<ConfigurationContext> current = new ThreadLocal<ConfigurationContext>();

    public static void setConfigurationContext(ConfigurationContext context)
    {
        configurationContext = context;
    }

    /** Sets the configuration for the deployments of this thread; null goes back to the server's. */
    public static void setCurrentConfigurationContext(ConfigurationContext context)
    {
        if (context == null) current.remove();
        else current.set(context);
    }

    public static ConfigurationContext getCurrentConfigurationContext()
    {
        ConfigurationContext c = current.get();
        return c != null ? c : configurationContext;
    }
}
