package com.wm.lang.jaxrpc;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers that web service descriptors can name, registered separately for the provider
 * (inbound) and the consumer (outbound) side.
 */
public class JAXHandlerRegistry
{
    private static final JAXHandlerRegistry current = new JAXHandlerRegistry();

    private final Map<String, Object> inbound = new HashMap<String, Object>();
    private final Map<String, Object> outbound = new HashMap<String, Object>();

    public static JAXHandlerRegistry current()
    {
        return current;
    }

    /** Registers handler (an IHandler or a JAX-RPC handler) under name for one side. */
    public synchronized void register(String name, Object handler, boolean isInbound)
    {
        (isInbound ? inbound : outbound).put(name, handler);
    }

    public synchronized Object unregister(String name, boolean isInbound)
    {
        return (isInbound ? inbound : outbound).remove(name);
    }

    /** The handler registered under name for the side, or null. */
    public synchronized Object find(String name, boolean isInbound)
    {
        return name == null ? null : (isInbound ? inbound : outbound).get(name);
    }
}
