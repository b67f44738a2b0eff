/*
 * Routes an asynchronous SOAP response that arrived through Axis2 to server services. execute
 * takes the descriptor stored on the message context and picks the operation the body answers. It
 * decodes the envelope with a coder built from the first binder's style and use, adds the message
 * context to the decoded pipeline and invokes the operation's response service. Failures in
 * decoding or invoking go to handleResponseException, which logs them, invokes the descriptor's
 * generic fault service when one resolves, and rethrows if asked.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.JournalLogger;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Serves the asynchronous response to a request of a consumer descriptor: the response is
 * decoded and handed to the response service of the operation it answers.
 */
public class ISResponseAdapter
{
    private final MessageContext inMsgContext;

    public ISResponseAdapter(MessageContext inMsgContext)
    {
        this.inMsgContext = inMsgContext;
    }

    private static NSWSDescriptor wsd(MessageContext ctx)
    {
        // Anything stored under the key that is not a descriptor, null included, counts as no
        // descriptor.
        Object o = ctx.getProperty(ISAddressingHelper.WSD);
        return o instanceof NSWSDescriptor ? (NSWSDescriptor) o : null;
    }

    /** The operation whose response the body carries: by its first element, else the only one. */
    private static WSOperation operation(NSWSDescriptor wsd, SOAPEnvelope env)
    {
        WSOperation[] ops = wsd.getOperations();
        if (ops == null || ops.length == 0) return null;
        // A missing envelope or empty body leaves first null, so only the single-operation
        // fallback can pick an operation.
        OMElement first = env == null || env.getBody() == null ? null : env.getBody().getFirstElement();
        if (first != null) {
            String local = first.getLocalName();
            for (WSOperation op : ops) {
                // Operations are tried in array order and the first match wins; for example an
                // element getQuoteResponse matches an operation named getQuote, as does one whose
                // response body is named getQuoteResponse.
                if (local.equals(op.getOperationName()) || local.equals(op.getOperationName() + "Response")) return op;
                if (op.getWSResponse() != null && op.getWSResponse().getWSBody() != null
                        && local.equals(op.getWSResponse().getWSBody().getName())) return op;
            }
        }
        // When nothing matches, a descriptor with exactly one operation still gets it; with
        // several, null makes execute throw.
        return ops.length == 1 ? ops[0] : null;
    }

    public void execute(MEPType mepType) throws AxisFault
    {
        NSWSDescriptor wsd = wsd(inMsgContext);
        SOAPEnvelope env = inMsgContext.getEnvelope();
        if (wsd == null) throw new AxisFault("No web service descriptor for the asynchronous response");
        WSOperation op = operation(wsd, env);
        if (op == null) throw new AxisFault("No operation of " + wsd.getNSName() + " matches the asynchronous response");
        NSName service = WSOperation.resolveResponseServiceName(op.getServiceName());
        try {
            WSBinder[] binders = wsd.getBinders();
            // Without binders, document/literal is assumed; otherwise only the first binder's
            // style and use count.
            CoderConstants.STYLE_USE styleAndUse = binders == null || binders.length == 0 ? CoderConstants.STYLE_USE.document_literal
                    : SoapUtil.deriveStyleAndUse(binders[0].getBindingStyle(), binders[0].getBindingUse());
            AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
            // An envelope of SOAPVersion 1.2 selects the SOAP 1.2 protocol name; any other version
            // selects 1.1.
            coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(wsd, env.getVersion() instanceof org.apache.axiom.soap.SOAP12Version
                    ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol", WSStackUtils.getEncoding(env), true));
            // The record of the response body guides decoding when the operation defines one;
            // otherwise null is passed.
            IData in = coder.decodeSOAPEnvelope(env, op.getWSResponse() == null || op.getWSResponse().getWSBody() == null ? null
                    : op.getWSResponse().getWSBody().getNSRecord());
            IDataCursor c = in.getCursor();
            // The message context goes into the pipeline under messageContext, so the response
            // service can reach it.
            IDataUtil.put(c, "messageContext", inMsgContext);
            c.destroy();
            Service.doInvoke(service.getInterfaceName().toString(), service.getNodeName().toString(), in);
        } catch (Exception e) {
            handleResponseException(inMsgContext, wsd, e, true);
        }
    }

    /**
     * Hands a failure in serving an asynchronous response to the generic fault service of the
     * descriptor; with rethrow, it is also thrown as an AxisFault.
     */
    public static void handleResponseException(MessageContext msgContext, NSWSDescriptor wsd, Exception e, boolean rethrow) throws AxisFault
    {
        JournalLogger.logError(9998, 88, e);
        NSName faultService = WSOperation.resolveGenericFaultServiceName(wsd);
        // Without a resolvable fault service the failure is only logged.
        if (faultService != null) {
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            IDataUtil.put(c, "messageContext", msgContext);
            IDataUtil.put(c, "exception", e);
            c.destroy();
            try {
                Service.doInvoke(faultService.getInterfaceName().toString(), faultService.getNodeName().toString(), in);
            } catch (Exception ex) {
                JournalLogger.logError(9998, 88, ex);
            }
        }
        // makeFault is given e, so the caller sees the original failure, not one raised by the
        // fault service.
        if (rethrow) throw AxisFault.makeFault(e);
    }
}
