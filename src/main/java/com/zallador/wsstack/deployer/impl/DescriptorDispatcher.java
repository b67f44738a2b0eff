package com.zallador.wsstack.deployer.impl;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * The step of the server's in-flow, after Axis2's dispatch, that names the descriptor's binder
 * and operation a request is for ("$IS.BINDER", "$IS.OPERATION"): the binder of the port in the
 * request's URL (else the one with the operation), the operation of the dispatched name.
 */
public class DescriptorDispatcher extends AbstractHandler
{
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
        if (wsd == null || msgContext.getAxisOperation() == null || msgContext.getProperty("$IS.OPERATION") != null) {
            return InvocationResponse.CONTINUE;
        }
        String name = msgContext.getAxisOperation().getName().getLocalPart();
        String url = msgContext.getTo() == null ? null : msgContext.getTo().getAddress();
        WSBinder binder = url == null ? null : wsd.getBinderByPort(new WSDServiceName(url).getPortName());
        if (binder == null || binder.getOperation(name) == null) {
            for (WSBinder b : wsd.getBinders()) {
                if (b.getOperation(name) != null) {
                    binder = b;
                    break;
                }
            }
        }
        WSOperation operation = binder == null ? null : binder.getOperation(name);
        if (operation != null) {
            msgContext.setProperty("$IS.BINDER", binder);
            msgContext.setProperty("$IS.OPERATION", operation);
        }
        return InvocationResponse.CONTINUE;
    }
}
