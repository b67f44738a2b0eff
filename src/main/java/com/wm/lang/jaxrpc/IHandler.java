package com.wm.lang.jaxrpc;

import javax.xml.namespace.QName;

/** A handler of the server's own handler chains; the context is the message context of the stack. */
public interface IHandler
{
    /** False stops the chain; the message then carries a fault. */
    boolean handleRequest(Object context);

    boolean handleResponse(Object context);

    boolean handleFault(Object context);

    /** The headers that the handler processes. */
    QName[] getHeaders();
}
