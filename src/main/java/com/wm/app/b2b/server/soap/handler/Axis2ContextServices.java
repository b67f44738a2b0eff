/*
 * Implements property access for Axis2 by casting the context to an Axis2 MessageContext and
 * calling its getProperty and setProperty.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;

import org.apache.axis2.context.MessageContext;

/** Context access for the Axis2 web service stack. */
public class Axis2ContextServices extends AbstractContextServices
{
    private static MessageContext ctx(Object context) throws ServiceException
    {
        // Anything else, null included, raises ServiceException rather than a ClassCastException.
        if (context instanceof MessageContext) return (MessageContext) context;
        throw new ServiceException("Not an Axis2 message context: " + context);
    }

    public Object getProperty(Object context, String name) throws ServiceException
    {
        return ctx(context).getProperty(name);
    }

    public void setProperty(Object context, String name, Object value) throws ServiceException
    {
        ctx(context).setProperty(name, value);
    }
}
