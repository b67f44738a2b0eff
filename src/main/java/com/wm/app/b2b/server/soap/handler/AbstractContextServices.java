/*
 * Gives one way to read and write properties on a message context of either SOAP stack.
 * detectMessageContext tells which stack an object belongs to, and getContextService returns the
 * matching shared subclass. That subclass's getProperty and setProperty do the stack-specific
 * access. populateWebServiceInvocationPropertiesInContext builds on setProperty to store the
 * details of a web service call under the $IS.* keys.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;

import javax.xml.namespace.QName;

/**
 * Access to the message context of either SOAP stack: the server's own (a JAX-RPC message
 * context) or Axis2's.
 */
public abstract class AbstractContextServices
{
    /**
     * These are the property keys under which the invocation details are stored, and readers must
     * use the same constants.
     */
    public static final String WSD = "$IS.WSD";
    public static final String WSD_NAME = "$IS.WSD.NAME";
    public static final String BINDER = "$IS.BINDER";
    public static final String OPERATION = "$IS.OPERATION";
    public static final String RPC_METHOD_NAME = "$IS.RPC.METHOD.NAME";
    public static final String SOAP_ACTION = "$IS.SOAP.ACTION";
    public static final String INBOUND = "$IS.INBOUND";

    /**
     * One instance per stack is made at class load and shared by every caller of
     * getContextService.
     */
    private static final AbstractContextServices IS_SERVICES = new ISContextServices();
    private static final AbstractContextServices AXIS2_SERVICES = new Axis2ContextServices();

    /** The stack that context belongs to; null for anything else. */
    public static MessageContextType detectMessageContext(Object context)
    {
        // The Axis2 check comes first. An object that is neither kind, including null, gives null.
        if (context instanceof org.apache.axis2.context.MessageContext) return MessageContextType.AXIS2_MESSAGE_CONTEXT;
        if (context instanceof javax.xml.rpc.handler.MessageContext) return MessageContextType.IS_MESSAGE_CONTEXT;
        return null;
    }

    public static AbstractContextServices getContextService(MessageContextType type) throws ServiceException
    {
        if (type == MessageContextType.AXIS2_MESSAGE_CONTEXT) return AXIS2_SERVICES;
        if (type == MessageContextType.IS_MESSAGE_CONTEXT) return IS_SERVICES;
        // A null type, as detectMessageContext gives for an unknown context, ends here with an
        // exception.
        throw new ServiceException("No context services for " + type);
    }

    public abstract Object getProperty(Object context, String name) throws ServiceException;

    public abstract void setProperty(Object context, String name, Object value) throws ServiceException;

    /** Puts the descriptor, binder, operation and call details of an invocation into context. */
    public void populateWebServiceInvocationPropertiesInContext(Object context, boolean inbound, String soapAction, NSWSDescriptor wsd,
            WSBinder binder, WSOperation operation, QName rpcMethodName) throws ServiceException
    {
        // INBOUND is written on every call. The other keys are written only for non-null
        // arguments, so values from an earlier call stay. WSD_NAME becomes null when the
        // descriptor has no NSName.
        setProperty(context, INBOUND, Boolean.valueOf(inbound));
        if (soapAction != null) setProperty(context, SOAP_ACTION, soapAction);
        if (wsd != null) {
            setProperty(context, WSD, wsd);
            setProperty(context, WSD_NAME, wsd.getNSName() == null ? null : wsd.getNSName().getFullName());
        }
        if (binder != null) setProperty(context, BINDER, binder);
        if (operation != null) setProperty(context, OPERATION, operation);
        if (rpcMethodName != null) setProperty(context, RPC_METHOD_NAME, rpcMethodName);
    }
}
