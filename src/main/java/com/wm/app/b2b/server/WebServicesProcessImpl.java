/*
 * Serves one SOAP-over-HTTP call to a web service descriptor (WSD) and writes the HTTP response.
 * process() reads the descriptor named in the request URL and then does one of two things: it
 * returns the WSDL text, or it runs _process(). _process() parses the request, finds the binder
 * and operation, runs the inbound handler chain, builds the service pipeline, invokes the service
 * and leaves the outcome in the field out. generateSOAPResponseMessage() encodes out's
 * "soapResponseData", and processResponse() then adds custom faults, runs outbound handlers,
 * handles attachments and writes the bytes. All steps share instance fields (out, binder,
 * operation, styleAndUse, soapCoder, requestMsg, responseMsg, os, encoding), so the methods depend
 * on this call order.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jaxrpc.HandlerChain;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPBody;
import com.wm.app.b2b.server.saaj.SOAPBodyElement;
import com.wm.app.b2b.server.saaj.SOAPElement;
import com.wm.app.b2b.server.saaj.SOAPFault;
import com.wm.app.b2b.server.saaj.SOAPHeader;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.wss.OutboundCallbackServiceHandler;
import com.wm.app.b2b.ws.util.WSACLUtil;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.EntityTable;
import com.wm.net.HttpHeader;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.TypeName;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.xml.rpc.JAXRPCException;
import javax.xml.soap.Detail;
import javax.xml.soap.MimeHeaders;

import org.w3c.dom.Document;

/**
 * Holds the state of a single request in its fields, which process() fills from the ProtocolState
 * it is given; later steps read what earlier steps stored.
 */
public class WebServicesProcessImpl {
    private static final boolean debug = false;

    /**
     * Style and use applied whenever no binder has been identified; setSOAPStyleAndUse, _process
     * and generateSOAPResponseMessage fall back to it in that case.
     */
    private static final CoderConstants.STYLE_USE defaultStyleAndUse = CoderConstants.STYLE_USE.document_literal;

    /**
     * Supplies the localized MUST_UNDERSTAND text that addFault puts at the front of its fault
     * detail.
     */
    private static ResourceBundle SOAPException_MSG_BUNDLE = ResourceBundle.getBundle(SOAPExceptionBundle.class.getName());
    /**
     * Read once when the class loads, from server property "watt.server.ws.71xmlNode" (default
     * false). When true, a WSD of type 1 whose request body has owner type 0 gets the SOAP body
     * under "XMLNode" instead of the request and response messages.
     */
    private static boolean use71xmlNode = Config.getBooleanProperty(false, "watt.server.ws.71xmlNode");

    /**
     * Together with ROOT_NS, names the SOAP encoding "root" attribute that
     * findOperationNameFromMsg reads on each body element.
     */
    static Name ROOT_ATTR = Name.create("root");
    static Name ROOT_NS = Name.create("http://schemas.xmlsoap.org/soap/encoding/");

    /**
     * Key in messageContext for the content type picked from the request's SOAP version
     * ("text/xml" or "application/soap+xml"). The error writers in generateSOAPResponseMessage
     * copy it into the response header when it is present.
     */
    public static final String CONTENT_TYPE="ContentType";
    
    /** for access to cookie and other protocol state information */
    ProtocolState state = null;
    /** variables to hold input and output information from the HTTP handler */
    Values in = null, out = null;
    /** HTTP request URL */
    String reqUrl = null;
    /** Information about the currently running invocation, packaged into an
     *  object so that we don't have to lug around all its pieces.
     */
    InvokeState invokeState = null;
    /** header of the HTTP request */
    HttpHeader reqHdr = null;
    /** header of the HTTP response */
    HttpHeader respHdr = null;

    /** Interface name taken from the request URL */
    String interfaceName = null;

    /** WSD node name taken from the request URL */
    String wsdName = null;
    /**
     * Port name from the request URL; when not null, setSOAPStyleAndUse finds the binder by port
     * instead of by SOAP action and protocol.
     */
    String portName = null;
    /** Web service descriptor being invoked */
    NSWSDescriptor wsd = null;

    // Provides access to message-facet data
    SOAPMessageContext messageContext = null;
    /**
     * Built from the WSD in process() for non-WSDL requests only; processJAXRPCHeaders reads its
     * header QNames and calls its request, response and fault methods, so it must exist before
     * _process runs.
     */
    HandlerChain handlerChain = null;

    /**
     * Set by _process when a document/literal request body is decoded under the operation's
     * original document name; it then chooses the response root element name and is passed to
     * attachment conversion.
     */
    boolean wsdlFirstWrappingRequired = false;

    /*Used by JAXRPCHandlers for accessing SOAPActor ID*/
    String actor = null;

    /**
     * Chosen by assignSoapAction from the HTTP headers; used for binder and operation lookup and
     * as the argument of binder/service-not-found faults.
     */
    String soapaction = null;

    // WSD model for the incoming message
    WSBinder binder = null;
    /**
     * Operation identified from the request body; its request body gives the input record, and its
     * response body and faults drive output encoding and fault detail building.
     */
    WSOperation operation = null;

    /**
     * Starts as the WSD's protocol and is replaced by the parsed request's protocol. Code compares
     * it against "SOAP 1.2 Protocol" and passes coder version 1 for that value and 0 otherwise.
     */
    String soapProtocol = null;

    /**
     * Written by findOperationNameFromMsg as a side effect: the local name of the chosen body
     * element with a trailing "Input" removed; findBinderFromMsg matches binder operations against
     * it.
     */
    String opName = null;

    /**
     * Parsed from the raw request URL; gives the interface, WSD and port names, the WSDL-request
     * flag and the WSDL import location. _process declares a local NSName with the same name, so
     * there it is reached as this.svcName.
     */
    WSDServiceName svcName;

    /**
     * True when the URL asks for the WSDL; process() then checks the read ACL and returns the WSDL
     * text instead of invoking anything.
     */
    boolean wsdlOnDemand = false;

    /**
     * Set by processJAXRPCHeaders on the inbound pass from the pipeline's "soapRequestData".
     */
    SOAPMessage requestMsg = null;
    /**
     * Starts as the response message created or found on the inbound pass. It is replaced by
     * encoder output, by custom fault building and by outbound handlers, and processResponse
     * writes it.
     */
    SOAPMessage responseMsg = null;
    /**
     * Derived from the binder's binding style and use; picks the coder, the rpc/encoded root
     * handling and whether attachments are processed.
     */
    CoderConstants.STYLE_USE styleAndUse;
    /**
     * Content handler for "application/wm-soap": it parses the request stream into the field in
     * and gives the default response content type.
     */
    ContentHandler cHandler = null;
    /**
     * Response output stream, set at the start of generateSOAPResponseMessage. Error paths cast it
     * to ByteOutputBuffer and reset it to drop output already written.
     */
    OutputStream os = null;
    /**
     * Encoding of the outgoing message, taken from the envelope's content encoding;
     * processResponse uses it to turn the message text into bytes.
     */
    String encoding = null;
    /**
     * Coder for body encoding and decoding. It is replaced per use: by _process, by fault
     * building, by throwSOAPExceptionForFaults and by generateSOAPResponseMessage.
     */
    ISoapCoder soapCoder = null;
    /**
     * Coder for SOAP headers, built from the body coder in _process and used to copy request
     * headers into the pipeline.
     */
    ISoapCoder soapCoderForHeader = null;

    /**
     * Returns true on every path that does not throw. The response is either written directly
     * (unauthorized WSDL request, raw "$msgBytesOut" bytes) or produced by
     * generateSOAPResponseMessage from out.
     */
    public boolean process(ProtocolState protocolState) throws IOException, AccessException {
        state = protocolState;
        reqUrl = state.getReqUrl();
        invokeState = state.getInvokeState();
        reqHdr = state.getReqHdr();
        respHdr = state.getRespHdr();

        messageContext = new SOAPMessageContext();
        // Transport user and URL go into the message context before any handler runs, so handlers
        // can read them.
        messageContext.setProperty("@TRANSPORT_USER", invokeState.getUser());
        messageContext.setProperty("@TRANSPORT_URL", reqUrl);

        // The response Content-Type is set at the start; later steps overwrite it only when they
        // know a more specific type.
        cHandler = ServerAPI.getContentHandler("application/wm-soap");
        respHdr.setField("Content-Type", cHandler.getContentType());

        // The resolved actor is stored so that each SOAPException built later gets it through
        // SOAP.getSOAPActor().
        actor = SOAP.resolveSOAPActorInfo();
        SOAP.setSOAPActor(actor);

        // The service name is parsed from the request header's URL, not from state.getReqUrl(),
        // which is kept separately for the handler context and for processResponse.
        String realreqUrl = reqHdr.getRequestUrl();

        svcName = new WSDServiceName(realreqUrl);
        wsdlOnDemand = svcName.isWsdlOnDemand();

        interfaceName = svcName.getInterfaceName();
        wsdName = svcName.getWSDName();
        portName = svcName.getPortName();

        boolean allowed = false;
        String username = state.getUserName();
        String realAcl = null;
        // Don't attempt to read the WSD if we are just doing on-demand
        // Make sure this check does not require WSD to be loaded off disk.
        if (wsdlOnDemand) {
            // Only WSDL requests are checked here, against the read ACL group of the service name;
            // any exception in the lookup or check counts as denial. Other requests pass here and
            // are checked against the execute ACL inside _process.
            try {
                realAcl = ACLManager.getReadAclGroup(svcName.getName());
                allowed = ACLManager.allow(realAcl, new User(username));
            } catch (Exception e) {
                allowed = false;
            }
        } else {
            allowed = true;
        }

        // A fresh pipeline, so the not-found and unauthorized branches leave a defined out;
        // _process may replace it.
        out = new Values();
        if (allowed) {
            // Lookup key is "interface:wsd" from the URL; a null result means no such descriptor
            // is loaded.
            wsd = Namespace.getWebServiceDescriptor(NSName.create(interfaceName, wsdName));
            if (wsd == null) {
                // The fault is stored as a String. generateSOAPResponseMessage parses String
                // values into a SOAP message unless this is a WSDL request, so the text must be a
                // complete SOAP envelope.
                SOAPException temp = new SOAPException("Client",
                    SOAPExceptionBundle.WSDL_SERVICE_NOT_FOUND, SOAP.getSOAPActor(),
                    null, new Object[] { interfaceName + ":" + wsdName }, null,
                    null, SoapUtil.isDebug(), null);
                out.put("soapResponseData", temp.getMessage());
                respHdr.setResponse(500, "Internal Server Error");
            } else {
                long statStartTime = 0;
                try {
                    // Statistics start here and end in the finally below, so the call is counted
                    // even when _process throws; the status comes from the protocol state at that
                    // moment.
                    statStartTime = Statistics.startInvoke(wsd.getNSName());

                    // Seeds the protocol for faults raised before a request message is parsed.
                    soapProtocol = wsd.getSOAPProtocol();

                    if (wsdlOnDemand) {
                        writeWSDLStringToSOAPMessage();
                    } else {
                        // The handler chain is attached to the context before _process because
                        // processJAXRPCHeaders needs both.
                        handlerChain = new HandlerChain(wsd);
                        messageContext.setHandlerChain(handlerChain);
                        _process();
                    }

                } finally {
                   Statistics.endInvoke(wsd.getNSName(), statStartTime, Statistics.createStatus(state));
                }
            }
        } else {
            // Unauthorized WSDL request: clears the ssnid cookie, replies 401 with client message
            // "13", marks the session's authentication as failed and adds a WWW-Authenticate
            // header where the state requires one.
            state.setResponseFieldValue("Set-Cookie", "ssnid=; path=/;");
            state.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, HTTPMessages.getClientMessage("13"));
            invokeState.setAuthFailedOnSession();
            state.checkAndAddWWWAuthHeader();
            // The HTML error body is written in the server's network encoding, and the charset in
            // the header is that encoding's IANA name.
            String charset = "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());

            state.gRespHdr.setField("Content-Type", "text/html" + charset);
            state.gResponse.write(EncUtil.getNetBytes("<h4>"+ HTTPMessages.getClientMessage("13") + "</h4>\r\n"));
            //user not authorized to access the WSDL on demand
        }

        // The final pipeline is exposed to handlers and callback services through the context
        // property "servicePipeline".
        messageContext.setProperty("servicePipeline", out);
        // Bytes left in the private invoke data "$msgBytesOut" are written as they are, and all
        // response encoding is skipped.
        byte[] raw = (byte[]) invokeState.getPrivateData("$msgBytesOut");
        if (raw != null) {
            state.getResponse().write(raw);
        } else {
            generateSOAPResponseMessage();
        }

        return true;
    }

    /*
     * Need to set up the style so we can format the fault appropriately.
     *
     */
    private void setSOAPStyleAndUse(NSWSDescriptor wsd, String soapaction, String soapProtocol) {
        // Resets to the default first. It uses the current binder if one is known; otherwise it
        // looks one up by port name or by SOAP action and protocol. A binder that cannot be found
        // leaves document/literal in place.
        styleAndUse = defaultStyleAndUse;
        WSBinder tmpBinder = binder;
        if (tmpBinder == null && wsd != null) {
            if (portName != null) {
                tmpBinder = wsd.findBinderByPort(portName);
            } else {
                tmpBinder = wsd.findBinder(soapaction, soapProtocol);
            }
        }
        if (tmpBinder != null) {
            styleAndUse = SoapUtil.deriveStyleAndUse(tmpBinder.getBindingStyle(), tmpBinder.getBindingUse());
        }
    }

    /**
     * Reads "$fault" from the field out and uses the argument only for the null check. Returns
     * true when "$fault" is present and at least one of code, reasons, node, role or detail is
     * found as an IData.
     */
    private boolean customizeSOAPFault(IData pipeline) {
        if (pipeline == null) {
            return false;
        }
        IDataCursor outCursor = out.getCursor();

        IData soapFaultData = IDataUtil.getIData(outCursor, "$fault");
        if (soapFaultData == null) {
            return false;
        }
        IDataCursor soapFaultDataCursor = soapFaultData.getCursor();
        // Each part is looked up as an IData; the values only serve the presence test below.
        Object faultCode = IDataUtil.getIData(soapFaultDataCursor, "code");
        Object faultReasons = IDataUtil.getIData(soapFaultDataCursor, "reasons");
        Object faultNode = IDataUtil.getIData(soapFaultDataCursor, "node");
        Object faultRole = IDataUtil.getIData(soapFaultDataCursor, "role");
        Object faultDetailData = IDataUtil.getIData(soapFaultDataCursor, "detail");

        if (faultDetailData == null && faultCode == null && faultReasons == null && faultNode == null && faultRole == null) {
            return false;
        }
        return true;
    } // customizeSOAPFault()

    /**
     * Merges a service-supplied "$fault" record into responseMsg. It picks the declared fault
     * matching the detail, makes sure the message is a fault, applies code, reasons, node and
     * role, and then puts the encoded detail into the fault's detail element.
     */
    private void buildcustomSOAPFaultMessage() {
        if (!customizeSOAPFault(out)) {
            return;
        }

        Object faultDetailData = null;

        IDataCursor outCursor = null;
        outCursor = out.getCursor();

        IData soapFaultData = IDataUtil.getIData(outCursor, "$fault");
        IDataCursor soapFaultDataCursor = soapFaultData.getCursor();

        AbstractSOAPServices soapServices = AbstractSOAPServices
               .getSOAPServices(MessageContextType.IS_MESSAGE_CONTEXT);
        SOAPMessage soapMessage = responseMsg;

        // Declared faults come from the operation's response message; with no operation or no
        // faults the array is empty and the matching loop is skipped.
        WSFault[] faults = null;
        if (operation != null) {
            WSRespMessage respmsg = operation.getWSResponse();
            if (respmsg != null) {
                faults = respmsg.getFaults();
            }
        }

        if (faults == null) {
            faults = new WSFault[0];
        }

        WSFault wsFault = null;

        // Picks the first declared fault whose name appears as an IData under "detail/<name>" in
        // "$fault". For example, with faults A and B and a detail holding only a record B, wsFault
        // becomes B and faultDetailData becomes that record.
        for (int f = 0; f < faults.length; f++) {
            if (soapFaultData != null) {
                faultDetailData = IDataWmPathProcessor.getNode(soapFaultData, "detail/" + faults[f].getName());
            }
            if ((faultDetailData instanceof IData)) {
                wsFault = faults[f];
                break;
            }
        }

        // With no match, the whole "detail" record becomes the detail content and is converted
        // without a fault record.
        if (faultDetailData == null) {
            faultDetailData = IDataUtil.getIData(soapFaultDataCursor, "detail");
        }

        try {
            // A message that is not already a fault is replaced by a generic Server internal-error
            // fault, and the status is set to 500. If building that fault fails, customization
            // stops and responseMsg is left as it was.
            if (!soapServices.isSOAPFault(soapMessage)) {
                SOAPException exception = new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
                    SOAP.getSOAPActor(), null, null, null, null, true, soapProtocol);
                respHdr.setResponse(500, "Internal Server Error");
                String message = exception.getMessage();
                soapMessage = (SOAPMessage) MessageFactory.newInstance(soapProtocol).createMessage(null,
                                                    new ByteArrayInputStream(message.getBytes("UTF8")));
            }
        } catch (Throwable e) {
            return;
        }

        StringBuffer faultDetail = null;
        faultDetail = new StringBuffer();
        NSRecord faultRecord = null;

        try {
            // Code, reasons, node and role from "$fault" are written into the fault block first;
            // without any detail data the message is complete here.
            soapServices.updateFaultBlock(soapMessage, soapProtocol, soapFaultData);
            if (faultDetailData == null) {
		responseMsg = soapMessage;
                return;
            }

            int soapversion = soapProtocol.equals("SOAP 1.2 Protocol") ? 1 : 0;

            soapCoder = SoapCoderFactory.create(soapversion, styleAndUse);

            // The fault wrapper name becomes the coder's root only for WSD type 1, for faults
            // marked as added by the client, or for the type-2 cases accepted by
            // isWSDLFirstProvidersClientAddedFault. Other faults keep the coder's default root.
            if (wsFault != null) {
                QName faultWrapperQName = getFaultWrapperQName(wsd, wsFault);
                String namespaceURI = faultWrapperQName.getNamespace();
                String localName = faultWrapperQName.getNCName();
                faultRecord = wsFault.getNSRecord();

                if (((wsd != null && wsd.getWSDType() == 1) ||
                         wsFault.isAddedByClient()) || isWSDLFirstProvidersClientAddedFault(wsd, faultRecord)) {
                    // The rpc/encoded coder needs both root and aURI (the WSD target namespace);
                    // other coders take only the root element name.
                    if (styleAndUse == CoderConstants.STYLE_USE.rpc_encoded) {
                        ((SoapCoder) soapCoder).setRoot(QName.create(namespaceURI, localName)); // uri & root
                        ((SoapCoder) soapCoder).setAURI(Name.create(wsd.getTargetNamespace())); // aUri
                    } else {
                        soapCoder.setRootElementName(QName.create(namespaceURI, localName));
                    }
                }
            }

            // Gives the fault coder the same flags used for request decoding and sets the protocol
            // before encoding.
            customizeSoapCoderForFaultConstrction(wsd, soapProtocol, wsFault);

            Node tempFaultDetailNode = null;
            // With a fault record, the detail is encoded into a scratch message and its first
            // element taken from that body. Without one, the IData is turned into XML in the file
            // encoding.
            if (faultRecord != null) {
                SOAPMessage tempMessage = soapCoder.encode((IData) faultDetailData, faultRecord);
                tempFaultDetailNode = getFaultDetailNode(tempMessage);
                tempFaultDetailNode.appendGeneratedMarkup(faultDetail);
            } else {
                tempFaultDetailNode = SoapUtil.convertIDataToXMLNode((IData) faultDetailData, EncUtil.getFileEncoding(), true);
            }

            SOAPFault soapFault = (SOAPFault) soapMessage.getSOAPBody().getFault();
            if (soapFault != null) {
                Node detailNode = null;
                // The detail element is looked up as "SOAP-ENV:Detail" for SOAP 1.2 and as
                // "detail" otherwise.
                if (soapProtocol.equals("SOAP 1.2 Protocol")) {
                    detailNode = SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Detail", soapFault.getProtocol());
                } else {
                    detailNode = SOAPElement.getNodeFromDocument(soapFault, "detail", soapFault.getProtocol());
                }
                if (detailNode != null) {
                    Node detailEntryNode;
                    // The first element child of the existing detail is removed and the newly
                    // built node is appended in its place; with no detail element, a new detail is
                    // added to hold the node.
                    for (detailEntryNode = detailNode.getFirstChildWm(); detailEntryNode != null; detailEntryNode = detailEntryNode
                        .getNextSiblingWm()) {
                        if (detailEntryNode instanceof ElementNode) {
                            break;
                        }
                    }
                    detailNode.removeChild(detailEntryNode);
                    detailNode.appendChild(tempFaultDetailNode);
                } else {
                    soapFault.addDetail().appendChild(tempFaultDetailNode);
                }
            }

        } catch (Exception e) {
            // Any failure in encoding or merging replaces the message with a Server
            // FAULT_RETURNED_BY_SERVICE fault carrying the error text; if that text cannot be
            // parsed, the earlier message stays.
            SOAPException soapExec = new SOAPException("Server", SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE, SOAP
                .getSOAPActor(), e.getLocalizedMessage(), null, e, null, true, soapProtocol);
            String message = soapExec.getMessage();
            try {
                soapMessage = (SOAPMessage) MessageFactory.newInstance(soapProtocol).createMessage(null,
                    new ByteArrayInputStream(message.getBytes("UTF8")));
            } catch (Throwable e1) {
            }
        }
        responseMsg = soapMessage;
    } // buildcustomSOAPFaultMessage()


    /**
     * Final write step. It applies custom faults, runs outbound handlers and the optional outbound
     * callback service, and then writes either a MIME/XOP package or the plain message. Any
     * failure resets the buffer and writes an ENCODE fault with status 500.
     */
    private void processResponse() throws IOException {
        try {
            buildcustomSOAPFaultMessage();
            // The old "soapResponseData" is dropped from out, and the response travels in a
            // separate Values, so outbound handlers see a pipeline with only the response in it.
            out.remove("soapResponseData");
            Values tempvalues = new Values();
            tempvalues.put("soapResponseData",responseMsg);

            //Invoke JAXRPC Handlers
            String doInvoke = processJAXRPCHeaders(tempvalues, false);
            // When the WSD names an outbound callback service, it is invoked with the message
            // context, and the context's message (possibly replaced) becomes the response.
            if(wsd != null && wsd.getOutboundCallbackServiceName() != null &&
                !"".equals(wsd.getOutboundCallbackServiceName())) {
                // User implemented outbound response pipelining
                OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), messageContext, true);
                tempvalues.put("soapResponseData",messageContext.getMessage());
            }

            // A handler refusal ("false") sets status 500, but the handler-produced message is
            // still written.
            if ("false".equals(doInvoke)) {
                respHdr.setResponse(500, "Internal Server Error");
            }

            responseMsg = (SOAPMessage)tempvalues.get("soapResponseData");

            boolean isAttachmentEnabled = wsd != null ? wsd.isAttachmentEnabled() : false;

            // Attachments are packaged only when the WSD enables them and the style is not
            // rpc/encoded; otherwise the message text is written directly.
            if (isAttachmentEnabled && styleAndUse != CoderConstants.STYLE_USE.rpc_encoded) {
                try {
                    String wsdQName = null;
                    if (reqUrl != null) {
                        int lastSlash = reqUrl.lastIndexOf("/");
                        if (lastSlash != -1) {
                            wsdQName = reqUrl.substring(lastSlash + 1);
                        }
                    }
                    // Converts the response to a XOP package when it carries content that needs
                    // one; isXopPackage then tells which writing path to use.
                    AttachmentsUtil.convertSoapResponseToXopPackage(responseMsg, wsd, binder, operation, wsdlFirstWrappingRequired);

                    if (responseMsg.isXopPackage()) {
                        InputStream mimeMessage = AttachmentsUtil.serializeXopPackage(responseMsg);
                        // The serialized package is wrapped in a BufferedInputStream unless it
                        // already is one or is byte-array backed. InternetHeaders then reads the
                        // MIME header block from the front of the stream.
                        if (!(mimeMessage instanceof ByteArrayInputStream) && !(mimeMessage instanceof BufferedInputStream)) {
                            mimeMessage = new BufferedInputStream(mimeMessage);
                        }
                        InternetHeaders mimeheaders = new InternetHeaders(mimeMessage);
                        Enumeration headers = mimeheaders.getAllHeaders();
                        while (headers.hasMoreElements()) {
                            Header mHdr = (Header) headers.nextElement();
                            // Header names are compared in lower case, so a "Content-Type" in any
                            // case is stored under the canonical name; other headers are copied as
                            // they come.
                            String name = mHdr.getName().toLowerCase();
                            if (name.equals("content-type")) {
                                respHdr.setField("Content-Type", mHdr.getValue());
                            } else {
                                respHdr.setField(mHdr.getName(), mHdr.getValue());
                            }
                        }
                        // After the header block has been read, only the remaining MIME body bytes
                        // are written to the response.
                        byte[] bytes = AttachmentsUtil.streamToBytes(mimeMessage);
                        os.write(bytes);
                        os.flush();
                    } else {
                        respHdr.setField("Content-Type", responseMsg.getContentType().toString());
                        // The message text is turned into bytes in the encoding taken from the
                        // envelope earlier.
                        os.write(responseMsg.toString().getBytes(encoding));
                        os.flush();
                    }
                }
                  // SAAJ Exception
                 catch (javax.xml.soap.SOAPException e) {
                        // SAAJ exceptions are rethrown so the outer catch turns them into an
                        // ENCODE fault.
                        throw e;
                }
            } else {
                respHdr.setField("Content-Type", responseMsg.getContentType().toString());
                os.write(responseMsg.toString().getBytes(encoding));
                os.flush();
            }
            if (SoapUtil.isDebug()) {
                JournalLogger.logDebugPlus(19, 88,
                "Thread Id - " + Thread.currentThread().getId()
                    + " Session Age s-" + InvokeState.getCurrentSession().getAge()
                    + " " + responseMsg.toString());
            }
        } catch (Throwable e) {
                // The fault uses the response message's protocol. Resetting the ByteOutputBuffer
                // drops any partial output so only the fault is sent.
                SOAPException se = new SOAPException("Client", SOAPExceptionBundle.ENCODE, SOAP.getSOAPActor(), null, null, e,
                    null, true, responseMsg.getProtocol());
                respHdr.setResponse(500, "Internal Server Error");
                // clear the prologue, it may not be UTF8 encoded after this point
                ((ByteOutputBuffer)os).reset();
                // write the error in the response message's own encoding
                respHdr.setField("Content-Type", responseMsg.getContentType().toString());
                Writer stream = new OutputStreamWriter(os, responseMsg.getContentEncoding());
                stream.write(se.getMessage());
                stream.flush();
                if (SoapUtil.isDebug()) {
                    JournalLogger.logDebugPlus(19, 88,
		            "Thread Id - " + Thread.currentThread().getId()
                            + " Session Age s-" + InvokeState.getCurrentSession().getAge()
                            + " " + e.getMessage());
                }
        }
    }

    /**
     * Core request handling. It checks the session and HTTP method, parses the request, identifies
     * binder, operation and service, runs inbound handlers and two ACL checks, builds the input
     * pipeline and invokes the service. It then leaves the SOAP response, or fault text, in out
     * under "soapResponseData".
     */
    private void _process() throws IOException, AccessException {
        NSName svcName = null;
        QName svcUniversalName = null;
        WSReqMessage reqmsg = null;
        WSRespMessage respmsg = null;
        // True when no ProtocolState exists; on that path no HTTP status is set, and errors go
        // through the protocol info object instead.
        boolean revinvoke; //to check whether the invoke is stray IStool invoke

        // Check for ProtocolState before assigning the invokeState.
        // This handling is required for the SOAP fault generation on an incoming SOAP request.
        if (state != null) {
            reqHdr = state.getReqHdr();
            respHdr = state.getRespHdr();
            invokeState = state.getInvokeState();
            revinvoke = false;
        } else {
            // With no protocol state, the invoke state comes from the current thread.
            invokeState = InvokeState.getCurrentState();
            revinvoke = true;
        }

        Session context = null;
        BaseService service = null;
        try {
            context = invokeState.getSession();

            try {
                boolean failed = false;

                // A missing session is answered in one of three ways: 401 with client message "2"
                // and a cleared cookie when a session id was presented, 403 with "3" while the
                // server is quiesced, or 403 with "4" otherwise. Each replaces out with the error
                // pipeline from ServiceManager.handleError.
                if (context == null) {
                    if (!revinvoke && state.getPresentedSsnID() != null) {
                        respHdr.addField("Set-Cookie", "ssnid=; path=/;");
                        respHdr.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, HTTPMessages.getClientMessage("2"));
                        invokeState.setAuthFailedOnSession();
                        state.checkAndAddWWWAuthHeader();
                        out = ServiceManager.handleError(new AccessException(AccessExceptionBundle.class,
                            AccessExceptionBundle.INVALID_SESSION_ID, ""));
                    } else if (!revinvoke && StateManager.isQuiesced()) {
                        respHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN, HTTPMessages.getClientMessage("3"));
                        out = ServiceManager.handleError(new AccessException(AccessExceptionBundle.class,
                            AccessExceptionBundle.NOT_ACCEPT_REQS, ""));
                    } else if (!revinvoke) {
                        respHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN, HTTPMessages.getClientMessage("4"));
                        out = ServiceManager.handleError(new AccessException(AccessExceptionBundle.class,
                            AccessExceptionBundle.SERVER_REACH_LIMIT, ""));
                    }
                } else if (reqHdr == null || reqHdr.getRequestType() != 2) {
                    // only POST requests are accepted
                    throw new SOAPException("Client", SOAPExceptionBundle.HTTP_GET, SOAP.getSOAPActor(), null, null, null,
                        null, true, soapProtocol);
                } else {
                    InputStream ins = state.getRequest().getInputStream();

                    if (ins == null) {
                        throw new SOAPException("Client", SOAPExceptionBundle.EMPTY_STREAM, SOAP.getSOAPActor(), null, null,
                            null, null, true, soapProtocol);
                    }
                    in = cHandler.getInputValues(ins, invokeState); // This is where the mime and the soap objects are parsed
                    // The content handler reports parse problems under "$error"; the text becomes
                    // a Client fault.
                    String err = (String) in.get("$error");
                    if (err != null) {
                        throw new SOAPException("Client", SOAPExceptionBundle.CLIENT_EXCEPTION, SOAP.getSOAPActor(), err,
                            new Object[] { err }, null, null, true, soapProtocol);
                    }
                    SOAPMessage request = (SOAPMessage) in.get("soapRequestData");
                    // The message as first parsed is kept in the context before handlers can
                    // replace it.
                    messageContext.setInitialSoapMsg(request);

                    // set the soap protocol here
                    soapProtocol = request.getProtocol();

                    // Starting with SOAP 1.2, soapaction should be looked for in "Content-Type" header.
                    // assignSoapAction() will take care of appropriate assignment
                    assignSoapAction(soapProtocol);
                    // The resolved action is stored on the request so later lookups and handlers
                    // use the same value.
                    request.setSoapAction(soapaction);

                    if (SoapUtil.isDebug()) {
                        JournalLogger.logDebugPlus(18,
                            88, "Thread Id - " + Thread.currentThread().getId()
                                + " Session Age s-" + InvokeState.getCurrentSession().getAge() + " "
                                + request.toString());
                    }

                    // SOAP 1.2 requests get "application/soap+xml" and all others "text/xml";
                    // error writers later copy this type into the response header.
                    String contentType = "text/xml";
                    if (soapProtocol.equals("SOAP 1.2 Protocol")) {
                        contentType = "application/soap+xml";
                    }
                    messageContext.setProperty(CONTENT_TYPE, contentType);

                    // Identify Binder and Operation from the request message
                    // Do this through this BinderLookupInfo object to unify 
                    // multiple methods of identifying the binder/operation
                    final SOAPMessage finalRequest = request;
                    // Binder lookup by service name, action and protocol. getFirstElementName
                    // gives the QName of the body element chosen by findOperationNameFromMsg; any
                    // failure there yields null rather than an error.
                    BinderLookupInfo lookupInfo = new BinderLookupInfo(this.svcName, soapaction, soapProtocol, 
                    		true, false, true, false) {
                    	public javax.xml.namespace.QName getFirstElementName() {
                    		javax.xml.namespace.QName retval = null;
                    		QName qName = null;
                    		try {
                    			qName = findOperationNameFromMsg(finalRequest);
                    		} catch (Exception e1) {
                    			// Swallow exceptions and proceed with a qName of null
                    		}
                		    if (qName != null) {
                		    	retval = new javax.xml.namespace.QName(qName.getNamespace(), qName.getNCName());
                		    }
                    		return retval;
                    	}
                    };
                    // First lookup, done before handlers run so the context can be given the
                    // binder; either result may be null and is retried further down.
                    binder = wsd.findBinder(lookupInfo);
                    if (binder != null) {
                    	operation = binder.identify(lookupInfo); 
                    }

                    String doinvoke = "true";
                    // The style and use of the found binder, or document/literal when none was
                    // found, pick the coder together with the SOAP version (1 for SOAP 1.2, else
                    // 0).
                    int soapversion = request.getProtocol().equals("SOAP 1.2 Protocol") ? 1 : 0;
									if (binder == null) {
										styleAndUse = defaultStyleAndUse;
									} else {
										styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), 
												binder.getBindingUse());
									}

                    soapCoder = SoapCoderFactory.create(soapversion, styleAndUse);
									if (soapCoder == null) {
										// The fault names the missing coder by indexing
										// SOAP_CODER_NAMES with the style's ordinal.
										throw new SOAPException("Client", SOAPExceptionBundle.SOAPCODER_NOT_FOUND, 
												SOAP.getSOAPActor(), null, 
												new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] }, 
												null, null, SoapUtil.isDebug(), soapProtocol);
									}
                   
                    // Configures the decoder: provider side, the request's encoding, the WSD
                    // type-2 flag and wrapped arrays unless the WSD uses raw arrays.
                    soapCoder.setLegacyCall(false);
                    soapCoder.setEncoding(request.getContentEncoding());
                    soapCoder.setProviderSideCoder(true);

                    if (wsd != null  && wsd.getWSDType() == 2) {
                        soapCoder.setWsdlFirstProvider(true);
                    }
                    String msgContextStyle = "document";
                    String msgContextUse = "literal";

                    if (wsd != null && ! wsd.isRawArray()) {
                        soapCoder.setWrappedArray(true);
                    }

                    // The header coder is derived from the configured body coder, so it must be
                    // built after the settings above.
                    soapCoderForHeader = HeaderUtil.buildSoapCoderForHeaders(soapversion, styleAndUse, soapCoder);

                    // Style and use strings go into the context for handlers that read them.
                    String[] styleAndUseStrings = SoapUtil.extractStyleAndUse(styleAndUse);
                    messageContext.setProperty("style",styleAndUseStrings[0]);
                    messageContext.setProperty("use",styleAndUseStrings[1]);
                    // Convert HandlerChainAcl string to handler service name
                    StringBuffer svcNameAclCheckFailed = new StringBuffer();

                    // Checks the ACLs of the handler chain; the name of a refused handler is
                    // written into svcNameAclCheckFailed for the fault text.
                    if(!WSACLUtil.isHandlerChainAuthorized(wsd, svcNameAclCheckFailed, null)) {
                        // Handler Chain not Authorized. Return AuthFailed
                        // Back the input pipeline onto the output pipeline.
                        out = in;
                        if (out == null) {
                        	out = new Values();
                        }
                        // The fault text is put into the input pipeline, which becomes out. An
                        // authenticated user whose name is not "Default" gets 500 "Access Denied";
                        // any other user gets 401 with a cleared cookie and an authentication
                        // challenge.
                        SOAPException temp = new SOAPException("Client", SOAPExceptionBundle.SERVICE_HANDLER_ACCESS_DENIED, SOAP
                            .getSOAPActor(), null, new Object[] { svcNameAclCheckFailed.toString() }, null, null,
                            SoapUtil.isDebug(), request.getProtocol());
                        out.put("soapResponseData", temp.getMessage());
                        invokeState.setAuthFailedOnSession();
                        User origUser = state.getInvokeState().getUser();
                        if(origUser != null && !"Default".equals(origUser.getName())) {
                        	// Authenticated; but unauthorized user.
                          respHdr.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Access Denied");
                          return;	
                        } else {
                        	// Unauthenticated; invoke auth challenge
                        	state.setResponseFieldValue("Set-Cookie","ssnid=; path=/;");
                        	state.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, HTTPMessages.getClientMessage("13"));
                        	state.checkAndAddWWWAuthHeader();	
                        }
                        return;
                    }
                    // Runs inbound handlers, which return "true", "false" or
                    // "headerNotUnderstood". The request is read back from the pipeline afterwards
                    // because handlers may replace it.
                    doinvoke = processJAXRPCHeaders(in, true);
                    request = (SOAPMessage) in.get("soapRequestData");
                    request.validate(1, null);
                    
                    // Identify Binder and Operation from the request message
                    // Do this through this BinderLookupInfo object to unify 
                    // multiple methods of identifying the binder/operation
                    final SOAPMessage finalRequestAfterHeaderHandling = request;
                    // Lookup info over the possibly changed request, used only by the fallback
                    // lookups below.
                    lookupInfo = new BinderLookupInfo(this.svcName, soapaction, 
                    		soapProtocol, true, false, true, false) {
                    	public javax.xml.namespace.QName getFirstElementName() {
                    		javax.xml.namespace.QName retval = null;
                    		QName qName = null;
                    		try {
                    			qName = findOperationNameFromMsg(finalRequestAfterHeaderHandling);
                    		} catch (Exception e1) {
                    			// Swallow exceptions and proceed with a qName of null
                    		}
                		    if (qName != null) {
                		    	retval = new javax.xml.namespace.QName(qName.getNamespace(), qName.getNCName());
                		    }
                    		return retval;
                    	}
                    };
                    
                    // Only look up the binder and operation again if the
                    // first lookup did not find them
                    if (binder == null) {
                    	binder = wsd.findBinder(lookupInfo);
                    }
                    if (binder == null) {
                        // Without a binder, the request fails with a Client fault that names the
                        // SOAP action.
                        throw new SOAPException("Client", SOAPExceptionBundle.BINDER_NOT_FOUND, SOAP.getSOAPActor(), null,
                            new Object[] { soapaction }, null, null, SoapUtil.isDebug(), soapProtocol);
                    }

                    if (operation == null) {
                    	operation = binder.identify(lookupInfo);
                    }
                    // find operation for new request message
                    if (operation != null) {
                    	// The service attached to the operation is replaced by the node currently
                    	// registered under its name. If that node is no longer a BaseService, the
                    	// result is null and SERVICE_NOT_FOUND is raised.
                    	service = (BaseService) operation.getService(); 
                    	// Ensure that we have a recent version of the service
                    	if (service != null) {
                    		NSName cachedSvcName = service.getNSName();
                    		NSNode nsNode = Namespace.current().getNode(cachedSvcName);
                    		if (nsNode instanceof BaseService) {
                    			service = (BaseService) nsNode;
                    		} else {
                    			service = null;
                    		}
                    	}
                    }

                    if (service == null) {
                        throw new SOAPException("Client", SOAPExceptionBundle.SERVICE_NOT_FOUND, SOAP.getSOAPActor(), null,
                            new Object[] { soapaction }, null, null, SoapUtil.isDebug(), soapProtocol);
                    }
                    svcName = service.getNSName();
                    svcUniversalName = service.getUniversalName();

                    invokeState.setService(service);
                    invokeState.setSOAPServiceStatelessStatus(service.isStateless());

                    // The invoke state receives the pipeline before the null replacement; the HTTP
                    // request and response headers are added as private values for the service.
                    invokeState.setInput(in);
                    if (in == null) {
                        in = new Values();
                    }
                    if (reqHdr != null) {
                        in.setPrivate("$httpreqhdr", reqHdr);
                    }
                    if (respHdr != null) {
                        in.setPrivate("$httprsphdr", respHdr);
                    }

                    // A user from a WS-Security X.509 token takes precedence over one from a
                    // username token. The user is installed on the invoke state and session, and
                    // origUser keeps the previous one so every later exit can restore it.
                    User authenticatedUser = (User) messageContext.getProperty("@MESSAGE_USER_FROM_X509_TOKEN");
                    if (authenticatedUser == null) {
                    	authenticatedUser = (User) messageContext.getProperty("@MESSAGE_USER_FROM_USER_NAME_TOKEN");
                    }
                    User origUser = null;
                    if (authenticatedUser != null) {
                    	origUser = state.getInvokeState().getUser();
                    	state.getInvokeState().setUser(authenticatedUser);
                    	state.getInvokeState().getSession().setUser(authenticatedUser);
                    }

                    // Check the WSD against the user
                    boolean allowed = ACLManager.executeAcl(interfaceName + ":" + wsdName);
                    if (!allowed) {
                        // user does not have the permission to invoke this service
                        out = in;
                        if (out == null) {
                            out = new Values();
                        }
                        SOAPException temp = new SOAPException("Client", SOAPExceptionBundle.WSD_ACCESS_DENIED, SOAP
                            .getSOAPActor(), null, new Object[] { NSName.create(interfaceName, wsdName).toString() }, null, null,
                            SoapUtil.isDebug(), soapProtocol);
                        out.put("soapResponseData", temp.getMessage());
                        invokeState.setAuthFailedOnSession();
                        User currentUser = state.getInvokeState().getUser();
                        if (origUser != null) {
                        	state.getInvokeState().setUser(origUser);
                        	state.getInvokeState().getSession().setUser(origUser);
                        }
                        if(currentUser != null && !"Default".equals(currentUser.getName())) {
                        	// Authenticated; but unauthorized user.
                        	respHdr.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Access Denied");
                        	return;	
                        } else {
                        	// Unauthenticated; invoke auth challenge
                        	state.safeCleanupSession(state.getInvokeState().getSession());
                        	state.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, HTTPMessages.getClientMessage("13"));
                        	state.checkAndAddWWWAuthHeader();	
                        }
                        return;
                    }

                    // The WSD ACL has been checked, so access checks are switched off for the rest
                    // of this invoke state.
                    state.getInvokeState().setCheckAccess(false); // the WSD ACL has already been checked

                    Values inputPipeline = in;
                    NSRecord inputSig = null;

                    /**
                     * When a document literal message comes in we have to handle
                     * it differently from other types.
                     */
                    String inPutNsOwnerName = null;
                    int inputNsOwnerType = 0;

                    String outputRecordName = null;
                    String inputrecordname = "";
                    if (operation != null) {
                        reqmsg = operation.getWSRequest();
                        if (reqmsg != null) {
                            WSBody reqbody = reqmsg.getWSBody();
                            if (reqbody != null) {
                                inputNsOwnerType = reqbody.get_nsOwnerType();
                                inPutNsOwnerName = reqbody.get_nsOwnerName();
                                inputSig = reqbody.getNSRecord();
                            }
                        }
                    }
                    // For a WSD of type 1 whose request body has owner type 3 or 0, the service
                    // gets raw messages: the request plus a fresh empty response of the same
                    // protocol that the service can fill. With use71xmlNode and owner type 0, it
                    // gets only the body under "XMLNode".
                    if ((wsd.getWSDType() == 1) &&
                        (inputNsOwnerType == 3 || inputNsOwnerType == 0)) {
                        // Incoming message was wrapped
                        inputPipeline = new Values();
                        if (use71xmlNode && inputNsOwnerType == 0) {
                            SOAPBody body = (SOAPBody) request.getSOAPBody();
                            if (body != null) {
                                inputPipeline.put("XMLNode", body);
                            }
                        } else {
                            inputPipeline.put("soapRequestData", request);
                            SOAPMessage response = (SOAPMessage) MessageFactory.newInstance(request.getProtocol()).createMessage();
                            inputPipeline.put("soapResponseData", response);
                        }

                    } else {
                        // using the service signature and decode to obtain the pipeline
                        NSSignature nssig = service.getSignature();
                        if (nssig != null) {
                            NSRecord nsInputSig =  nssig.getInput();
                            if (nsInputSig instanceof NSRecordRef) {
                                nsInputSig = ((NSRecordRef) nsInputSig).getNSRecord();
                            }

                            // The body is decoded only when the service input has no
                            // "soapRequestData" field; a service that declares that field receives
                            // the parsed pipeline unchanged.
                            if (nsInputSig == null || nsInputSig.getFieldByName("soapRequestData") == null) {
                                if (styleAndUse == CoderConstants.STYLE_USE.rpc_encoded) {
                                    inputPipeline = Values.use(soapCoder.decode(request, inputSig));
                                } else {
                                    // The record is cloned so that the rename below changes only
                                    // this copy.
                                    inputSig = (NSRecord) inputSig.deepClone();
                                    // A document/literal WSD built from a server-generated WSDL is
                                    // decoded under the body's original document name, and
                                    // wsdlFirstWrappingRequired is set so the response uses the
                                    // same kind of name.
                                    if ((styleAndUse == CoderConstants.STYLE_USE.document_literal)
                                        && WSDUtil.isWSDCreatedFromISGeneratedWSDL(wsd, operation.getWSRequest().getWSBody())) {
                                        inputSig.setName(operation.getWSRequest().getWSBody().getOriginalDocName());
                                        wsdlFirstWrappingRequired = true;
                                    }
                                    soapCoder.setWsdlFirstProviderCreatedFromISGeneratedWSDL(wsdlFirstWrappingRequired);
                                    // The coder is told whether the WSD is older than version 8.0
                                    // before decoding.
                                    soapCoder.setIs71xRuntime(!wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_0));
                                    inputPipeline = Values.use(soapCoder.decode(request, inputSig));
                                }
                            }

                        } else {
                            inputPipeline = in;
                            if (inputPipeline == null) {
                                inputPipeline = new Values();
                            }

                        }
                        // Every other public entry of the parsed input is added to the service
                        // pipeline with put; only the two message keys are left out.
                        IDataCursor inCursor = in.getCursor();
                        while (inCursor.next()) {
                            String key = inCursor.getKey();
                            if (!"soapRequestData".equals(key) && !"soapResponseData".equals(key)) {
                                inputPipeline.put(key, inCursor.getValue());
                            }
                        }
                        SOAPHeader soapheader = null;
                        try {
                            soapheader = (SOAPHeader) request.getSOAPHeader();
                        } catch (javax.xml.soap.SOAPException e) {
                            // No soapheader
                        }

                        if (soapheader != null) {
                            // When the WSD enables it, non-empty request headers are converted
                            // with the header coder and added as "soapHeaders".
                            if (wsd.isHeadersInPipelineEnabled()) {
                                // add a "headers-as-input" pipeline variable. Support for persisting soap headers in particular.
                                if (soapheader.hasChildNodes()) {
                                    IData headerAsData = HeaderUtil.getSoapHeadersAsDataForPipeline(soapheader, operation.getWSRequest().getWSHeaders(), soapCoderForHeader, wsd);
                                    inputPipeline.put("soapHeaders", headerAsData);
                                }
                            }
                        }
                    }
                    if (doinvoke.equalsIgnoreCase("true")) {
                        InvokeState tempInvokeState = InvokeState.getCurrentState();
                        // Services that check ACLs themselves run with access checks off; the
                        // previous setting is restored in the finally whatever the outcome.
                        boolean isACLCheckRequired = isACLCheckRequired(service.getNSName().toString());
                        boolean origCheckAccess = tempInvokeState.needAccessCheck();
                        if (!isACLCheckRequired) {
                            tempInvokeState.setCheckAccess(false);
                        }
                        try {
                            out = ServiceManager.invoke(service, inputPipeline, false); // we already honored ServiceHandler ACLs in code block above
                        } catch (AccessException e) {
                            // Back the input pipeline onto the output pipeline.
                            out = inputPipeline;
                            if (out == null) {
                                out = new Values();
                            }
                            SOAPException temp = new SOAPException("Client", SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE,
                                SOAP.getSOAPActor(), null, new Object[] { e.getMessage() }, null, null, SoapUtil.isDebug(),
                                soapProtocol);
                            /**
                             * Response encoding and mime headers etc for the access denied error
                             */

                            MimeHeaders mhs = new MimeHeaders();
                            // set encoding for the soap message
                            mhs.addHeader("Content-Encoding", EncodingNames.getIANAName("UTF-8"));
                            SOAPMessage accessDeniedMsg = (SOAPMessage) MessageFactory.newInstance().createMessage(mhs,
                                new ByteArrayInputStream(temp.getMessage().getBytes("UTF8")));
                            out.put("soapResponseData", accessDeniedMsg);
                            processJAXRPCHeaders(out, false);
                            throw e;
                        } catch (Throwable t) {
                            // Back the input pipeline onto the output pipeline.
                            out = inputPipeline;
                            throw t;
                        } finally {
                            // The access-check flag and the original user are restored here, so a
                            // service exception does not leave the token user installed.
                            tempInvokeState.setCheckAccess(origCheckAccess);
                            if (origUser != null) {
                            	state.getInvokeState().setUser(origUser);
                            	state.getInvokeState().getSession().setUser(origUser);
                            }
                        }
                    }

                    //setting the context back to the proper value to write response
                    if (origUser != null) {
                    	state.getInvokeState().setUser(origUser);
                    	state.getInvokeState().getSession().setUser(origUser);
                    }

                    // When handlers refused or reported a not-understood header, the input
                    // pipeline becomes the output with status 500.
                    if (!doinvoke.equalsIgnoreCase("true")) {
                        respHdr.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Server Error");
                        // Back the input pipeline onto the output pipeline.
                        out = in;
                        if (out == null) {
                            out = new Values();
                        }
                    }

                    Object o = out.get("soapResponseData");
                    SOAPMessage response = null;

                    // The service did not supply a response message, so one is built from its
                    // output: the empty response created on the inbound pass is filled with the
                    // RPC data gathered here.
                    if (o == null) {
                        o = in.get("soapRequestData");

                        if (o != null) {
                            if (o instanceof SOAPMessage) {
                                request = (SOAPMessage) o;
                                response = (SOAPMessage) messageContext.getResponseMessage();
                            }
                        }

                        String outputNsOwnerName = null;
                        int outputNsOwnerType = 0;

                        NSRecord outputSig = null;

                        WSFault[] faults = null;

                        // The output record, its name (falling back to the body name when empty),
                        // owner type and declared faults come from the operation's response
                        // message.
                        if (operation != null) {
                            respmsg = operation.getWSResponse();
                            if (respmsg != null) {
                                WSBody respbody = respmsg.getWSBody();
                                if (respbody != null) {
                                    outputSig = respbody.getNSRecord();
                                    outputRecordName = outputSig.getName();
                                    if (outputRecordName== null || outputRecordName.trim().equals("")) {
                                        outputRecordName = respbody.getName();
                                    }
                                    outputNsOwnerType = respbody.get_nsOwnerType();
                                    outputNsOwnerName = respbody.get_nsOwnerName();
                                }
                                faults = respmsg.getFaults();
                            }
                        }

                        IData outputPipeline = IDataFactory.create();
                        IDataCursor outidc = outputPipeline.getCursor();

                        // Throws when out holds a declared fault name with an IData value, so such
                        // output is sent as a fault instead of a normal response.
                        throwSOAPExceptionForFaults(wsd, faults, out, null, soapProtocol);
                        IDataCursor idc = out.getCursor();

                        if (outputNsOwnerType == 0) {
                            // For owner type 0, a DOM Document under "XMLNode" is added directly
                            // into the response body.
                            if (idc.first("XMLNode")) { // response node
                                Object respBody = idc.getValue();
                                if (respBody instanceof Document) {
                                    ((javax.xml.soap.SOAPBody)response.getBodyNode()).addDocument((Document)respBody);
                                }
                            }
                        } else if (outputSig != null) {
                            // Styles other than document/literal name the output record
                            // "<service>Response", using the service's universal name when it has
                            // one.
                            if (styleAndUse != CoderConstants.STYLE_USE.document_literal) {
                                if (svcUniversalName != null) {
                                    outputRecordName = svcUniversalName.getNCName() + "Response";
                                } else {
                                    outputRecordName = service.getNSName().getNodeName().toString() + "Response";
                                }
                            }
                            NSField[] fields = outputSig.getFields();
                            // Copies each output field found in out. If a field is missing and the
                            // record has exactly one record-typed field, the loop restarts over
                            // that record's fields. Example: fields [result{x,y}] with x and y in
                            // out become [x,y], and i = -1 restarts at x.
                            for (int i = 0; i < fields.length; i++) {
                                String keyname = fields[i].getName();
                                if (idc.first(keyname)) {
                                    Object val = idc.getValue();
                                    outidc.insertAfter(keyname, val);
                                } else if (fields.length == 1 && (fields[0] instanceof NSRecord)) {
                                    // a single record field wraps the actual output fields; descend into it
                                    fields = ((NSRecord) fields[0]).getFields();
                                    i = -1; // start it again
                                }
                            }
                        }
                        outidc.destroy();
                        idc.destroy();
                        // Default root is the service universal name plus "Response"; without one
                        // it is the WSD target namespace with the node name. Example: node
                        // getQuote, namespace urn:q gives {urn:q}getQuoteResponse.
                        QName qResponse = SoapConstants.DEFAULT_RESPONSE_ROOT; // default response root
                        if(svcUniversalName != null) {
                            qResponse = QName.create(svcUniversalName.getNamespace(),svcUniversalName.getNCName() + "Response");
                        } else {
                            qResponse = QName.create(wsd.getTargetNamespace(), svcName.getNodeName().toString() + "Response");
                        }
                        // When decoding recorded a root element, the name is chosen again in this
                        // order: the request's namespace if the server property is set, the
                        // original document name for wrapped WSDL-first cases, the output record's
                        // universal name, and finally the target namespace with the output record
                        // name.
                        if (soapCoder != null && soapCoder.getRootElementName() != null) {
                            boolean tnsFromRequest = Config.getBooleanProperty(false, "watt.server.ws.responseTNS.from.request");
                            if (tnsFromRequest) {
                                // use the TNS from the soap request message to construct the response message
                                // instead of the TNS from the WSD
                                qResponse = soapCoder.getRootElementName();
                                String xmlns = qResponse.getNamespace();
                                if (xmlns == null || xmlns.trim().equals("")) {
                                    xmlns = wsd.getTargetNamespace();
                                }
                                qResponse = QName.create(xmlns, outputRecordName);
                                if (wsdlFirstWrappingRequired) {
                                    qResponse = QName.create(xmlns, operation.getWSResponse().getWSBody().getOriginalDocName());
                                }
                            } else if (wsdlFirstWrappingRequired) {
                                qResponse = QName.create(wsd.getTargetNamespace(), operation.getWSResponse().getWSBody().getOriginalDocName());
                            } else if (outputSig != null && outputSig.getUniversalName() != null) {
                                qResponse = outputSig.getUniversalName();
                            } else {
                                qResponse = QName.create(wsd.getTargetNamespace(), outputRecordName);
                            }
                        }

                        // Provide service name with NSName to avoid exceptions by getUniversalName()
                        if (svcName == null) {
                            // A placeholder name keeps the aURI construction below from failing
                            // when no service name was set.
                            svcName = NSName.create("Unknown", "Unknown");
                        }
                        Name aURI = Name.create(TypeName.createURI(svcName.getInterfaceName().toString(), svcName.getNodeName().toString()));

                        if (outputNsOwnerType != 0) {
                            // The output pipeline, both signatures, the root name and the aURI are
                            // stored on the response message for encoding in
                            // generateSOAPResponseMessage.
                            response.saveRPCInfo(outputPipeline, svcName, inputSig, outputSig, qResponse, aURI);
                        }

                        out.put("soapResponseData", response);

                    } else {
                        // A service that supplies its own "soapResponseData" must supply a
                        // SOAPMessage; anything else becomes a Client fault.
                        if (!(o instanceof SOAPMessage)) { /* unlikely */
                            throw new SOAPException("Client", SOAPExceptionBundle.NOT_A_SOAP_MESSAGE, SOAP.getSOAPActor(),
                                    null, new Object[] { "soapResponseData" }, null, null, true, soapProtocol);
                        }
                        response = (SOAPMessage) o;
                    }
                    if (doinvoke.equalsIgnoreCase("headerNotUnderstood")) {
                        // A not-understood mandatory header reported by processJAXRPCHeaders
                        // becomes a MustUnderstand fault in the response.
                        addFault(response, "MustUnderstand",
                                SOAPExceptionBundle.MUST_UNDERSTAND, null);
                    }
                    response.validate(2, null);

                    // Throws a MustUnderstand fault when the request or response in out records
                    // not-understood header elements.
                    checkUnableToUnderstand(out);

                    if (reqHdr != null) {
                        out.setPrivate("$httpreqhdr", reqHdr);
                    }
                    if (respHdr != null) {
                        out.setPrivate("$httprsphdr", respHdr);
                    }

                    // Only when no Content-Type is set yet: the extension in "$temptype" is mapped
                    // to a MIME type, otherwise the content handler's type is used.
                    if (respHdr != null && respHdr.getFieldValue("Content-Type") == null) {
                        String temptype = out.getString("$temptype");

                        String mt = null;
                        if (temptype != null) {
                            mt = MimeTypes.getTypeFromExtension(temptype.toUpperCase());
                        }

                        if (mt != null) {
                            respHdr.setField("Content-Type", mt);
                        } else {
                            respHdr.setField("Content-Type", cHandler.getContentType());
                        }
                    }
                }
            } catch (SOAPException se) {
                throw se;
            } catch (AccessException e) {
                // Access errors are written as the content handler's error pipeline and then
                // rethrown to the caller of process().
                cHandler.putOutputValues(state.gResponse.getOutputStream(), ServiceManager.handleError(e), state.gInvokeState);
                throw e;
            } catch (Throwable e) {
                // Anything unexpected becomes a Server INTERNAL_SERVER_ERROR fault carrying the
                // original message and cause.
                String[] details = { e.getMessage() };
                throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null,
                    details, e, null, true, soapProtocol);
            }
        } catch (SOAPException e) {
            if (!revinvoke) {
                // Faults end up as text in out's "soapResponseData" with status 500;
                // generateSOAPResponseMessage later parses the text into a SOAP message.
                respHdr.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Server Error");
                if (out == null) {
                    out = in;
                    if (out == null) {
                        out = new Values();
                    }
                }
                out.put("soapResponseData", e.getMessage());
            } else {
                /*
                 * If the assignment to out = null and the invokeState's in is set to null, then if the HTTPRouter catches this
                 * exception and routes to the ErrorPage... there isn't enough data -> the $invids is dependant on the input to
                 * this request. The ErrorPage does an $enterinvokeids(). Hence this needs to be probably in
                 */

                ProtocolInfoIf pif = InvokeState.getCurrentState().getProtocolInfoIf();
                // Without an HTTP state, the 500 result is reported through the protocol info's
                // "ReturnCode" property instead.
                pif.setProtocolProperty("ReturnCode", "500:Internal Server Error");
                String response = e.getMessage();
                if(out == null) {
                	out = in;
                	if (out == null) {
                		out = new Values();
                	}
                }
                IDataCursor cr = out.getCursor();
                cr.insertAfter("soapResponseData", response);
            }
        } finally {
            // A new session on a stateless service has its cookie cleared, and a stateful service
            // called without HTTP state keeps its session.
            if (context != null && context.isNewSession() && invokeState.isSOAPServiceStateless() && state != null) {
                state.clearCookieID();

            }
             if (revinvoke && !invokeState.isSOAPServiceStateless() && !invokeState.isStatelessPort()) {
                 context.setKeepSession();
             }
        }
    }

    /**
     * Picks the action from the SOAPAction header (SOAP 1.1 binding) or the Content-Type "action"
     * parameter (SOAP 1.2 binding), preferring the one matching the message's version. Example: a
     * SOAP 1.2 message with SOAPAction "urn:a" and no Content-Type action gets "urn:a"; if the
     * Content-Type carries "urn:b", it gets "urn:b".
     */
    private void assignSoapAction(String soapVersion) {
        String soapaction_1_1 = null;
        String soapaction_1_2 = null;

        // SOAP 1.1 binding uses "SOAPAction" http header attribute
        soapaction_1_1 = reqHdr.getFieldValue("soapAction");
        soapaction_1_1 = SoapUtil.trimSoapAction(soapaction_1_1);

        // SOAP 1.2 binding uses "action" parameter of "Content-Type" http header field
        String cTypeStr = reqHdr.getFieldValue("Content-Type");

        try {
            // A Content-Type that cannot be parsed leaves the SOAP 1.2 value null rather than
            // failing the request.
            soapaction_1_2 = SoapUtil.getSoapAction(cTypeStr);
            soapaction_1_2 = SoapUtil.trimSoapAction(soapaction_1_2);

        } catch (ParseException ex) {
            // ignore, no soapaction_1_2
        }

        // Is soap action required?
        // SOAP 1.1: MUST be present even if it has no value
        // SOAP 1.2: MUST be absent if it has no value
        // Hence case of soapaction_1_1 and soapaction_1_2 being null,
        // we set it to null.
        if (soapaction_1_1 == null && soapaction_1_2 == null) {
            soapaction = null;
            return;
        }

        // If the soap version is ...
        // 1. specified as 1.1, then prefer the 1.1 binding
        // 2. specified as 1.2, then prefer the 1.2 binding
        // 3. anything else, then no soapAction

        if ("SOAP 1.1 Protocol".equals(soapVersion)) {
            if (soapaction_1_1 != null) {
                soapaction = soapaction_1_1;
            } else {
                soapaction = soapaction_1_2;
            }
        } else if ("SOAP 1.2 Protocol".equals(soapVersion)) {
            if (soapaction_1_2 != null) {
                soapaction = soapaction_1_2;
            } else {
                soapaction = soapaction_1_1;
            }
        } else {
            soapaction = null;
        }
    }

    /**
     * Finds the binder whose SOAP protocol matches and which has the operation named by the message body.
     *
     * @param msg
     * @throws javax.xml.soap.SOAPException
     */
    private void findBinderFromMsg(SOAPMessage msg) throws javax.xml.soap.SOAPException {

        // Does nothing when there is no message or a binder is already known, so an earlier lookup
        // is never replaced.
        if (msg == null)
         {
            return;
        }
        if (binder != null)
         {
            return; //already found
        }

        // Sets opName as a side effect; when no body element qualifies, no binder can be matched.
        findOperationNameFromMsg(msg);

        if (opName == null) {
            return;
        }

        if (soapProtocol == null) {
            soapProtocol = msg.getProtocol();
        }

        // The first binder in WSD order whose protocol matches and that has an operation named
        // opName is chosen.
        WSBinder[] binders = wsd.getBinders();
        WSBinder tmpBinder = null;
        for (int i = 0; binders != null && i < binders.length; i++) {
            if (binders[i].getSOAPProtocol().equals(soapProtocol)) {
                if (binders[i].getOperation(opName) != null) {
                    binder = binders[i];
                    break;
                }
            }
        }
    }

    /**
     * Returns the QName of a body element and sets opName to its local name without a trailing
     * "Input". Elements with root "1" or "true" qualify, and so does the last element. Later
     * matches overwrite earlier ones, so the last element sets the result; an empty or missing
     * body returns null.
     */
    private QName findOperationNameFromMsg(SOAPMessage msg) throws javax.xml.soap.SOAPException {
    	
        QName retval = null;
    	
        opName = null;
        if (msg != null) {
            SOAPBody body = (SOAPBody) msg.getSOAPBody();
            if (body != null) {
                Iterator bodyelements = body.examineAllBodyElements();
                while (bodyelements.hasNext()) {
                    SOAPBodyElement bodyelement = (SOAPBodyElement) bodyelements.next();
                    String root = bodyelement.getAttributeValue(ROOT_NS, ROOT_ATTR);
                    if ((root != null && ("1".equals(root) || "true".equalsIgnoreCase(root)))||
                        !bodyelements.hasNext()) {
                        opName = bodyelement.getLocalName();
                        retval = bodyelement.getQName();
                        // Example: "getQuoteInput" gives opName "getQuote"; a name that is exactly
                        // "Input" stays as it is, and the returned QName keeps the full name.
                        if (opName.endsWith("Input") && !opName.equals("Input")) {
                            int i = opName.lastIndexOf("Input");
                            opName = opName.substring(0, i);
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Returns true when the named service is not found, so access checks stay on in that case.
     */
    private boolean isACLCheckRequired(String nsName) {
        BaseService service = Namespace.getService(NSName.create(nsName));
        if (service != null) {
            return service.checkAclsInternally();
        }
        return true;
    }

    /**
     * Namespace defaults to the WSD target namespace and local name to the fault name. In the
     * cases that set a custom root elsewhere, the fault record's universal name overrides both;
     * otherwise only the local name may come from the record's first field.
     */
    private QName getFaultWrapperQName(NSWSDescriptor wsd, WSFault fault) {
        NSRecord faultRecord = fault.getNSRecord();
        String namespaceURI = wsd.getTargetNamespace();
        String localName = fault.getName();
        if (((wsd != null && wsd.getWSDType() == 1) ||
                fault.isAddedByClient()) || isWSDLFirstProvidersClientAddedFault(wsd, faultRecord)) {
            QName faultUniversalName = faultRecord.getUniversalName();
            if (faultUniversalName != null ) {
                namespaceURI = faultUniversalName.getNamespace();
                if (faultUniversalName.getLocalName() != null) {
                    localName = faultUniversalName.getLocalName().toString();
                }
            }
        } else {
            QName universalNameFromFirstField = HeaderUtil.formUniversalNameFromFirstField(faultRecord);
            if (universalNameFromFirstField != null) {
                localName = universalNameFromFirstField.getNCName();
            }
        }
        return QName.create(namespaceURI, localName);
    }

    /**
     * Scans out for the first declared fault name holding an IData and throws a Server fault whose
     * detail is that data encoded as markup. It replaces the soapCoder field along the way and
     * returns normally when no fault name is present.
     */
    private void throwSOAPExceptionForFaults(NSWSDescriptor wsd, WSFault[] faults, Values out,
                                                  Throwable originalException, String soapProtocol)
            throws SOAPException {

        IDataCursor idc = out.getCursor();

        try {
            if (faults != null) {
                for (int f = 0; f < faults.length; f++) {
                    if (idc.first(faults[f].getName()) && (idc.getValue() instanceof IData)) {
                        StringBuffer faultDetail = new StringBuffer();
                        try {

                            int soapversion = soapProtocol.equals("SOAP 1.2 Protocol") ? 1 : 0;
                            soapCoder = SoapCoderFactory.create(soapversion, styleAndUse);

                            QName faultWrapperQName = getFaultWrapperQName(wsd, faults[f]);
                            String namespaceURI = faultWrapperQName.getNamespace();
                            String localName = faultWrapperQName.getNCName();
                            NSRecord faultRecord = faults[f].getNSRecord();

                            if (((wsd != null && wsd.getWSDType() == 1) ||
                                 faults[f].isAddedByClient()) || isWSDLFirstProvidersClientAddedFault(wsd, faultRecord)) {
                                if (styleAndUse == CoderConstants.STYLE_USE.rpc_encoded) {
                                    ((SoapCoder) soapCoder).setRoot(QName.create(namespaceURI, localName)); // uri & root
                                    ((SoapCoder) soapCoder).setAURI(Name.create(wsd.getTargetNamespace())); // aUri
                                } else {
                                    soapCoder.setRootElementName(QName.create(namespaceURI, localName));
                                }
                            }
                            customizeSoapCoderForFaultConstrction(wsd, soapProtocol, faults[f]);
                            // The fault data is encoded with the fault record, and the first
                            // element of the resulting body is kept as detail markup.
                            SOAPMessage soapMessage = soapCoder.encode((IData)idc.getValue(), faultRecord);
                            Node child = getFaultDetailNode(soapMessage);
                            child.appendGeneratedMarkup(faultDetail);
                        } catch (Exception e) {
                            // An encoding failure still throws a fault; the cause is
                            // originalException when one was given, else the encoding error.
                            throw new SOAPException("Server", SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE,
                                                                  SOAP.getSOAPActor(), null, null,
                                                                  originalException == null ? e : originalException, null, true,
                                                                  soapProtocol);
                        }
                        throw new SOAPException("Server", SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE, SOAP.getSOAPActor(),
                                                                faultDetail.toString(), null, null, null, true, soapProtocol);
                    }
                }
            }
        } finally {
            // The cursor is destroyed in the finally, on both the normal and the throwing path.
            idc.destroy();
        }
    }

    /**
     * Takes the first element child of the body. For rpc/encoded without a coder root it descends
     * one level further, and then declares the SOAP-ENV, SOAP-ENC, xsd and xsi prefixes on the
     * node so its markup stays valid outside the envelope.
     */
    private Node getFaultDetailNode(SOAPMessage soapMessage) throws SOAPException, WMDocumentException {
        Node child;
        for (child = (Node)soapMessage.getBodyNode().getFirstChild(); child != null ; child = child.getNextSiblingWm()) {
            if (child instanceof ElementNode) {
                break;
            }
        }
        if (styleAndUse == CoderConstants.STYLE_USE.rpc_encoded) {
            if (((SoapCoder) soapCoder).getRoot() == null) {
                for (child = (Node) child.getFirstChild(); child != null ; child = child.getNextSiblingWm()) {
                    if (child instanceof ElementNode) {
                        break;
                    }
                }
            }
           child.assignNamespaceDecl(Name.create("SOAP-ENV"), Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
           child.assignNamespaceDecl(Name.create("SOAP-ENC"), Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
           child.assignNamespaceDecl(Name.create("xsd"), Name.create("http://www.w3.org/2001/XMLSchema"));
           child.assignNamespaceDecl(Name.create("xsi"), Name.create("http://www.w3.org/2001/XMLSchema-instance"));
        }
        return child;
    }

    /**
     * Applies to the fault coder the same provider-side, WSD type-2 and array settings used for
     * requests, plus the protocol. For WSD type 2, faults not added by the client turn off QName
     * encoding, and client-added faults register their record name.
     */
    private void customizeSoapCoderForFaultConstrction(NSWSDescriptor wsd, String soapProtocol, WSFault wsFault) {
        soapCoder.setLegacyCall(false);
        soapCoder.setProviderSideCoder(true);
        if (wsd != null && wsd.getWSDType() == 2) {
            soapCoder.setWsdlFirstProvider(true);
        }

        if (wsd != null && ! wsd.isRawArray()) {
            soapCoder.setWrappedArray(true);
        }
        soapCoder.setProtocol(soapProtocol);

        if (wsd.getWSDType() == 2 && wsFault != null) {
            if (! wsFault.isAddedByClient()) {
                // disable default QName handling for fault encoding
                soapCoder.setEncodeQName(false);
            } else {
                soapCoder.addUserAddedRecord(wsFault.getNSRecord().getNSName());
            }
        }
    }

    /**
     * Only WSD type 2 can return true. It does when the record has a universal name, no fields or
     * several fields, or a single field whose name has no ":". Example: one field "tns:Info"
     * without a universal name gives false, while one field "Info" gives true.
     */
    private boolean isWSDLFirstProvidersClientAddedFault(NSWSDescriptor wsd, NSRecord faultRecord) {
        if (wsd != null && wsd.getWSDType() == 2) {
            if (faultRecord.getUniversalName() != null) {
                return true;
            }
            NSField[] fields = faultRecord.getFields();
            if (fields == null || fields.length > 1) {
                return true;
            }

            if (fields.length == 0 || fields[0].getName().indexOf(":") < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "true", "false" or "headerNotUnderstood". Inbound, it sets requestMsg and
     * responseMsg and checks the request's headers; then it fills the message context and runs the
     * handler chain. The thread's context class loader is switched to the server loader for the
     * call and restored in the finally.
     */
    private String processJAXRPCHeaders(Values pipeline, boolean inbound) throws SOAPException {
        String doinvoke = "true";
        String servicename = null;
        SOAPMessage msg = null;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
         {
            Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());

            if (inbound) {
                requestMsg = (SOAPMessage) pipeline.get("soapRequestData");
                try {
                    responseMsg = (SOAPMessage) pipeline.get("soapResponseData");
                    // A missing response is created with the request's protocol and put back into
                    // the pipeline so the service and handlers share it; if creation fails, the
                    // request object stands in.
                    if (responseMsg == null) {
                        responseMsg = (SOAPMessage) MessageFactory.newInstance(requestMsg.getProtocol()).createMessage();
                        pipeline.put("soapResponseData", responseMsg);
                    }
                } catch (javax.xml.soap.SOAPException ex) {
                    responseMsg = requestMsg;
                }
                messageContext.setResponseMessage(responseMsg);

                msg = requestMsg;
            } else {
                responseMsg = (SOAPMessage) pipeline.get("soapResponseData");
                msg = responseMsg;
            }

            if (inbound) {
                /**
                 * Check that all headers declared for the operation have been provided on the request.
                 */
                if (wsd != null) {
                    // The required headers are the operation's declared request header records,
                    // named by HeaderUtil or else by splitting the doc type at its first colon, so
                    // "ns:Hdr" gives namespace "ns" and local name "Hdr".
                    Set<javax.xml.namespace.QName> allValidHeaders = handlerChain.getHeaderQNames();
                    Vector<javax.xml.namespace.QName> requiredHeaders = new Vector<javax.xml.namespace.QName>();
                    WSOperation op = wsd.findOperation(soapaction, msg.getProtocol());
                    if (op != null) {
                        WSHeader[] headers = op.getWSRequest().getWSHeaders();
                        if (headers != null) {
                            for (int h = 0; h < headers.length; h++) {
                                NSRecord rec = headers[h].getNSRecord();
                                if (rec != null){
                                    QName univName = HeaderUtil.getHeaderQName(headers[h], wsd);
                                    if (univName == null) {
                                        // fall back to the doc type, split at the first colon
                                        String doctype = headers[h].getDocType();
                                        int indx = doctype.indexOf ( ':' );
                                        univName = QName.create (doctype.substring(0,indx),  doctype.substring(indx+1));
                                    }
                                    javax.xml.namespace.QName qName = new javax.xml.namespace.QName(univName.getNamespace(), univName.getNCName());
                                    requiredHeaders.add(qName);
                                }
                            }
                        }
                    }

                    boolean headerNotUnderstood = false;
                    try {
                        SOAPHeader soapheader = null;

                        try {
                            soapheader = (SOAPHeader) msg.getSOAPHeader();
                        } catch (javax.xml.soap.SOAPException e) {
                            // No soapheader
                        }
                        // A request without a header gets an empty one added, so the loop below
                        // runs on an empty list.
                        if (soapheader == null) {
                            msg.getSOAPPart().getEnvelope().addHeader();
                            soapheader = (SOAPHeader) msg.getSOAPHeader();
                        }
                        Iterator hdriter = soapheader.examineAllHeaderElements();
                        while (hdriter.hasNext()) {
                            SOAPHeaderElement he = (SOAPHeaderElement) hdriter.next();
                            javax.xml.namespace.QName heq = new javax.xml.namespace.QName(he.getNamespaceURI(), he.getLocalName());
                            // A header the handler chain does not know about, and that is marked
                            // mustUnderstand, is recorded on the message and flags the call; each
                            // header received is crossed off the required list.
                            if (!allValidHeaders.contains(heq)) {
                                if (he.getMustUnderstand()) {
                                    headerNotUnderstood = true;
                                    msg.setUnableToUnderstand(he);
                                }
                            }
                            if(requiredHeaders.contains(heq)) {
                                requiredHeaders.remove(heq);
                            }
                        }
                        //After iterating through all the headers, if there are any required headers remaining,
                        //throw a SOAPException saying these headers are missing.
                        if(requiredHeaders.size() > 0) {
                            // Missing headers are joined as "ns:local; " and the final "; " is
                            // cut. Example: H1 in urn:a and H2 in urn:b give "urn:a:H1; urn:b:H2".
                            String missingHeaders = "";
                            while(requiredHeaders.size() > 0) {
                                javax.xml.namespace.QName qName = requiredHeaders.remove(0);
                                missingHeaders += qName.getNamespaceURI() + ":" + qName.getLocalPart() + "; ";
                            }
                            if (missingHeaders.endsWith("; ")) {
                                missingHeaders = missingHeaders.substring(0, missingHeaders.lastIndexOf(";"));
                            }

                            throw new SOAPException("Client", SOAPExceptionBundle.MISSING_HEADERS, SOAP.getSOAPActor(), null,
                                new Object[] {missingHeaders}, null, null, SoapUtil.isDebug(), msg.getProtocol());
                        }

                    } catch (javax.xml.soap.SOAPException se) {
                        // A SAAJ error while reading headers is treated like a not-understood
                        // header, so the handlers below do not run.
                        headerNotUnderstood = true;
                    }
                    if (headerNotUnderstood) {
                        return "headerNotUnderstood";
                    }
                }
            }

            if (wsd != null && messageContext != null) {
                messageContext.setMessage(msg);
                messageContext.setWebServiceDescriptor(wsd);
                messageContext.setInbound(inbound);
                // The context gets the message, WSD, direction and listener port; when a binder is
                // known, also the provider endpoint of its port alias, which is set to null when
                // its transport type or lookup fails.
                messageContext.setListenerPort(state.getLocalPort());
                WSEndpoint aliasEndpoint = null;
                if(binder != null) {
                    String aliasName = binder.getPortAliasOrDefault(wsd);
                    try{
                        WSEndpoint.TransportInfo.TransportType tranType = WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase());
                        aliasEndpoint = WSEndpointManagerFacade.getProviderEndpoint(aliasName, tranType);
                    }catch(Exception e){
                            aliasEndpoint = null;
                    }
                    messageContext.setBinder(binder);
                    messageContext.setEndpoint(aliasEndpoint);
                }
                    try {
                        AbstractContextServices.getContextService(MessageContextType.IS_MESSAGE_CONTEXT)
                                .populateWebServiceInvocationPropertiesInContext(messageContext, inbound, soapaction, wsd,
                                                binder, operation, null);
                    } catch (ServiceException se) {
                        String[] details = { se.getMessage() };
                        throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null,
                            details, se, null, true, soapProtocol);
                    }

                if (handlerChain != null && handlerChain.size() > 0) {

                    try {
                        if (inbound) {
                            // Needed for IS Invoke Handler
                            messageContext.setProperty("servicePipeline",pipeline);
                            // servicename stays null, so a true handler result yields "true".
                            // Outbound, the fault path runs when the chain reports a SOAP fault;
                            // when it reports a JAX-RPC exception, no handler runs and the result
                            // stays "true".
                            doinvoke = handlerChain.handleRequest(messageContext) ? (servicename != null ? servicename : "true") : "false";
                        } else {
                            if (handlerChain.isSoapFault()) {
                                doinvoke = handlerChain.handleFault(messageContext) ? (servicename != null ? servicename : "true") : "false";
                            } else {
                                if (!handlerChain.isJAXRPCException()) {
                                    doinvoke = handlerChain.handleResponse(messageContext) ? (servicename != null ? servicename : "true") : "false";
                                }
                            }
                        }
                        // Handlers may replace the message, so the context's current message is
                        // written back into the pipeline under the key for this direction.
                        if(inbound) {
                            pipeline.put("soapRequestData", messageContext.getMessage());
                        }else {
                            pipeline.put("soapResponseData", messageContext.getMessage());
                        }

                    } catch (JAXRPCException jre) {
                        // A JAX-RPC exception from a handler counts as refusal.
                        doinvoke = "false";
                    }
                }
            }

        } finally {
            Thread.currentThread().setContextClassLoader(loader);

        }
        return doinvoke;
    }

    // Replaces every '.' in the name with '_'
    private static String escapeWebServiceName(String name) {
        // Searches again from the start after each replacement, so "a.b.c" becomes "a_b_c" after
        // two rounds; a name without dots comes back unchanged.
        for (int indx = name.indexOf("."); indx > -1; indx = name.indexOf(".")) {
            name = name.substring(0, indx) + "_" + name.substring(indx + 1);
        }
        return name;
    }

    /**
     * Adds a fault with the given code and string to the message unless it already has one. For
     * recorded not-understood headers, it builds detail text from the bundle message and the
     * escaped header names, and for SOAP 1.2 it also adds NotUnderstood header entries. Every
     * error is swallowed.
     */
    private static void addFault(SOAPMessage message, String faultcode, String faultstring, String detailentrytext) {
        try {
            String protocol = message.getProtocol();
            if (message.getUnableToUnderstand()) {
                SOAPHeader header = null;
                StringBuffer errorMessage = null;
                try {
                    Vector notUnderstoodNodes = message.getUnableToUnderstandNodes();
                    while (!notUnderstoodNodes.isEmpty()) {
                        SOAPHeaderElement headerelement = (SOAPHeaderElement) notUnderstoodNodes.remove(0);
                        // Each entry taken from the vector yields one QName; SOAP 1.2 messages
                        // also get a NotUnderstood header element for it.
                        javax.xml.namespace.QName headerelementQName= headerelement.createQName(headerelement.getLocalName(), headerelement.getPrefix());
                        if ("SOAP 1.2 Protocol".equals(protocol)) {

                            if (header == null) {
                                header = (SOAPHeader)message.getHeaderNode(true);
                            }
                            header.addNotUnderstoodHeaderElement(headerelementQName);
                        }

                        // Add the headers to the detail string as well.
                        if(errorMessage == null) {
                            errorMessage = new StringBuffer(BundleUtil.getString(SOAPException_MSG_BUNDLE, SOAPExceptionBundle.MUST_UNDERSTAND));
                            errorMessage.append(" ");
                        }else{
                            errorMessage.append("; ");
                        }
                        // Names are escaped for XML and separated by "; ", for example
                        // "<must-understand text> urn:a:H1; urn:b:H2".
                        errorMessage.append(EntityTable.getXmlString(headerelementQName.getNamespaceURI()+":"+headerelementQName.getLocalPart(), false));
                    }
                    if(errorMessage != null) {
                        detailentrytext = errorMessage.toString();
                    }

                } catch (SOAPException e) {
                }
            }

            com.wm.app.b2b.server.saaj.Name fcode = null;
            String prefix = "";
            String localname = faultcode;

            // The code is split at its first colon into prefix and local name; "MustUnderstand"
            // has no prefix, so the prefix stays "".
            int indx = localname.indexOf(":");
            if (indx > -1) {
                prefix = localname.substring(0, indx);
                localname = localname.substring(indx + 1);
            }
            fcode = (com.wm.app.b2b.server.saaj.Name) com.wm.app.b2b.server.saaj.Name.create(localname, prefix,"");

            javax.xml.soap.SOAPFault fault = message.getSOAPBody().getFault();
            if ( fault == null ){
                fault = message.getSOAPBody().addFault((javax.xml.soap.Name) fcode, faultstring);
            }
            if (detailentrytext != null ) {
                Detail detail = fault.getDetail();
                if( detail == null ){
                    detail = fault.addDetail();
                }
                // The detail text is wrapped in a detail-entry document, parsed, and its first
                // element copied into the fault's detail, which is created if absent.
                String contents = SOAPException.webm_detailEntry(detailentrytext);
                com.wm.lang.xml.Document includeElement = new com.wm.lang.xml.Document(contents,null,null, false, true);
                includeElement.completeLoad();
                Node child;
                for(child = includeElement.getFirstChildWm(); child != null ; child = child.getNextSiblingWm()){
                    if ( child instanceof ElementNode ){
                        break;
                    }
                }
                com.wm.app.b2b.server.saaj.Detail.copyDetailEntry((ElementNode)child, (com.wm.app.b2b.server.saaj.Detail)detail);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Returns without throwing only when nodes is null. Otherwise each node is imported into an
     * "<unableToUnderstand/>" document in the given encoding, and its markup, or an error text, is
     * added under a repeated "unableToUnderstand" key; then a MustUnderstand fault with that IData
     * is thrown.
     */
    private void throwUnableToUnderstand(Vector nodes, String protocol, String encoding) throws SOAPException{
        if (nodes == null) {
            return;
        }
        IData id = IDataFactory.create();
        IDataCursor idc = id.getCursor();
        for (int i = 0;i < nodes.size(); i++) {
            StringBuffer detail = new StringBuffer();
            try {
                Node node = (Node) nodes.elementAt(i);
                com.wm.lang.xml.Document doc = new com.wm.lang.xml.Document("<unableToUnderstand/>",null,EncodingNames.getJavaName(encoding), false, true);
                doc.getDocumentElement().appendChild(doc.importNode(node, true));
                ((Node)doc.getDocumentElement()).appendGeneratedMarkup(detail);
            }catch (Exception e) {
                detail.append("error computing header string");
            }
            idc.insertAfter("unableToUnderstand",detail.toString());
        }
        idc.destroy();
        throw new SOAPException("MustUnderstand", SOAPExceptionBundle.MUST_UNDERSTAND, SOAP.getSOAPActor(), null, null, null, id, true, protocol);
    }

    private void checkUnableToUnderstand(Values out) throws SOAPException{

        // The request is checked first, so its not-understood headers produce the fault before the
        // response's are looked at.
        Object request = out.get("soapRequestData");
        if (request != null && request instanceof SOAPMessage) {
            Vector n = ((SOAPMessage)request).getUnableToUnderstandNodes();
            if (n != null && !n.isEmpty()) {
                throwUnableToUnderstand(n,((SOAPMessage)request).getProtocol(), ((SOAPMessage)request).getContentEncoding());
            }
        }
        Object response = out.get("soapResponseData");
        if (response != null && response instanceof SOAPMessage) {
            Vector n = ((SOAPMessage)response).getUnableToUnderstandNodes();
            if (n != null && !n.isEmpty()) {
                throwUnableToUnderstand(n,((SOAPMessage)response).getProtocol(), ((SOAPMessage)response).getContentEncoding());
            }
        }
    }

    /**
     * Turns out's "soapResponseData" into bytes on the response stream. A SOAPMessage carrying an
     * RPC pipeline is encoded first, a SOAPMessage without one is passed on as it is, a String is
     * parsed as fault text (or, for WSDL requests, written directly), and a missing value writes
     * nothing.
     */
    private void generateSOAPResponseMessage() throws IOException {

        os = state.getResponse().getOutputStream();
        Object response = out.get("soapResponseData");
        if (response != null) {
            if (response instanceof SOAPMessage) {
                SOAPMessage envelope = (SOAPMessage) response;
                IData pipe = envelope.getRPCPipeline();

                int soapversion = envelope.getProtocol().equals("SOAP 1.2 Protocol") ? 1 : 0;
                // Style and use are derived again from the binder, because this step may run
                // without _process having set them.
                if (binder == null) {
                    styleAndUse = defaultStyleAndUse;
                } else {
									styleAndUse =
											SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
								}

                soapCoder = SoapCoderFactory.create(soapversion, styleAndUse);
                if (soapCoder == null) {
                    SOAPException se = new SOAPException("Client", SOAPExceptionBundle.SOAPCODER_NOT_FOUND, SOAP.getSOAPActor(),
                        null, new Object[] { CoderConstants.SOAP_CODER_NAMES[styleAndUse.ordinal()] }, null, null,
                        SoapUtil.isDebug(), envelope.getProtocol());
                    // When no coder exists, the buffered output is reset and the fault is written
                    // in UTF-8 with status 500.
                    respHdr.setResponse(500, "Internal Server Error");
                    // clear the prologue, it may not be UTF8 encoded after this point
                    ((ByteOutputBuffer)os).reset();
                    if(messageContext.getProperty(CONTENT_TYPE) != null) {
                        respHdr.setField("Content-Type", (String)messageContext.getProperty(CONTENT_TYPE));
                    }
                    Writer stream = new OutputStreamWriter(os, "UTF8");
                    stream.write(se.getMessage());
                    stream.flush();
                    response = null;
                    return;
                }
                soapCoder.setLegacyCall(false);
                // A content encoding other than "utf-8" (for example "ISO-8859-1") turns off the
                // coder's UTF-8 flag, and the same encoding is used for the output bytes.
                encoding = envelope.getContentEncoding();
                if (!encoding.equalsIgnoreCase("utf-8")) {
                    soapCoder.setUseUTF8(false);
                }
                soapCoder.setEncoding(encoding);
                soapCoder.setProviderSideCoder(true); //this is on the server
                if (wsd != null && wsd.getWSDType() == 2) {
                    soapCoder.setWsdlFirstProvider(true);
                }
                if (wsd != null && ! wsd.isRawArray()) {
                    soapCoder.setWrappedArray(true);
                }

                NSRecord outputSig = null;
                NSRecord inputSig = null;
                // Override the signatures found by SOAPMessage with those from the WSD operation
                if (wsd != null) {
                    String outputrecordname = "";
                    String inputrecordname = "";

                    // Output and input records are looked up by the doc type names of the
                    // operation found by action and protocol; each one not found as an NSRecord
                    // falls back to the signature stored on the envelope.
                    WSOperation operation = wsd.findOperation(soapaction, envelope.getProtocol());
                    if (operation != null) {
                        WSRespMessage respmsg = operation.getWSResponse();
                        if (respmsg != null) {
                            WSBody respbody = respmsg.getWSBody();
                            if (respbody != null) {
                                outputrecordname = respbody.getDocType();
                            }
                        }

                        WSReqMessage reqmsg = operation.getWSRequest();
                        if (reqmsg != null) {
                            WSBody reqbody = reqmsg.getWSBody();
                            if (reqbody != null) {
                                inputrecordname = reqbody.getDocType();
                            }
                        }
                    }

                    NSNode outnode = Namespace.current().getNode(outputrecordname);
                    if (outnode != null && (outnode instanceof NSRecord)) {
                        outputSig = (NSRecord) outnode;
                    }

                    NSNode innode = Namespace.current().getNode(inputrecordname);
                    if (innode != null && (innode instanceof NSRecord)) {
                        inputSig = (NSRecord) innode;
                    }
                }
                if (outputSig == null) {
                    outputSig = envelope.getOutputSig();
                }
                if (inputSig == null) {
                    inputSig = envelope.getInputSig();
                }

                String[] styleAndUseStrings = SoapUtil.extractStyleAndUse(styleAndUse);
                messageContext.setProperty("style",styleAndUseStrings[0]);
                messageContext.setProperty("use",styleAndUseStrings[1]);

                // A binder protocol that differs from the envelope's protocol produces a
                // version-mismatch fault with status 500, unless the system property
                // "watt.server.SOAP.pre82WSD.ignoreVersionMismatch" is "true".
                if (pipe != null) {
                    //check for version mismatch
                    if (wsd != null && (binder != null &&  (!binder.getSOAPProtocol().equals(envelope.getProtocol()))) &&
                        !Boolean.parseBoolean(System.getProperty("watt.server.SOAP.pre82WSD.ignoreVersionMismatch", "false"))) {
                        //send version mismatch exception
                        SOAPException temp = new SOAPException("Client", SOAPExceptionBundle.WSD_SOAP_VERSION_MISMATCH, SOAP
                            .getSOAPActor(), null, new Object[] { envelope.getProtocol(), binder.getSOAPProtocol() }, null, null,
                            SoapUtil.isDebug(), envelope.getProtocol());
                        respHdr.setResponse(500, "SOAP Version mismatch");
                        //reset the output stream
                        ((ByteOutputBuffer)os).reset();
                        if(messageContext.getProperty(CONTENT_TYPE) != null) {
                            respHdr.setField("Content-Type", (String)messageContext.getProperty(CONTENT_TYPE));
                        }
                        Writer stream = new OutputStreamWriter(os, "UTF8");
                        stream.write(temp.getMessage());
                        stream.flush();
                        return;
                    }
                    // Without an output record, the envelope text is written directly in its own
                    // encoding, so processResponse, and with it outbound handlers and custom
                    // faults, does not run.
                    if (outputSig == null) {
                        encoding = envelope.getContentEncoding();
                        if(messageContext.getProperty(CONTENT_TYPE) != null) {
                            respHdr.setField("Content-Type", (String)messageContext.getProperty(CONTENT_TYPE));
                        }
                        Writer stream = new OutputStreamWriter(os, encoding);
                        String s = envelope.toString();
                        if (SoapUtil.isDebug()) {
                            JournalLogger.logDebugPlus(1, 88,
				    "Thread Id - " + Thread.currentThread().getId()
                                    + " Session Age s-" + InvokeState.getCurrentSession().getAge()
                                    + " " + s);
                        }
                        stream.write(s);
                        stream.flush();
                    } else {
                        try {

                            if (wsd.getWSDType() == 2) {
                                soapCoder.setEncodeQName(false);
                            }

                            QName root = envelope.getResponseName();
                            Name nominatedURI = envelope.getNominatedURI();

                            // rpc/encoded encoding needs the root and nominated URI from the
                            // envelope; when the service produced a "$fault", encoding is skipped
                            // and responseMsg stays as set on the inbound pass.
                            if (styleAndUse == CoderConstants.STYLE_USE.rpc_encoded) {
                                ((SoapCoder) soapCoder).setRoot(root); // uri & root
                                ((SoapCoder) soapCoder).setAURI(nominatedURI); // aUri
                                // check if the service has generated a fault.
                                if (!customizeSOAPFault(out)) {
                                    // encode the rpc/encoded message into the soap body of the envelope
                                    responseMsg = soapCoder.encode(pipe, inputSig, outputSig);
                                }
                            } else {
                                if (styleAndUse == CoderConstants.STYLE_USE.document_literal) {
                                    // Parsed as (wsd present and no external WSDL) or wrapping
                                    // required; only then does document/literal encoding use the
                                    // envelope's response name as root.
                                    if (wsd != null && wsd.getExternalWSDL() == null || wsdlFirstWrappingRequired) {
                                        soapCoder.setRootElementName(root); // uri & root
                                    }
                                    soapCoder.setWsdlFirstProviderCreatedFromISGeneratedWSDL(wsdlFirstWrappingRequired);
                                } else {
                                    soapCoder.setRootElementName(root);
                                }
                                responseMsg = soapCoder.encode(pipe, outputSig);
                            }

                        } catch (Throwable e) {
                            // An encoding failure resets the buffer and writes an ENCODE fault in
                            // the envelope's own encoding with status 500.
                            SOAPException se = new SOAPException("Client", SOAPExceptionBundle.ENCODE, SOAP.getSOAPActor(), null,
                                null, e, null, true, envelope.getProtocol());
                            respHdr.setResponse(500, "Internal Server Error");
                            // clear the prologue, it may not be UTF8 encoded after this point
                            ((ByteOutputBuffer)os).reset();
                            // use original encoding
                            if(messageContext.getProperty(CONTENT_TYPE) != null) {
                                respHdr.setField("Content-Type", (String)messageContext.getProperty(CONTENT_TYPE));
                            }
                            Writer stream = new OutputStreamWriter(os, envelope.getContentEncoding());
                            stream.write(se.getMessage());
                            stream.flush();
                            return;
                        }
                        processResponse();
                    }
                } else {
                    encoding = envelope.getContentEncoding();
                    // A message without an RPC pipeline is sent as is; style and encoding are
                    // still set because processResponse relies on them.
                    responseMsg = envelope;
                    if (binder == null) {
                        styleAndUse = defaultStyleAndUse;
                    } else {
                        styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
                    }

                    processResponse();
                }
            } //response in String is considered as html response for the getwsdl
            else if (response instanceof String) {
                if (!wsdlOnDemand) {
                    MimeHeaders mhs = new MimeHeaders();
                    // set encoding for the soap message
                    mhs.addHeader("Content-Encoding", EncodingNames.getIANAName("UTF-8"));
                    try {
                        if (wsd != null) {
                            // Fault text is parsed as UTF-8 into a message of the WSD's protocol,
                            // or of the factory's default protocol when no WSD was found.
                            SOAPMessage msg = (SOAPMessage) MessageFactory.newInstance(wsd.getSOAPProtocol()).createMessage(mhs,
                                new ByteArrayInputStream(((String) response).getBytes("UTF8")));
                            responseMsg = msg;
                        } else {
                            SOAPMessage msg = (SOAPMessage) MessageFactory.newInstance().createMessage(mhs,
                                new ByteArrayInputStream(((String) response).getBytes("UTF8")));
                            responseMsg = msg;
                        }
                    } catch (Throwable e) {
                        // When the text does not parse as SOAP, it is written raw in UTF-8 with
                        // status 500.
                        respHdr.setResponse(500, "Internal Server Error");
                        // clear the prologue, it may not be UTF8 encoded after this point
                        ((ByteOutputBuffer)os).reset();
                        if(messageContext.getProperty(CONTENT_TYPE) != null) {
                            respHdr.setField("Content-Type", (String)messageContext.getProperty(CONTENT_TYPE));
                        }
                        Writer stream = new OutputStreamWriter(os, "UTF8");
                        if (SoapUtil.isDebug()) {
                            JournalLogger.logDebugPlus(1, 88,
		    			"Thread Id - " + Thread.currentThread().getId()
                                            + " Session Age s-" + InvokeState.getCurrentSession().getAge()
                                            + " " + (String) response);
                        }
                        stream.write((String) response);
                        stream.flush();
                        return;
                    }
                    if (binder == null) {
                        styleAndUse = defaultStyleAndUse;
                    } else {
                        styleAndUse = SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
                    }
                    encoding = responseMsg.getContentEncoding();
                    processResponse();
                } else {
                    // WSDL text is written in UTF-8 without going through processResponse.
                    Writer stream = new OutputStreamWriter(os, "UTF8");
                    if(messageContext.getProperty(CONTENT_TYPE) != null) {
                        respHdr.setField("Content-Type", (String)messageContext.getProperty(CONTENT_TYPE));
                    }
                    if (SoapUtil.isDebug()) {
                        JournalLogger.logDebugPlus(1, 88,
			     "Thread Id - " + Thread.currentThread().getId()
                                     + " Session Age s-" + InvokeState.getCurrentSession().getAge()
                                     + " " + (String) response);
                    }
                    stream.write((String) response);
                    stream.flush();
                    response = null;
                }
            }
        }
    }

    /**
     * Puts the WSDL, written with the import location from the URL, into out as a String. A
     * failure is logged and becomes fault text with status 500; the finally clean-up runs in both
     * cases.
     */
    private void writeWSDLStringToSOAPMessage() {

        try {
            String wsdlString = wsd.writeWSDL(svcName.getWSDLImportLocation());
            out.put("soapResponseData", wsdlString);
        } catch (NSException nse) {
            SOAPException temp = new SOAPException("Server", SOAPExceptionBundle.EXCEPTION_OCCURRED, SOAP.getSOAPActor(), null,
                new Object[] { interfaceName + ":" + wsdName }, nse, null, SoapUtil.isDebug(), wsd.getSOAPProtocol());
            Server.logError(temp);
            out.put("soapResponseData",temp.getMessage());
            respHdr.setResponse(500, "Internal Server Error");
            return;
        } finally {
            //clean up url to data stuff
            Session context = invokeState.getSession();
            // A new session created for a plain (non-SSL) WSDL request is deleted, and its cookie
            // cleared.
            if (context != null && context.isNewSession() && !context.usingSSL()) {
                StateManager.deleteContext(context.getSessionID());
                if (state != null) {
                    state.clearCookieID();

                }
            }
            boolean revinvoke = false;
              if(state != null){
                    reqHdr = state.getReqHdr();
                    respHdr = state.getRespHdr();
                    invokeState = state.getInvokeState();
                    revinvoke = false;
                }else {
                    invokeState = InvokeState.getCurrentState();
                    revinvoke = true;
                }
              // A stateful service called without HTTP state keeps its session; the stateless flag
              // is then reset to false.
              if (revinvoke && !invokeState.isSOAPServiceStateless() && !invokeState.isStatelessPort()) {
                context.setKeepSession();
            }
            invokeState.setSOAPServiceStatelessStatus(false);
        }
    }
}
