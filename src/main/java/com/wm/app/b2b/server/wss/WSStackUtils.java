/*
 * Converts SOAP messages and XML between the server's own SAAJ message and element types and
 * Axiom/Axis2 objects by serializing to bytes or text and reparsing. It also builds SOAP fault
 * envelopes from AxisFaults and maps faults to HTTP statuses. buildSOAPFault leads into
 * addFaultToMessage, which fills the code, reason, node, role and detail; reason and role text
 * pass through processFaultReason and processFaultActorRole, which mask host details when the
 * hide-host configuration flag is on. PropertyAccessor gives one get/set interface over four
 * context types. getNSWSDescriptor, getWSBinder and getWSOperation use it to resolve an object
 * from a name property and store the result under a companion property for later calls. The
 * remaining helpers choose the server or client Axis2 configuration context and push MTOM
 * streaming settings into both.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.client.api.IWSOptions;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.auth.AuthorizationHandler;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.EndpointReference;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultNode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultRole;
import org.apache.axiom.soap.SOAPProcessingException;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisService;

public class WSStackUtils {
	/**
	 * Charset that createXmlBuilder falls back to when its caller passes a null encoding.
	 */
	public static final String UTF8 = "UTF-8";

    /**
     * Encodes the message text with the message's own content encoding and parses those bytes with
     * a CDATA-preserving StAX reader; the SOAP model builder then yields the envelope root. Null
     * input gives null. Any failure, including a message that is not the server's saaj type, is
     * wrapped in AxiomCoderException.
     */
    static public SOAPEnvelope createAxisSoapEnvelope(SOAPMessage wmSoapMessage) throws AxiomCoderException {
    	if (wmSoapMessage == null)
    		return null;
    	
		try {
	    	String encoding = ((com.wm.app.b2b.server.saaj.SOAPMessage) wmSoapMessage).getContentEncoding();
			
			final String outXML = wmSoapMessage.toString();
			
			// The same encoding is used for getBytes and for the reader, so the parser decodes the
			// bytes exactly as they were written.
			ByteArrayInputStream is = new ByteArrayInputStream(outXML.getBytes(encoding));
			XMLStreamReader xmlreader = StAXUtils.createXMLStreamReader(StAXParserConfiguration.PRESERVE_CDATA_SECTIONS, is, encoding);
			StAXBuilder builder = new StAXSOAPModelBuilder(xmlreader);
			
			// The returned envelope stays attached to this builder, and getEncoding later reads
			// its character encoding from it.
			return (SOAPEnvelope) builder.getDocumentElement();
		} 
		catch (Exception e) {
			throw new AxiomCoderException(e);
		}        		
    }

    static public SOAPEnvelope createEmptySOAPEnvelope(String protocolVersion) {
    	return getAxiomSOAPFactory(protocolVersion).getDefaultEnvelope();
    }

    /**
     * Only the exact string "SOAP 1.2 Protocol" selects SOAP 1.2. Null or any other value falls
     * back to SOAP 1.1. The string matches what getSOAPProtocol returns.
     */
    static public SOAPFactory getAxiomSOAPFactory(String protocolVersion) {
    	boolean isSOAPVersion_1_2 = false;
    	if ("SOAP 1.2 Protocol".equals(protocolVersion)) {
    		isSOAPVersion_1_2 = true;
    	}
    	return getAxiomSOAPFactory(isSOAPVersion_1_2);
    }
    
    static public SOAPFactory getAxiomSOAPFactory(boolean isSOAPVersion_1_2) {
    	SOAPFactory soapFactory = null;
    	
    	if (isSOAPVersion_1_2)
    		soapFactory = OMAbstractFactory.getSOAP12Factory();
    	else
    		soapFactory = OMAbstractFactory.getSOAP11Factory();
    	
    	return soapFactory;
    }
    
    /**
     * Serializes the envelope to bytes, then lets the server's MessageFactory parse them into its
     * own SOAPMessage with null MIME headers. A null envelope gives null. The charset property is
     * copied only when the envelope's builder reports an encoding, so an envelope built in memory
     * leaves it unset.
     */
    static public com.wm.app.b2b.server.saaj.SOAPMessage createISSoapMessage(SOAPEnvelope envelope) throws AxiomCoderException {
		ByteArrayOutputStream bao = serializeSOAPEnvelope(envelope, true);
		if (bao == null)
			return null;
			
			byte[] inPayload = bao.toByteArray();		
			ByteArrayInputStream is = new ByteArrayInputStream(inPayload);		
			com.wm.app.b2b.server.saaj.SOAPMessage wmSoapMessage = null;
			try {		
				wmSoapMessage = (com.wm.app.b2b.server.saaj.SOAPMessage) MessageFactory.newInstance().createMessage(null, is);
				
				String encoding = getEncoding(envelope);
            	if (encoding != null)
            		wmSoapMessage.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, encoding);
            	
	            return wmSoapMessage;
            } 
            catch (Exception e) {
	            throw new AxiomCoderException(e);
            } 
    }
 
    /**
     * When withAttachments is true, the plain serialize call is used; when it is false, a fresh
     * default OMOutputFormat is passed. A null envelope gives null, and stream errors are wrapped
     * in AxiomCoderException.
     */
    static private ByteArrayOutputStream serializeSOAPEnvelope (SOAPEnvelope envelope, boolean withAttachments) throws AxiomCoderException {
    	if (envelope == null)
    		return null;
    	
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		try {
	        if (withAttachments)
        		envelope.serialize(bao);
	        else
	        	envelope.serialize(bao, new org.apache.axiom.om.OMOutputFormat());
	        
	        return bao;
        } 
        catch (XMLStreamException e) {
        	throw new AxiomCoderException(e);
        } 
    }

    static public String serializeSOAPEnvelopeWithoutAttachments (SOAPEnvelope envelope) throws AxiomCoderException {
    	ByteArrayOutputStream bao = serializeSOAPEnvelope(envelope, false);
    	
    	if (bao == null)
    		return null;
    	
        try {
			// The bytes are decoded with the charset the envelope's builder reported, via
			// getEncoding.
			String result = Strings.getString(bao.toByteArray(), getEncoding(envelope));
			return result;
		} catch (Exception e) {
			throw new AxiomCoderException(e);
		}        		
    }
    
    /**
     * Returns null, not an empty array, for null or empty input; otherwise it returns one string
     * per node, in iteration order. An element that is not an OMNode throws ClassCastException,
     * and one serialization failure aborts the whole array.
     */
    static public String[] serializeOMNodes(final Collection<?> omNodes) throws ServiceException {
    	if (omNodes == null || omNodes.isEmpty())
    		return null;
    	String[] omNodesData = new String[omNodes.size()];
    	int i = 0;
    	for (Object omNode : omNodes) {
    		omNodesData[i++] = serializeOMNode((OMNode) omNode);
    	}
    	return omNodesData;
    }

    static public String serializeOMNode (final OMNode omNode) throws ServiceException {
		XMLStreamWriter xmlStreamWriter = null;
		
		try {
            final StringWriter stringWriter =  new StringWriter();
            xmlStreamWriter =  StAXUtils.createXMLStreamWriter(stringWriter);
            omNode.serialize(xmlStreamWriter);
            // The writer may buffer output, so it is flushed before the StringWriter's text is
            // read.
            xmlStreamWriter.flush();
            
            return stringWriter.toString();
        } 
		catch (XMLStreamException e) {
	        throw new ServiceException(e);
        }
		finally {
			// An error while closing is only logged, so it never replaces the returned string or
			// the ServiceException already being thrown.
			if(xmlStreamWriter != null) {
				try {
	                xmlStreamWriter.close();
                } 
				catch (XMLStreamException e) {
					Server.logError(e);
                }
			}
		}
    }
	
    /**
     * Used by addFaultToMessage to put the fault's header blocks into the fault envelope's header.
     */
    public static void addChildNodesToOMElement(OMElement parentElement, Iterator<OMNode> childNodes) {
		// collect the nodes first so the source iterator is not disturbed while adding
		List<OMNode> children = new ArrayList<OMNode>();
		
		while(childNodes.hasNext()){
			children.add(childNodes.next());
		}

		for(OMNode node : children) {
			parentElement.addChild(node);
		}
	}

    /**
     * Compares the envelope namespace URI with the SOAP 1.1 one, and any other URI is reported as
     * 1.2. The two strings returned are the ones getAxiomSOAPFactory(String) recognises.
     */
    public static String getSOAPProtocol (SOAPEnvelope envelope) {
    	return envelope.getVersion().getEnvelopeURI().equals("http://schemas.xmlsoap.org/soap/envelope/") ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol";
    }
    
    public static boolean isSOAPVersion_1_2 (SOAPEnvelope envelope) {
    	return !envelope.getVersion().getEnvelopeURI().equals("http://schemas.xmlsoap.org/soap/envelope/");
    }
    
    /**
     * Writes the server node's markup as text and reparses it through createOMElement(String), so
     * the result is a new Axiom tree with no link back to node. A null node gives null.
     */
    static public OMElement createOMElement (ElementNode node) throws AxiomCoderException {
		if (node == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		
		try {
	        node.appendGeneratedMarkup(sb);
        } 
		catch (Exception e) {
			throw new AxiomCoderException(e);
        }
        
		return createOMElement(sb.toString());
    }

    /**
     * Passing a null encoding to createXmlBuilder makes it encode the string as UTF-8 before
     * parsing. The RuntimeException that builder throws is rewrapped here as AxiomCoderException.
     */
    static public OMElement createOMElement (String xml) throws AxiomCoderException {
    	if (xml == null)
    		return null;
    	
		try {
			StAXBuilder builder = createXmlBuilder(xml, null);
			return builder.getDocumentElement();
		} 
		catch (Exception e) {
			throw new AxiomCoderException(e);
        }
    }
    
    /**
     * Serializes the Axiom element to bytes and loads them into a server Document. The document is
     * loaded fully before its first element is returned as an ElementNode. Any failure is wrapped
     * in AxiomCoderException.
     */
    static public ElementNode createISElementNode (OMElement element, String encoding) throws AxiomCoderException {
		try {
	        ByteArrayOutputStream bao = new ByteArrayOutputStream();
	        element.serialize(bao);
			
			byte[] inPayload = bao.toByteArray();		
			ByteArrayInputStream is = new ByteArrayInputStream(inPayload);
			// With no encoding given, EncUtil.getFileEncoding is used; it is then mapped to its
			// IANA name for the Document.
			if (encoding == null) {
				encoding = EncUtil.getFileEncoding();
			}
			@SuppressWarnings("deprecation")
			Document node = new Document(is, null, EncodingNames.getIANAName(encoding), false, true);
			node.completeLoad();
			
			return (ElementNode) node.getFirstElement();
		} 
		catch (Exception e) {
			throw new AxiomCoderException(e);
		}		
    }

    /**
     * Returns null for elements created in memory, which have no builder; callers such as
     * createISSoapMessage then skip setting a charset.
     */
    static public String getEncoding (OMElement element) {
    	OMXMLParserWrapper builder = element.getBuilder();
    	if (builder != null) {
    		return builder.getCharacterEncoding();
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * When AuthorizationHandler reports that access was denied, the response gets 401 through
     * setStatus, with the failure reason as the message only if that reason is an AxisFault. In
     * every other case sendError is used with a status taken from the fault code, and any fault
     * reason has its line breaks stripped and its hosts masked.
     */
    public static void setResponseStatus(AxisHttpResponseAdapter responseAdapter, Throwable exception, 
    									 MessageContext inMsgContext) {
    	if (AuthorizationHandler.wasAccessDenied(inMsgContext)) {
    		Exception failureReason = inMsgContext.getFailureReason();
    		if (failureReason instanceof AxisFault) {
    			// strip line breaks from the status message
				responseAdapter.setStatus(HttpServletResponse.SC_UNAUTHORIZED, ((AxisFault) failureReason).getReason().replaceAll("\r|\n|\r\n", ""));
    		}
    		else {
        		responseAdapter.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    		}
    	}
    	else {
        	// Any exception that is not an AxisFault, including null, gives 500.
        	int status = (exception instanceof AxisFault) ? getStatusFromAxisFault((AxisFault) exception)
        			: HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        	
        	if	(exception instanceof AxisFault && ((AxisFault) exception).getReason() != null) {
        		// strip line breaks from the error message
        		String reason = ((AxisFault) exception).getReason();
        		// The pattern matches a single CR or a single LF, so both characters of a CRLF
        		// pair are removed; for example, "a\r\nb" becomes "ab".
        		reason = reason.replaceAll("\r|\n|\r\n", "");
        		reason = processFaultReason(reason);
        		responseAdapter.sendError(status, reason);
        	}
        	else {
        		responseAdapter.sendError(status);
        	}
    	}
    }

    /**
     * A sender fault-code QName of either SOAP 1.1 or SOAP 1.2 maps to 400; any other code,
     * including null, stays at 500.
     */
    private static int getStatusFromAxisFault (AxisFault fault) {
    	int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    	QName faultCode = fault.getFaultCode();
    	if (SOAP12Constants.QNAME_SENDER_FAULTCODE.equals(faultCode)
        	|| SOAP11Constants.QNAME_SENDER_FAULTCODE.equals(faultCode)) {
    		status = HttpServletResponse.SC_BAD_REQUEST;
    	} 
    	return status;
    }

    /**
     * Trims the resolved actor URL so it keeps only its first path segment. Example: a URL with
     * path "/ws/svc/Op" gives slashIndex 3, so "/svc/Op" is located in the string and cut off,
     * leaving scheme, host, port and "/ws". A single-segment path is kept whole. A non-empty
     * result is stored with SOAP.setSOAPActor, and the stored actor is then returned.
     */
    public static String getSOAPRole() {

    	String resolvedSOAPActorInfo = SOAP.resolveSOAPActorInfo();

        try {
            URL url = new URL(resolvedSOAPActorInfo);
            String path = url.getPath();
            if (path != null && path.trim().length() > 0) {
                int slashIndex = path.indexOf('/', 1);
                if (slashIndex > 0) {
                    path = path.substring(slashIndex);
                    int pathIndex = resolvedSOAPActorInfo.indexOf(path);
                    if (pathIndex >= 0) {
                        resolvedSOAPActorInfo = resolvedSOAPActorInfo.substring(0, pathIndex);
                    }
                }
            }
            if (resolvedSOAPActorInfo != null && resolvedSOAPActorInfo.length() > 0) {
            	SOAP.setSOAPActor(resolvedSOAPActorInfo);
            }
        } 
        catch (MalformedURLException e) {
        }
        return SOAP.getSOAPActor();
    }
    
    /**
     * A throwable that is not an AxisFault is wrapped in one that carries the receiver fault code
     * of the incoming envelope's SOAP version; this path needs a non-null context holding an
     * envelope.
     */
    static public SOAPEnvelope buildSOAPFault(Throwable exception, MessageContext context) {
    	AxisFault afe = null;
    	if (exception instanceof AxisFault) {
        	afe = (AxisFault) exception;
    	}
    	else {
        	afe = new AxisFault(context.getEnvelope().getVersion().getReceiverFaultCode(), 
    			exception.getMessage(), exception);
    	}

        boolean isSOAP12 = !context.isSOAP11();
        Throwable cause = afe.getCause();
        // When the cause is a SOAPProcessingException whose fault code ends in "VersionMismatch",
        // the version is flipped, so the fault is written in the other SOAP version from the
        // request.
        if (cause != null && cause instanceof SOAPProcessingException){
    		String faultCode = ((SOAPProcessingException)cause).getFaultCode();
    		if ((faultCode != null) && faultCode.endsWith("VersionMismatch")) {
    			isSOAP12 = !isSOAP12;
    		}
    	}	
    	
        return buildSOAPFault(afe, isSOAP12, context);
    } 

    static public SOAPEnvelope buildSOAPFault(AxisFault axisFault, boolean isSOAPVersion_1_2, MessageContext context) {

    	// Starts from a fresh default envelope of the chosen version, so nothing from the request
    	// body is carried over.
    	return addFaultToMessage(getAxiomSOAPFactory(isSOAPVersion_1_2).getDefaultEnvelope(), axisFault, context);
    } 

    /**
     * Takes the SOAP version from the envelope itself. It removes the body block and adds an empty
     * fault through the Axis2 SOAP services before filling the fault, and those service failures
     * are logged rather than thrown. A null envelope gives null.
     */
    static public SOAPEnvelope addFaultToMessage(SOAPEnvelope faultEnvelope, AxisFault axisFault, MessageContext context) {
    	if (faultEnvelope == null)
    		return null;

    	boolean isSOAPVersion_1_2 = isSOAPVersion_1_2(faultEnvelope);
    	SOAPFactory soapFactory = getAxiomSOAPFactory(isSOAPVersion_1_2);

    	try {
    		AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
    		soapServices.removeBodyBlock(faultEnvelope);
    		soapServices.addSOAPFault(faultEnvelope, soapFactory);
		} catch (ServiceException e) {
			Server.logError(e);
		}
    	
    	return addFaultToMessage(faultEnvelope, axisFault, isSOAPVersion_1_2, soapFactory, context);
    }
    
    /**
     * Fills the fault in a fixed order: header blocks, code, reason, node, role, detail. For each
     * part, a ready-made element on the AxisFault is used as it is; otherwise the part is built
     * from strings with defaults. A ServiceException from one part is logged and the later parts
     * are still added.
     */
    static private SOAPEnvelope addFaultToMessage(SOAPEnvelope faultEnvelope, AxisFault axisFault, 
    											  boolean isSOAPVersion_1_2, SOAPFactory soapFactory,
    											  MessageContext context) {
		AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
		
		// When the fault has no cause, the fault itself stands in as the exception used to build
		// the detail.
		Throwable exceptionCause = axisFault.getCause();
		if (exceptionCause == null)
			exceptionCause = axisFault;

		addChildNodesToOMElement(faultEnvelope.getHeader(), axisFault.headerIterator());
		
		SOAPFault soapFault = faultEnvelope.getBody().getFault();
	
		// A "Code" context property is taken as a ready SOAPFaultCode only for SOAP 1.2. For SOAP
		// 1.1, or when the property is absent, the code is the fault's QName or else the envelope
		// version's receiver code.
		Object faultCode = (context != null) ? context.getProperty("Code") : null;
    	if (faultCode != null && isSOAPVersion_1_2) {
			soapFault.setCode((SOAPFaultCode) faultCode);
		}
    	else {
    		try { 
       			QName qName = axisFault.getFaultCode();
       			if (qName != null) {
       				soapServices.addFaultCode(faultEnvelope, soapFactory, qName);
   				}
   				else {
       				soapServices.addFaultCode(faultEnvelope, soapFactory, faultEnvelope.getVersion().getReceiverFaultCode());
   				}
	    	} catch (ServiceException e) {
	    		Server.logError(e);
	    	}
    		// Subcodes exist only in SOAP 1.2. clearFaultSubCodes runs before the fault's list is
    		// added, and nothing is touched when the list is null or empty.
    		if (isSOAPVersion_1_2){
    			List<QName> faultSubCodes = axisFault.getFaultSubCodes();
   				if(faultSubCodes != null && faultSubCodes.size() > 0){
			   		try {
						soapServices.clearFaultSubCodes(faultEnvelope);
						soapServices.addFaultSubCodes(faultEnvelope, soapFactory, faultSubCodes.toArray(new QName[faultSubCodes.size()]));    
					} catch (ServiceException e) {
						Server.logError(e);
					}
			  	}
    		}
    	}

		// The reason text is tagged with the language from the current invoke state's context.
		final InvokeState currentInvokeState = InvokeState.getCurrentState();
    	
    	final SOAPFaultReason faultReasonElement = axisFault.getFaultReasonElement();
    	// The hide flag applies only when the reason is built from text; a reason element taken
    	// from the fault skips both masking and hiding. Order: null becomes "unknown", then hosts
    	// are masked, then the whole text is emptied when the flag is true.
    	boolean hideFaultReason = Config.getBooleanProperty(false, WSConstants.HIDE_FAULT_REASON);
    	if (faultReasonElement != null) {
    		soapFault.setReason(faultReasonElement);
    	}
    	else {
        	String faultReason = axisFault.getReason();
        	if (faultReason == null) {
        		faultReason = "unknown";
        	}
        	faultReason = processFaultReason(faultReason);
        	if (hideFaultReason) {
        		faultReason = "";
        	}
        	
        	try {
    			soapServices.addFaultReason(faultEnvelope, soapFactory, faultReason, currentInvokeState.getIContext().getRfc3066());
    		} catch (ServiceException e) {
    			Server.logError(e);
    		}
    	}
    	
    	// Without a ready node element, only SOAP 1.2 gets a node: the fault's node string or the
    	// resolved actor info, with its host masked. SOAP 1.1 faults get no node from this branch.
    	final SOAPFaultNode faultNodeElement = axisFault.getFaultNodeElement();
    	if (faultNodeElement != null) {
    		soapFault.setNode(faultNodeElement);
    	}
    	else {
    		String resolvedSOAPActorInfo = SOAP.resolveSOAPActorInfo();	    
			if (isSOAPVersion_1_2) {
				String faultNode = axisFault.getFaultNode();
				if (faultNode == null) {
					faultNode = resolvedSOAPActorInfo;
				}
				faultNode = processFaultActorRole(faultNode);
				try {
					soapServices.addFaultNode(faultEnvelope, soapFactory, faultNode);
				} catch (ServiceException e) {
					Server.logError(e);
				}
			}
    	}
				
    	// Role is added for both versions. A missing role string falls back to getSOAPRole, which
    	// can also update the stored SOAP actor.
    	final SOAPFaultRole faultRoleElement = axisFault.getFaultRoleElement();
    	if (faultRoleElement != null) {
    		soapFault.setRole(axisFault.getFaultRoleElement());
    	}
    	else {
    		String faultRole = axisFault.getFaultRole();
    		if (faultRole == null) {
    			faultRole = getSOAPRole();
    		}
    		try {
    			faultRole = processFaultActorRole(faultRole);
				soapServices.addFaultRole(faultEnvelope, soapFactory, faultRole);
			} catch (ServiceException e) {
				Server.logError(e);
			}
    	}
    	
    	// Without a ready detail element, a detail is created if missing. The fault's detail
    	// OMElement is added when present; otherwise the SOAP services build detail entries from
    	// exceptionCause.
    	final SOAPFaultDetail faultDetailElement = axisFault.getFaultDetailElement();
    	if (faultDetailElement != null) {
    		soapFault.setDetail(faultDetailElement);
    	}
    	else {
	    	if (soapFault.getDetail() == null) {
	    		soapFactory.createSOAPFaultDetail(soapFault);
	    	}

	    	if (axisFault.getDetail() != null) {
	    		soapFault.getDetail().addDetailEntry(axisFault.getDetail());
	    	}
	    	else {
	    		try {
					soapServices.setFaultDetailFromException(faultEnvelope, getSOAPProtocol(faultEnvelope), soapFactory, exceptionCause);
				} catch (ServiceException e) {
					Server.logError(e);
				}
	    	}
    	}
    	
    	// Don't send a Detail element if there are no details.
    	if(! soapFault.getDetail().getChildren().hasNext()) {
    		// Both branches above leave a non-null detail, so this check is reached on every path,
    		// and an empty detail is removed even when the fault supplied it.
    		soapFault.getDetail().detach();
    	}
    	
    	return faultEnvelope;
    }
    
    /**
     * Resolves the operation through the context's properties. It falls back to in-out when no
     * operation can be resolved.
     */
    static public MEPType getMEPType(MessageContext msgContext) {
		MEPType mepType = MEPType.MEP_URI_IN_OUT; 
		
		WSOperation wsOpn = WSStackUtils.getWSOperation(new WSStackUtils.PropertyAccessor(msgContext));
		if (wsOpn != null) {
			mepType = wsOpn.getMEPType();
		}
		
		return mepType;
    }
    
    /**
     * Turns EPR attributes into Axiom attributes. A local name such as "p:id" splits into prefix
     * "p" and name "id"; a name with no colon gets a null prefix; with "a:b:c" only "a" and "b"
     * are used. A namespace is created only when a namespace name is present. A null or empty list
     * gives null.
     */
    static public ArrayList<OMAttribute> createOMAttributesList(List<EndpointReference.Attribute> domAttributeList) {
        
		if (domAttributeList != null && domAttributeList.isEmpty() == false) {
			ArrayList<OMAttribute> omAttributeList = new ArrayList<OMAttribute>(domAttributeList.size());
			OMFactory omFactory = OMAbstractFactory.getOMFactory();
			
			for (EndpointReference.Attribute attribute : domAttributeList) {
				String[] localNameSplit = attribute.getLocalName().split(":");
				String prefix = localNameSplit.length == 1 ? null : localNameSplit[0];
				String localName = localNameSplit.length == 1 ? localNameSplit[0] : localNameSplit[1];
				OMNamespace ns = null;
				if (attribute.getNamespaceName() != null) {
					ns = omFactory.createOMNamespace(attribute.getNamespaceName(), prefix);
				}
				omAttributeList.add(omFactory.createOMAttribute(localName, ns, attribute.getValue()));
			}
			return omAttributeList;
		}
		
		return null;
    }
    
    /**
     * Sets AxisFault's private faultMessageContext field through reflection. Any failure, such as
     * the field not existing, is ignored, and the fault keeps its previous context.
     */
    public static void setFaultMessageContext(AxisFault af, MessageContext faultContext) {
    	try {
	    	Field field =  AxisFault.class.getDeclaredField("faultMessageContext");
	    	field.setAccessible(true);
	    	field.set(af, faultContext);
		} catch (Exception e) {}
    }
    
    /**
     * Applies the same MTOM settings to both the server and the client Axis2 configuration
     * contexts.
     */
    public static void updateMTOMStreamingConfiguration(){
    	WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		updateMTOMStreamingConfiguration((org.apache.axis2.context.ConfigurationContext) wsModule.getAxisConfigContext());
		updateMTOMStreamingConfiguration((org.apache.axis2.context.ConfigurationContext) wsModule.getClientAxisConfigContext());
    }
    
    public static void updateMTOMStreamingConfiguration(ConfigurationContext configContext) {
    	
    	//The configuration context may not be available
    	if(configContext == null) {
    		return;
    	}
    	
    	// parseBoolean yields true only for the text "true" in any case; anything else, including
    	// null, disables streaming.
    	boolean isMtomStreamingEnabled = Boolean.parseBoolean(
    					Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, 
    							WSConstants.MTOM_STREAMING_ENABLE_KEY));
    	configContext.setProperty("cacheAttachments", 
    	        	String.valueOf(isMtomStreamingEnabled));
    	
    	// The directory and threshold are written only when streaming is enabled, so turning it
    	// off leaves any earlier values in the context.
    	if(isMtomStreamingEnabled){	        	
    		// Set the cache file location
    		configContext.setProperty("attachmentDIR", 
        			Config.getProperty(WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE, 
        					WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY));
    		// Set the minimum size of an attachment to cache it in a file    	
    		configContext.setProperty("sizeThreshold", 
    				Config.getProperty(WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE, 
    						WSConstants.MTOM_STREAMING_THRESHOLD_KEY));        		
    	}
    }
    
    
    /**
     * Wraps one context object and dispatches on its runtime type, and the first matching type
     * wins. For any other type, get returns null and set does nothing. Exceptions are logged, and
     * get then returns null.
     */
    static public class PropertyAccessor {
    	private Object context;
    	
    	public PropertyAccessor(Object context) {
    		this.context = context;
    	}

    	public Object getProperty(String name) {
    		try {
	    		if (context instanceof MessageContext) {
	    			return ((MessageContext) context).getProperty(name);
	    		}
	    		else if (context instanceof AdapterContext) {
	    			return ((AdapterContext) context).getProperty(name);
	    		}
	    		else if (context instanceof IWSOptions) {
	    			return ((IWSOptions) context).getProperty(name);
	    		}
	    		else if (context instanceof Options) {
	    			return ((Options) context).getProperty(name);
	    		}
	    		else {
	    			return null;
	    		}
    		}
    		catch (Exception e) {
    			Server.logError(e);
    			return null;
    		}
    	}
    	
    	public void setProperty(String name, Object value) {
    		try {
                if (context instanceof MessageContext) {
                	((MessageContext) context).setProperty(name, value);
                }
                else if (context instanceof AdapterContext) {
                	((AdapterContext) context).setProperty(name, value);
                }
                else if (context instanceof IWSOptions){
                	((IWSOptions) context).setProperty(name, value);
                }
                else if (context instanceof Options) {
                	((Options) context).setProperty(name, value);
                }
    		}
    		catch (Exception e) {
    			Server.logError(e);
    		}
    	}
    }
    
    /**
     * True only on the server side, when the operation context holds any non-null
     * "$IS.ORIGINAL.EXCEPTION" value; client-side contexts always give false.
     */
    static public boolean isApplicationFault (MessageContext msgContext) {
    	boolean isApplicationException = false;
    	
        if (msgContext.isServerSide()) {
			OperationContext oc = msgContext.getOperationContext();
			if (oc != null) {
				Object e = oc.getProperty("$IS.ORIGINAL.EXCEPTION");
				if (e != null) {
					isApplicationException = true;
				}
			}
		}    	
    	return isApplicationException;
    }
    
    /**
     * Prefers the "axis2.inMsgContext" property and falls back to the operation context's "In"
     * message. Null when neither is set.
     */
    static public MessageContext getInMsgContextFromOutMsgContext(MessageContext outMsgContext) throws AxisFault {
    	MessageContext inMessageContext = (MessageContext) outMsgContext.getProperty("axis2.inMsgContext");
        if (inMessageContext == null) {
    		final OperationContext operationContext = outMsgContext.getOperationContext();
    		if (operationContext != null) {
    			inMessageContext = operationContext.getMessageContext("In");
    		}
        }
        
        return inMessageContext;
	}
   
    /**
     * Reads only the operation context's "Out" message, whatever context is passed in, and gives
     * null when there is no operation context.
     */
    static public MessageContext getOutMsgContext(MessageContext outMsgContext) throws AxisFault {
    	MessageContext outMsg = null;
    	final OperationContext operationContext = outMsgContext.getOperationContext();
		if (operationContext != null) {
			outMsg = operationContext.getMessageContext("Out");
		}
		
		return outMsg;		
	}
   
    /**
     * Climbs the parent chain recursively to the first AxisService and gives null if the chain
     * ends without one; description itself must be non-null.
     */
    static public AxisService getParentAxisService (AxisDescription description) {
        if (description  instanceof AxisService) {
            return (AxisService) description;
        } else {
            final AxisDescription parent = description.getParent();
            if (parent != null) {
                return getParentAxisService(parent);
            } else {
                return null;
            }
        }
    }    
    
    /**
     * A null name selects the server context; any other name is wrapped as a WSDServiceName and
     * resolved through its descriptor.
     */
    static public ConfigurationContext getConfigurationContext (String serviceName) {
    	if (serviceName == null) {
    		WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
    		return (ConfigurationContext) wsModule.getAxisConfigContext();
    	}
    	else {
    		return getConfigurationContext(new WSDServiceName(serviceName));
    	}
    }
    
    static public ConfigurationContext getConfigurationContext (WSDServiceName serviceName) {
    	if (serviceName == null) {
    		WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
    		return (ConfigurationContext) wsModule.getAxisConfigContext();
    	}
    	else {
    		// If no descriptor is found, the lookup yields null, and the next overload then picks
    		// the server context.
    		return getConfigurationContext(Namespace.getWebServiceDescriptor(serviceName.getWsdNSName()));
    	}
    }
    
    /**
     * Only a descriptor that is present and not inbound selects the client context; null or
     * inbound descriptors get the server context.
     */
    static public ConfigurationContext getConfigurationContext (NSWSDescriptor wsd) {
		WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		
		if (wsd != null && !wsd.isInbound()) {
			return (ConfigurationContext) wsModule.getClientAxisConfigContext();
		}
		else {
			return (ConfigurationContext) wsModule.getAxisConfigContext();
		}		
    }

    /**
     * Checks the cached "$IS.WSD" object first, then resolves from "$IS.WSD.NAME" and stores the
     * result back, even if the lookup gave null. A blank name leaves the context untouched and
     * gives null.
     */
    static public NSWSDescriptor getNSWSDescriptor(PropertyAccessor property) {
    	NSWSDescriptor wsd = null;
    	
    	wsd = (NSWSDescriptor) property.getProperty("$IS.WSD");
    	if (wsd == null) {
			String wsdName  = (String) property.getProperty("$IS.WSD.NAME");
			if (!Strings.isBlank(wsdName)) {
				wsd = Namespace.getWebServiceDescriptor(NSName.create(wsdName));
				property.setProperty("$IS.WSD", wsd);
			}
    	}
    	
    	return wsd;
    }

    /**
     * Same caching pattern for "$IS.BINDER". The binder name is looked up in the descriptor
     * resolved by getNSWSDescriptor, so that call may also fill "$IS.WSD"; with no descriptor,
     * nothing is stored.
     */
    static public WSBinder getWSBinder(PropertyAccessor property) {
    	WSBinder binder = null;
    	
    	binder = (WSBinder) property.getProperty("$IS.BINDER");
    	if (binder == null) {
			String binderName  = (String) property.getProperty("$IS.BINDER.NAME");
			if (!Strings.isBlank(binderName)) {
				NSWSDescriptor wsd = getNSWSDescriptor(property);
	    		if (wsd != null) {
	    			binder = wsd.getBinder(binderName);
					property.setProperty("$IS.BINDER", binder);
	    		}
			}
    	}
    	
    	return binder;
    }
	
    /**
     * Same caching pattern for "$IS.OPERATION", with the name looked up in the resolved
     * descriptor.
     */
    static public WSOperation getWSOperation(PropertyAccessor property) {
    	WSOperation operation = null;
    	
    	operation = (WSOperation) property.getProperty("$IS.OPERATION");
    	if (operation == null) {
			String operationName  = (String) property.getProperty("$IS.OPERATION.NAME");
			if (!Strings.isBlank(operationName)) {
				NSWSDescriptor wsd = getNSWSDescriptor(property);
	    		if (wsd != null) {
	    			operation = wsd.getOperation(operationName);
					property.setProperty("$IS.OPERATION", operation);
	    		}
			}
    	}
    	
    	return operation;
    }
	public static String processFaultReason(String reason){
		boolean hideHostInWSFaults = Config.getBooleanProperty(false, WSConstants.HIDE_EPR_HOSTINFAULT);
		// getting host info from reason which include remote ip or EPR url
		
		if(hideHostInWSFaults){
			//remove any remote ip from response
			reason = reason.replaceAll("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", "*:*");
			String protocol = null;
			if(reason.contains("http://")){
				protocol = "http://";
			}else if(reason.contains("https://")){
				protocol = "https://";
			}
			//remove any URL from response
			if ( protocol != null && reason.contains( protocol)){
				int index = reason.indexOf(protocol);
				// With no slash after the host, the URL is taken to run to the end of the text.
				int endIndex = reason.indexOf("/", index+protocol.length());
				if (endIndex < 0) {
					endIndex = reason.length();
				}
				String urlAsString=reason.substring(index,endIndex);
				try {
					URL url = new URL(urlAsString);
					// Port -1 means the URL has no explicit port, so only the host is masked.
					String EPRHost = (url.getPort() == -1) ? url.getHost() : url.getHost() + ":" + url.getPort();
					if (EPRHost.length() > 0) {
						reason = reason.replace(EPRHost, "*:*");
					}
				} catch (MalformedURLException e) {
					//Do nothing
				}
			}
		}
		return reason;
	}
	
/**
 * When the hide flag is on, parses the whole role as a URL and replaces every occurrence of its
 * host, or host:port when a port is given, with "*:*". A URL with an empty host changes nothing.
 */
public static String processFaultActorRole(String actorRole){
	boolean hideHostInWSFaults = Config.getBooleanProperty(false, WSConstants.HIDE_EPR_HOSTINFAULT);
	// getting host info from SOAP:Role 
	if(hideHostInWSFaults){
			try {
				URL url = new URL(actorRole);
				// Non-URL roles are returned unchanged.
				String EPRHost = (url.getPort() == -1) ? url.getHost() : url.getHost() + ":" + url.getPort();
				if (EPRHost.length() > 0) {
					actorRole = actorRole.replace(EPRHost, "*:*");
				}
			} catch (MalformedURLException e) {
				//Do nothing
			}
		}
		return actorRole;
	}

    
/**
 * Encodes the text with the given charset, or UTF-8 when it is null, and returns a
 * CDATA-preserving builder. Failures such as an unsupported charset are thrown unchecked as
 * RuntimeException.
 */
public static StAXBuilder createXmlBuilder(String xml, String encoding) {
	final String enc = (encoding == null) ? UTF8 : encoding;
	try {
		final StAXOMBuilder builder = new StAXOMBuilder(StAXUtils.createXMLStreamReader(StAXParserConfiguration.PRESERVE_CDATA_SECTIONS, new ByteArrayInputStream(xml.getBytes(enc))));
		return builder;
	}
	catch (Exception e) {
		throw new RuntimeException(e);
	}
}

/**
 * Returns the map reported by the policy manager, and a WSSPolicyException is rethrown unchecked.
 */
public static Map<String, String> listPolicies() {
	Map<String, String> policies = null;
	
	try {
	    policies = PolicyManagerFactory.newInstance().getPolicyManager().listPolicies();
	} 
	catch (WSSPolicyException e) {
		throw new RuntimeException(e);
	}
	
	return policies;
}

}
