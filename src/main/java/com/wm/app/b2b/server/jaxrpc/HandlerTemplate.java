/*
 * Runs a configured service for each of the request, response and fault steps of a JAX-RPC handler
 * chain. Each handle method passes its own service name to run, which puts the context into a
 * fresh pipeline, invokes the service and turns the status in its output into the step's result.
 */
package com.wm.app.b2b.server.jaxrpc;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.ns.NSName;

import javax.xml.namespace.QName;

/**
 * A service handler: each step of the chain runs a service with the message context under
 * "messageContext". The service may put "status" into its output; "false" stops the chain.
 * A step without a service passes.
 */
public class HandlerTemplate implements IHandler
{
    public static final String MESSAGECONTEXT = "messageContext";
    public static final String STATUS = "status";

    private final String name;
    private final String requestServiceName;
    private final String responseServiceName;
    private final String faultServiceName;
    private final QName[] headers;

    public HandlerTemplate(String name, String requestServiceName, String responseServiceName, String faultServiceName, QName[] headers)
    {
        this.name = name;
        this.requestServiceName = requestServiceName;
        this.responseServiceName = responseServiceName;
        this.faultServiceName = faultServiceName;
        // A null header list becomes an empty array, so getHeaders never returns null.
        this.headers = headers == null ? new QName[0] : headers;
    }

    public String getName()
    {
        return name;
    }

    public String getRequestServiceName()
    {
        return requestServiceName;
    }

    public String getResponseServiceName()
    {
        return responseServiceName;
    }

    public String getFaultServiceName()
    {
        return faultServiceName;
    }

    public QName[] getHeaders()
    {
        return headers;
    }

    private boolean run(String service, Object context)
    {
        if (service == null || service.length() == 0) return true;
        IData in = IDataFactory.create();
        IDataCursor c = in.getCursor();
        IDataUtil.put(c, MESSAGECONTEXT, context);
        c.destroy();
        try {
            NSName n = NSName.create(service);
            // The service's full name is split into its interface and node names, the two
            // arguments doInvoke takes.
            IData out = Service.doInvoke(n.getInterfaceName().toString(), n.getNodeName().toString(), in);
            if (out == null) return true;
            IDataCursor oc = out.getCursor();
            Object status = IDataUtil.get(oc, STATUS);
            oc.destroy();
            // Only a status whose text is false in any letter case, such as "FALSE", stops the
            // chain; a missing status or any other value, such as "no", lets it continue.
            return status == null || !"false".equalsIgnoreCase(status.toString());
        } catch (Exception e) {
            // Any failure of the invocation is rethrown unchecked, since the handler methods
            // declare no checked exceptions, so the caller gets an exception rather than false.
            throw new IllegalStateException("Handler service " + service + " failed: " + e.getMessage(), e);
        }
    }

    public boolean handleRequest(Object context)
    {
        return run(requestServiceName, context);
    }

    public boolean handleResponse(Object context)
    {
        return run(responseServiceName, context);
    }

    public boolean handleFault(Object context)
    {
        return run(faultServiceName, context);
    }
}
