package com.wm.app.b2b.server.wss.addressing;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingConstants;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;

/** WS-Addressing settings of the exchanges of the web service stack. */
public class ISAddressingHelper
{
    /** Set on a message that came to a consumer descriptor: an asynchronous response. */
    public static final String ASYNC_RESPONSE = "$IS.ASYNC.RESPONSE";
    public static final String WSD = "$IS.WSD";

    /**
     * Prepares the context of a request to the server: the descriptor it is for and its service, the addressing
     * version of that descriptor, and whether it is the asynchronous response to an earlier
     * request of a consumer descriptor.
     */
    public static void setServerSideProperty(WSDServiceName name, NSWSDescriptor wsd, MessageContext msgContext) throws AxisFault
    {
        if (wsd == null || msgContext == null) return;
        msgContext.setProperty(WSD, wsd);
        // the descriptor is deployed under its NC name: the request goes to that service
        AxisService service = msgContext.getConfigurationContext().getAxisConfiguration().getServiceForActivation(name.getNCName());
        if (service != null) msgContext.setAxisService(service);
        if (wsd.isAddressingEngaged()) {
            msgContext.setProperty(AddressingConstants.WS_ADDRESSING_VERSION,
                    wsd.isAddressingVersionSubmission() ? AddressingConstants.Submission.WSA_NAMESPACE : AddressingConstants.Final.WSA_NAMESPACE);
        }
        if (!wsd.isInbound()) msgContext.setProperty(ASYNC_RESPONSE, Boolean.TRUE);
    }

    public static boolean isHandlingAsynchronousResponse(MessageContext msgContext)
    {
        return msgContext != null && Boolean.TRUE.equals(msgContext.getProperty(ASYNC_RESPONSE));
    }
}
