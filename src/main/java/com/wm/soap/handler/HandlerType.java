package com.wm.soap.handler;

/** The kinds of handlers of a handler chain. */
public enum HandlerType
{
    /** A handler that runs services of the server. */
    SERVICE_HANDLER,
    /** A JAX-RPC handler class. */
    JAXRPC_HANDLER
}
