package com.wm.app.b2b.server.wss.auth;

import com.zallador.wsstack.adapter.api.AdapterContext;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Marks exchanges whose caller was refused, so that the transport answers 401, and stops such
 * exchanges when they pass the handler.
 */
public class AuthorizationHandler extends AbstractHandler
{
    public static final String ACCESS_DENIED = "$IS.ACCESS.DENIED";

    public static void setAccessDenied(MessageContext msgContext)
    {
        if (msgContext == null) return;
        msgContext.setProperty(ACCESS_DENIED, Boolean.TRUE);
        OperationContext oc = msgContext.getOperationContext();
        if (oc != null) oc.setProperty(ACCESS_DENIED, Boolean.TRUE);
    }

    public static void setAccessDenied(AdapterContext context)
    {
        if (context != null) context.setProperty(ACCESS_DENIED, Boolean.TRUE);
    }

    /** Whether the exchange of msgContext was refused, on this message or its operation. */
    public static boolean wasAccessDenied(MessageContext msgContext)
    {
        if (msgContext == null) return false;
        if (Boolean.TRUE.equals(msgContext.getProperty(ACCESS_DENIED))) return true;
        OperationContext oc = msgContext.getOperationContext();
        return oc != null && Boolean.TRUE.equals(oc.getProperty(ACCESS_DENIED));
    }

    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        if (wasAccessDenied(msgContext)) throw new AxisFault("Access denied");
        return InvocationResponse.CONTINUE;
    }
}
