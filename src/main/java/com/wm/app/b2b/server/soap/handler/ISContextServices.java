/*
 * Gives property access to message contexts of the server's own SOAP stack. Each call first goes
 * through ctx, which accepts only a JAX-RPC MessageContext and throws ServiceException for
 * anything else, including null; only then is the property read or written.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;

/** Context access for the server's own SOAP stack, whose contexts are JAX-RPC message contexts. */
public class ISContextServices extends AbstractContextServices
{
    private static javax.xml.rpc.handler.MessageContext ctx(Object context) throws ServiceException
    {
        if (context instanceof javax.xml.rpc.handler.MessageContext) return (javax.xml.rpc.handler.MessageContext) context;
        throw new ServiceException("Not a message context of the server's SOAP stack: " + context);
    }

    public Object getProperty(Object context, String name) throws ServiceException
    {
        return ctx(context).getProperty(name);
    }

    public void setProperty(Object context, String name, Object value) throws ServiceException
    {
        // A null value removes the property rather than storing null.
        if (value == null) ctx(context).removeProperty(name);
        else ctx(context).setProperty(name, value);
    }
}
