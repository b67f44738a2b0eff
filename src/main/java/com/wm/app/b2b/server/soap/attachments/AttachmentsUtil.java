package com.wm.app.b2b.server.soap.attachments;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.Name;
import com.wm.app.b2b.server.saaj.SOAPBody;
import com.wm.app.b2b.server.saaj.SOAPElement;
import com.wm.app.b2b.server.saaj.SOAPPart;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSMessage;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.net.HttpHeader;
import com.wm.net.mime.MimeData;
import com.wm.net.mime.MimeDataException;
import com.wm.net.mime.MimeDataUtil;
import com.wm.soap.coder.NamespaceUtil;
import com.wm.util.Base64;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.ParseException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AttachmentsUtil is a Utility class used by SAAJ runtime to convert to/from MTOM SOAP Message
 */

public class AttachmentsUtil {

	public static final String WATT_SERVER_SOAP_MTOMTHRESHOLD = "watt.server.SOAP.MTOMThreshold";
	
	public static String CONTENT_TYPE_ATTR_LOCAL_NAME = "contentType";
	public static String CONTENT_TYPE_ATTR_NS_NAME = "http://www.w3.org/2004/06/xmlmime";
	
	public static String XOP_INCLUDE_ELEMENT_LOCAL_NAME = "Include";
	public static String XOP_INCLUDE_ELEMENT_NS_NAME = "http://www.w3.org/2004/08/xop/include";
	
	
	public static String XOP_INCLUDE_ELEMENT_PREFIX_NAME = "xop";
	
	public static final String START_BODY = "*body";
	
	public static int SOAP_REQUEST = 1;
	public static int SOAP_RESPONSE = 2;
	
	public static String WS_SEC_ENC_ROOT_TAG = "EncryptedData";
	public static String WS_SEC_ENC_CHILD_TAG = "CipherData";
	public static String WS_SEC_ENC_GRANDCHILD_TAG = "CipherValue";
	
	public static String WS_SEC_ENC_NS_URI = "http://www.w3.org/2001/04/xmlenc#";

	public static String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	
	public static String DEFAULT_CONTENT_TRANSFER_ENCODING = "binary";

	public static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.SOAPExceptionBundle");

	
	/**
	 * Convenient "wrapper" method that converts supplied SOAPMessage from regular SOAP Message to 
	 * XOP SOAP Package (MTOM), using the response descriptor of the supplied operation.
	 * The goal is to convert all applicable base64Binary fields to the MTOM format.
	 * @param message SOAP Message to be converted
	 * @param wsd Web Service Descriptor that contains the supplied Web Service reply Descriptor
	 * @param binder Web Service binder
	 * @param operation Web Service operation
	 * @param wsdlFirstWrappingRequired Flag that indicates if WSDL-first wrapping/unwrapping is required
	 * @return SOAP Message in MTOM format
	 * @throws SOAPException Exception while performing the conversion
	 */
	public static SOAPMessage convertSoapResponseToXopPackage(SOAPMessage message,
	                                                          NSWSDescriptor wsd,
	                                                          WSBinder binder,
	                                                          WSOperation operation,
	                                                          boolean wsdlFirstWrappingRequired)
	                                                        		  throws SOAPException {
		// If the body contains WS-Security encrypted CipherValue elements, those are
		// moved to attachments and no further conversion is done.
		if (optimizeEncryptedBody(message)) {
			return message;
		}
		
		if (wsd == null) {
			JournalLogger.logError(9320, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_WSD));
		}
		// Get the correct response descriptor from the Web Service operation
		WSMessage wsMsg = operation.getWSResponse();
		NSRecord sig = null;
		if (wsMsg != null) {
			WSBody body = wsMsg.getWSBody();
			if (body != null) {
				sig = body.getNSRecord();
			}
		}
		
		// Continue to delegate 
		return convertSoapMessageToXopPackage(message, wsd, sig, binder, wsdlFirstWrappingRequired);
	}

	/**
	 * Convenient "wrapper" method that converts supplied SOAPMessage from regular SOAP Message to 
	 * XOP SOAP Package (MTOM), using the request descriptor of the named operation.
	 * The goal is to convert all applicable base64Binary fields to the MTOM format.
	 * @param message SOAP Message to be converted
	 * @param wsd Web Service Descriptor that contains the supplied Web Service request Descriptor
	 * @param operationName Name of the Web Service operation
	 * @param binder Web Service binder
	 * @return SOAP Message in MTOM format
	 * @throws SOAPException Exception while performing the conversion
	 */
	public static SOAPMessage convertSoapRequestToXopPackage(SOAPMessage message,
	                                                         NSWSDescriptor wsd,
	                                                         String operationName,
	                                                         WSBinder binder) throws SOAPException {
		
		// If the body contains WS-Security encrypted CipherValue elements, those are
		// moved to attachments and no further conversion is done.
		if (optimizeEncryptedBody(message)) {
			return message;
		}
		
		if (wsd == null) {
			JournalLogger.logError(9320, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_WSD));
		}
		
		// Get the correct request descriptor from the Web Service operation
		WSOperation operation = wsd.getOperation(operationName);
		
		WSMessage wsMsg = operation.getWSRequest();
		NSRecord sig = null;
		if (wsMsg != null) {
			WSBody body = wsMsg.getWSBody();
			if (body != null) {
				sig = body.getNSRecord();
			}
		}
		
		// Continue to delegate to convertSoapMessage method without WSDL-first wrapping
		return convertSoapMessageToXopPackage(message, wsd, sig, binder, false);	
	}
	
	/**
	 * Method that converts supplied SOAPMessage from regular SOAP Message to XOP SOAP Package 
	 * (MTOM). It is invoked via the wrappers convertSoapRequestToXopPackage and
	 * convertSoapResponseToXopPackage. The goal is to convert all applicable base64Binary fields
	 * to the MTOM format.
	 * @param message SOAP Message to be converted
	 * @param wsd Web Service Descriptor that contains the supplied Web Service request Descriptor
	 * @param signature Signature of the NSRecord used to create SOAP Body
	 * @param binder Web Service binder
	 * @return SOAP Message in MTOM format
	 * @throws SOAPException Exception while performing the conversion
	 */
	private static SOAPMessage convertSoapMessageToXopPackage(SOAPMessage message,
	                                                          NSWSDescriptor wsd,
	                                                          NSRecord signature,
	                                                          WSBinder binder,
	                                                          boolean wsdlFirstWrappingRequired) throws SOAPException {
		
		// Do the conversion only when signature is not null.
		if (signature == null) {
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_SIG));
		}
		
		// Determine if binder style and use is rpc-literal or document-literal
		CoderConstants.STYLE_USE styleAndUse = 
			SoapUtil.deriveStyleAndUse(binder.getBindingStyle(), binder.getBindingUse());
		boolean isRPCLiteral = styleAndUse == CoderConstants.STYLE_USE.rpc_literal;
		boolean isDocumentLiteral = styleAndUse == CoderConstants.STYLE_USE.document_literal;

		// Get the elements under body, or under the first body element when it is a wrapper.
		Iterator elements = null;
		// In rpc-literal, and in document-literal for inbound descriptors (unless WSD type 2
		// without WSDL-first wrapping), the first body child is a wrapper element, so matching
		// starts at its children. With an empty body, elements stays null and nothing is
		// optimized.
		if (isRPCLiteral ||
		    (isDocumentLiteral &&
		      (wsd.isInbound()) && (wsd.getWSDType() != 2 || wsdlFirstWrappingRequired))) {
			Iterator tempItr = message.getSOAPBody().getChildElements();
			if (tempItr.hasNext()) {
				Map.Entry entry = (Map.Entry)tempItr.next();
				SOAPElement element = (SOAPElement)entry.getValue();
				elements = element.getChildElements();
			}
		} else {
			elements = message.getSOAPBody().getChildElements();
		}

		// Handle wrapping and unwrapping an Array type if necessary. 
		// Use a wrapped signature for regular list handling (without wsdl:arrayType)
		if (wsd.isInbound() && !wsd.isRawArray() && wsd.getWSDType() != 2) {
			signature = (NSRecord) signature.deepClone();
			SoapUtil.addWrappersForArrayTypes(signature, new Vector(), NamespaceUtil.getNsDecls(signature), new ArrayList<NSName>());
		}
		if (elements != null)
			optimizeAllBase64BinaryFields(message, elements, signature, wsd);
		return message;
	}

	/**
	 * Method that moves the WS-Security encrypted CipherValue contents of the supplied
	 * SOAPMessage to attachments and references them with xop:Include elements.
	 * @param message SOAP Message to be converted
	 * @return true if encrypted elements were found and converted, false otherwise
	 * @throws SOAPException Exception while performing the conversion
	 */
	public static boolean optimizeEncryptedBody(SOAPMessage message) throws SOAPException {

		SOAPBody body = (SOAPBody) message.getSOAPPart().getEnvelope().getBody();
		if (body != null) {
			Iterator rootItr = body.getChildElements();
			List encryptedElements = new Vector();
	
			// Find and add the encrypted SOAPElements to encryptedElements (using a pass by reference)
			while (rootItr.hasNext()) {
	    		Map.Entry entry = (Map.Entry)rootItr.next();
				SOAPElement element = (SOAPElement)entry.getValue();
				findAndAddEncryptedSOAPElement(element, encryptedElements);
			}
		
			// Create attachments from each of the encrypted SOAPElements in encryptedElements
			// Add a contentType attribute (to the cipher value element) with a value of 
			// application/octet-stream to be used as the attachment content type
			if (encryptedElements.size() > 0) {
				// Each CipherValue gets the default contentType attribute before conversion, so
				// its attachment is typed application/octet-stream; values under the threshold or
				// not canonical stay inline.
				for (int count = 0; count < encryptedElements.size(); count++) {
					SOAPElement encryptedElement = (SOAPElement)encryptedElements.get(count);
					encryptedElement.setAttribute(CONTENT_TYPE_ATTR_LOCAL_NAME, DEFAULT_CONTENT_TYPE);
					createAttachmentAndReplaceBase64DataWithIncludeElement(message, encryptedElement);
				}
				// Returns true once encrypted elements are found, even if none of them was over
				// the threshold.
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Helper method that finds and adds encrypted CipherValue SOAPElements
	 * @param element Root SOAPElement to start search
	 * @param elementList List by reference to add CipherValue SOAPElements
	 */
	public static void findAndAddEncryptedSOAPElement(SOAPElement element, List elementList) {
		
		// If the element is EncryptedData, look for its CipherData/CipherValue children,
		// otherwise continue the search in each of its children
		if (element != null) {
			String localName = element.getLocalName();
    		String nsUri = element.getNamespaceURI();
    		if (localName != null && nsUri != null && 
    			localName.equals(WS_SEC_ENC_ROOT_TAG) && nsUri.equals(WS_SEC_ENC_NS_URI)) {
    		
    			// Now search the children of the EncryptedData element to find the CipherData element
    			Iterator childItr = element.getChildElements();
    			while (childItr.hasNext()) {
    	    		Map.Entry entry = (Map.Entry)childItr.next();
    				SOAPElement childElement = (SOAPElement)entry.getValue();
    		    	if (childElement != null) {
	    				String childLocalName = childElement.getLocalName();
	    				String childNsUri = childElement.getNamespaceURI();
    		    		if (childLocalName != null && childNsUri != null &&
    		    			childLocalName.equals(WS_SEC_ENC_CHILD_TAG) && 
    		    			childNsUri.equals(WS_SEC_ENC_NS_URI)) {

    	    				// Now search the children of the CipherData element to find the CipherValue element
    		    			Iterator grandChildItr = childElement.getChildElements();
    		    			while (grandChildItr.hasNext()) {
    		    	    		Map.Entry entry2 = (Map.Entry)grandChildItr.next();
    		    	    		
    		    				SOAPElement grandChildElement = (SOAPElement)entry2.getValue();
	    		    		    if (grandChildElement != null) {
						    		String grandChildLocalName = grandChildElement.getLocalName();
	 		    		    		String grandChildNsUri = grandChildElement.getNamespaceURI();
	 		    		    		if (grandChildLocalName != null && grandChildNsUri != null &&
    		    		    			grandChildLocalName.equals(WS_SEC_ENC_GRANDCHILD_TAG) &&
    		    		    			grandChildNsUri.equals(WS_SEC_ENC_NS_URI)) {
	 		    		    			// Add the SOAPElement with the CipherValue tag to the elementList
	 		    		    			elementList.add(grandChildElement);
	 		    		    		}
	    		    		    }
    		    		    }
    		    		}
    		    	}
    		    }
    		} else {
    			// Elements other than EncryptedData are searched recursively through all
    			// descendants.
    			Iterator childItr = element.getChildElements();
    			while (childItr.hasNext()) {
    	    		Map.Entry entry = (Map.Entry)childItr.next();
    				SOAPElement childElement = (SOAPElement)entry.getValue();
    				findAndAddEncryptedSOAPElement(childElement, elementList);
    			}
    		}
		}
	}	

	/**
	 * Method that builds fully-qualified FlowName and returns the corresponding 
	 * NSWSDescriptor object. Returns null if wsdQName is null or has no folder:name form.
	 * @param wsdQName Fully-qualified WSD name. Can be null! 
	 * @return WSD descriptor object
	 */
	public static NSWSDescriptor getNSWSDescriptor(String wsdQName) {
		
		if (wsdQName == null) {
			return null;
		}
		
		StringTokenizer st = new StringTokenizer(wsdQName, ":");
		// Needs at least a folder and a local name, e.g. "folder:wsd"; any tokens after the second
		// are ignored.
		if(st.countTokens() < 2) {
			return null;
		}
		String wsdFolderName = "";
		String wsdLocalName = "";
		if (st.hasMoreTokens()) {
			wsdFolderName = st.nextToken();
			if(st.hasMoreTokens()){
				wsdLocalName = st.nextToken();
			}
		}
		
		return Namespace.getWebServiceDescriptor(NSName.create(wsdFolderName, wsdLocalName));
	}

	
	/**
	 * Method that optimizes all binary fields of the supplied signature found in the SOAP elements
	 * by moving their base64 content into attachments (MTOM).
	 * @param message SOAP Message to be optimized
	 * @param elements Iterator with SOAP elements
	 * @param sig NSRecord in order to access content information
	 * @param wsd Web Service Descriptor
	 * @throws SOAPException Exception creating SOAPAttachment with the encoded data inserted into it
	 */
	public static void optimizeAllBase64BinaryFields(SOAPMessage message, Iterator elements, NSRecord sig, NSWSDescriptor wsd)
		throws SOAPException{

		NSField child = null;
		
		while(elements.hasNext()){
    		Map.Entry<Name, SOAPElement> entry = (Map.Entry)elements.next();
			SOAPElement element = (SOAPElement)entry.getValue();
	    	String uri;
			if(element != null){
			    String localName = element.getLocalName();
			    uri = null;
			    if(element.getNamespaceUri() != null) {
				    uri = element.getNamespaceUri().toString();
			    }
			    // Fields are matched by local name and namespace against the signature; elements
			    // without a matching field are skipped together with their subtrees.
			    child = getMatchingField(sig, localName, uri, wsd);
			    if(child != null){ // if child is found continue recursive call
			    	if(child instanceof NSRecordRef) {
			    		// A record reference is resolved to its record so that its "*body" field
			    		// and children can be examined like an inline record.
			    		child = ((NSRecordRef)child).getNSRecord();
						NSField starBody = ((NSRecord)child).getFieldByName(START_BODY);
						// A record whose "*body" field is binary holds the binary text directly,
						// so the element itself becomes the attachment instead of being searched
						// further.
						if(starBody != null && isBinaryField(starBody)) {
							createAttachmentAndReplaceBase64DataWithIncludeElement(message, element);
						} else {
							optimizeAllBase64BinaryFields(message,
													   element.getChildElements(),
													   (NSRecord)child, wsd);
						}
			    	} else if(child instanceof NSRecord){
						NSField starBody = ((NSRecord)child).getFieldByName(START_BODY);
						if(starBody != null && isBinaryField(starBody)) {
							createAttachmentAndReplaceBase64DataWithIncludeElement(message, element);
						} else {
							optimizeAllBase64BinaryFields(message,
														  element.getChildElements(),
														  (NSRecord)child, wsd);
						}
					} else if(isBinaryField(child)) { // optimize when terminal node is reached
						createAttachmentAndReplaceBase64DataWithIncludeElement(message, element);
					}
			    }
			}
		}
	}

	/**
	 * Method that creates attachment with binary (base64) String data present in SOAPElement and
	 * replaces the element with the MTOM-specific xop Include element.
	 * @param message SOAP Message being optimized
	 * @param element SOAPElement under consideration for conversion to binary MTOM format
	 * @throws SOAPException Exception creating SOAPAttachment with the base64-encoded data from the
	 * 						 SOAPElement
	 */
	private static void createAttachmentAndReplaceBase64DataWithIncludeElement(
			SOAPMessage message, 
			SOAPElement element) throws SOAPException {

		String contentType = null;
		String base64String = null;    	
    	String encoding = ((com.wm.app.b2b.server.saaj.SOAPMessage)message).getContentEncoding();
    	
		try {
			// Content-Type is taken from the element's contentType attribute.
			// If not set, set element content type to default content type - "application/octet-stream"
			contentType = element.getAttribute(CONTENT_TYPE_ATTR_LOCAL_NAME);
			if ((contentType == null) || (contentType.trim().length() == 0)) {
				contentType = DEFAULT_CONTENT_TYPE;
			}
			base64String = element.getText();

			// Skip base64 strings that are not in canonical form
			if (!isCanonical(base64String)) {
				JournalLogger.logWarning(9321, 88);
				return;
			}
		} catch ( WMDocumentException  ex ) {
			JournalLogger.logError(9322, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_SOAP_MESSAGE), (Exception)ex );
		}
		
		// The configured property (watt.server.SOAP.MTOMThreshold) is in kilobytes.
		// If the base64 string is not larger than the threshold, leave the value inline.
		long threshold = 1024 * Integer.parseInt(Config.getProperty("0", WATT_SERVER_SOAP_MTOMTHRESHOLD));
		// The threshold is compared with the byte length of the base64 text, not of the decoded
		// data, in the platform default charset.
		if ( base64String == null || base64String.getBytes().length <= threshold )
			return;

		// Create attachment with the base64-encoded data
		AttachmentPart attachment = message.createAttachmentPart();
		// decode the base64-encoded string in the element and set content as
		// an attachment
		Object content = decode(base64String, encoding);
		attachment.setContent(content, contentType);
	
		// Generate Content ID into the attachment and add the attachment.
		attachment.setContentId(UUID.generate());
		message.addAttachmentPart(attachment);

		// Replace contents of target SOAPElement with a SOAPElement
		// using the "xop" prefix working with xop:Include
		try {
			// The element's contents are removed only after the attachment has been added, so a
			// failure while building the Include element leaves the attachment but not the inline
			// data.
			element.removeContents();
			String contents = 
				"<" + XOP_INCLUDE_ELEMENT_PREFIX_NAME + ":" + 
					XOP_INCLUDE_ELEMENT_LOCAL_NAME + "  xmlns:" +
					XOP_INCLUDE_ELEMENT_PREFIX_NAME + "=\"" +
					XOP_INCLUDE_ELEMENT_NS_NAME +
					"\"  href=\"cid:" + attachment.getContentId() + "\"/>";

			// Parses the Include markup as a small document so that its root element can be copied
			// into the target element with the xop namespace.
			Document includeElement = new Document(contents, null, null, false, true);
			includeElement.completeLoad();
			SOAPBody.copyBodyElement(Name.create(XOP_INCLUDE_ELEMENT_LOCAL_NAME, XOP_INCLUDE_ELEMENT_PREFIX_NAME, XOP_INCLUDE_ELEMENT_NS_NAME), 
									 (ElementNode)includeElement.getFirstChildWm(), element);

			// Mark the SOAP message to be sent as an XOP package
			((com.wm.app.b2b.server.saaj.SOAPMessage)message).setXopPackage(true);			
		} catch (SOAPException ex) {
			throw ex;
		} catch (WMDocumentException ex){
		    JournalLogger.logError(9322, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_SOAP_MESSAGE), (Exception)ex );
		} catch (IOException ex) {
		    JournalLogger.logError(9323, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.IO_ERROR), (Exception)ex);
		} catch (com.wm.app.b2b.server.SOAPException ex ){
			throw new SOAPException( (Exception)ex );
		}
	}

	/**
	 * Helper method that checks to see if the field is a binary field or has a base64Binary
	 * content type.
	 * @param element Data field to be optimized
	 * @return True/false indicator if this field can be optimized to an attachment
	 */
	public static boolean isBinaryField(NSField element) {
		
		// Java wrapper type 13 is taken as binary directly; otherwise the content type is checked
		// for xsd:base64Binary.
		if ((element != null) && (element.getJavaWrapperType() == 13)) {
			return true;
		}
		
		boolean isBase64Binary = false;
        ContentType cType = element.getContentType();

        if(cType != null && cType instanceof DatatypeRef) {
	         IData data = cType.getIData();
	         IDataCursor idc = data.getCursor();
	         if (idc.first("targetNames")) {
	         	IData value[] = (IData[]) idc.getValue();
	         	if (value != null) {
	         		for(int i = 0; i < value.length; i++){
	         			IDataCursor cursor = value[i].getCursor();
	         			String ncVal = null;
	         			if(cursor.first("ncName")) {
	         				ncVal = (String) cursor.getValue();
	         			}
	         			String xmlns = null;
	         			if(cursor.first("xmlns")){
	         				xmlns = (String)cursor.getValue();
	         			}
	         			// Matches only a target named base64Binary in the XML Schema namespace; an
	         			// entry missing ncName or xmlns would make the comparison fail with an
	         			// exception.
	         			if(ncVal.equals("base64Binary") && xmlns.equals("http://www.w3.org/2001/XMLSchema") ) {
	         				isBase64Binary = true;
	         				return isBase64Binary;
	         			}
	         		}
	         	}
	         }
         }
		
		return isBase64Binary;
	}

	/**
	 * Helper method that iterates over a record's fields and returns the corresponding NSField when
	 * the tag name matches the SOAP element name.
	 */
	public static NSField getMatchingField(NSRecord record, String localName, String uri, NSWSDescriptor wsd) {
		for (int i = 0; i < record.getFieldCount(); i++) {
			NSField child = record.getField(i);
			if (child != null){
				String name = child.getName();
				// Just compare on the NSName if there is a prefixed name since we've stripped off the prefix 
				// from the SOAPElement name in SAAJ
				if (name != null) {
					// Prefixes are stripped from field names, e.g. "ns1:data" becomes "data",
					// since SAAJ element names carry no prefix.
					int colPos = name.indexOf(':');
					if (colPos != -1) {
						name = name.substring(colPos + 1);
					}
				}
				
				String xmlns = null;
				if (child.getXmlNamespace() != null) {
					xmlns = child.getXmlNamespace().toString();
				}
				
				// Match order: same name and namespace; then both without namespace; then, for
				// inbound descriptors only, a field without namespace matches any element
				// namespace.
				if (name != null && xmlns != null && name.equals(localName) && xmlns.equals(uri)) { 
					return child;
				} else if (xmlns == null && uri == null && name != null && name.equals(localName)) {
					return child;
				} else if (wsd.isInbound() && xmlns == null && name != null && name.equals(localName)) {
					return child;
		        }
			}
		}
		return null;
	}
	
	/**
	 * Helper method that determines if the given base64 string encoding is in canonical form,
	 * i.e. it is not empty and contains no whitespace (tab, carriage return, line feed or space).
	 * @param base64Str base64-encoded String reference
	 * @return true if canonical false otherwise
	 */
	public static boolean isCanonical(String base64Str) {

		// An empty string is not canonical; a null string is not caught here and fails at
		// toCharArray.
		if ((base64Str != null) && (base64Str.length() == 0)) {
			return false;
		}

		char [] base64StrAsCharA = base64Str.toCharArray();
		for (char c: base64StrAsCharA) {
			// If whitespace check fails then return false otherwise true
			if (c == '\t' || c == '\r' || c == '\n' || c == ' ') {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Helper method that base64-decodes the supplied string with the given character encoding
	 * @param str String to be decoded
	 * @param encoding Character encoding type to be used
	 * @return The decoded bytes, or null for a null or empty string
	 */
	public static byte[] decode(String str, String encoding) {
		// Null or empty input gives null rather than an empty array.
		if ((str == null) || (str.length() == 0)) {
			return null;
		}
		try {
			return Base64.decode(str.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			// Fall-back safe
			return Base64.decode(str.getBytes());
		}		
	}

	/**
	 * Helper method that encodes the supplied bytes to a base 64 String with the given
	 * character encoding
	 * @param data Data object that contains binary data to be encoded as a String
	 * @param encoding Character encoding type to be used
	 * @param useNL Whether line breaks are used in the encoded output
	 * @return The encoded string
	 */
	public static String encode(byte[] data, String encoding, boolean useNL) {
		// Null data gives an empty string, not null.
		if (data == null) {
			return "";
		}
		
		try {
			return new String(Base64.encode(data, useNL), encoding);
		} catch (UnsupportedEncodingException e) {
			// Fall-back safe
			return new String(Base64.encode(data, useNL));
		}
	}

	/**
	 * Method that converts supplied SOAPMessage from XOP SOAP Package (MTOM) to regular 
	 * SOAP Message, putting the base64-encoded attachment data back inline.
	 * @param message SOAP Message to be converted
	 * @return SOAP Message that contains fully-encoded binary data
	 * @throws SOAPException Exception while performing the conversion
	 */
	public static SOAPMessage convertXopPackageToSoapMessage(SOAPMessage message) throws SOAPException {
		
		// Find xop Include element and convert it to regular SOAP message
		String encoding = ((com.wm.app.b2b.server.saaj.SOAPMessage)message).getContentEncoding();
		
		NodeList list = message.getSOAPPart().getEnvelope().getBody().
							getElementsByTagNameNS(XOP_INCLUDE_ELEMENT_NS_NAME, 
												   XOP_INCLUDE_ELEMENT_LOCAL_NAME);

		int totalMtomElements = list.getLength();
		for (int i = 0; i < totalMtomElements; i++) {
			// Replaced include elements drop out of the list, so always take the first one
			Node node = list.item(0);
			// getElementsByTagNameNS() may return non-SOAPElements results - check before casting 
			// to SOAPElement.
			if (node instanceof SOAPElement){
				SOAPElement element = (SOAPElement)node;
				String attrValue = element.getAttributeValue(Name.create("href", null, null));
				int index = attrValue.indexOf("cid:");
				String contentId = null;
				if (index != -1) {
					// Assumes "cid:" starts the trimmed href value; the four characters are
					// dropped whatever the index is, e.g. "cid:abc" gives "abc".
					contentId = attrValue.trim().substring(4);
				
					if (contentId != null) {
						Iterator attachmentItr = message.getAttachments();
						MimeHeaders headers = new MimeHeaders();
						while (attachmentItr.hasNext()) {
							AttachmentPart attachment = (AttachmentPart)attachmentItr.next();
							// Only the attachment whose Content-Id equals the href id is inlined;
							// if none matches, the Include element stays and the headers stay
							// empty.
							if (!attachment.getContentId().equals(contentId)) {
								continue;
							}
							Object content = attachment.getContent();
							// Encoded without line breaks, so the inlined text passes isCanonical
							// if the message is optimized again.
							String base64Str = encode((byte[])content, encoding, false);
							SOAPElement parentElement = (SOAPElement)element.getParentElement();
							parentElement.removeContents();
							// The parent of xop:Include gets the base64 text back as its only
							// content, which undoes the replacement done in
							// createAttachmentAndReplaceBase64DataWithIncludeElement.
							parentElement.addTextNode(base64Str);
							headers.addHeader("Content-Id", contentId);
							break;
						}
						
						// Removes only the attachment that was inlined, matched by the Content-Id
						// header added above; with no match the headers are empty.
						message.removeAttachments(headers);
					} else {
						JournalLogger.logError(9324, 88);
						throw new SOAPException(bundle.getString(SOAPExceptionBundle.CONTENT_ID_MISSING));	
					}
				}
			}
		}

		try {
			((com.wm.app.b2b.server.saaj.SOAPMessage)message).setXopPackage(false);
		} catch (com.wm.app.b2b.server.SOAPException e) {
			throw new SOAPException(e);
		}

		return message;
	}

	/**
	 * Method that deserializes the supplied inbound MTOM XOP SOAP Package stream into a
	 * SOAP Message. The supplied content type has to be multipart/related.
	 * @param inputStream InputStream with SOAP Message in it
	 * @param mediaContentType Content type of the SOAP Message - multipart/related
	 * @return SOAP Message
	 * @throws SOAPException Exception while performing the conversion
	 */
	public static SOAPMessage deserializeXopPackage(InputStream inputStream,
										    		javax.mail.internet.ContentType mediaContentType)
										    		throws SOAPException {
		
		// Default to using a null requestHeader
		return deserializeXopPackage(inputStream, null, mediaContentType);
	}
	
	/**
	 * Method that deserializes the supplied inbound MTOM XOP SOAP Package stream into a
	 * SOAP Message. The supplied content type has to be multipart/related.
	 * @param inputStream InputStream with SOAP Message in it
	 * @param reqHdr HTTP request header 
	 * @param mediaContentType Content type of the SOAP Message - multipart/related
	 * @return SOAP Message
	 * @throws SOAPException Exception while performing the conversion
	 */
	public static SOAPMessage deserializeXopPackage(InputStream inputStream,
										    		HttpHeader reqHdr,
										    		javax.mail.internet.ContentType mediaContentType) 
										    		throws SOAPException {

		SOAPMessage message = null;
		MimeData mimeData = null;
		String outerBaseType = null;
		String outerTypeVal = null;
		String outerStartVal = null;
		String outerStartInfoVal = null;
		int noOfParts = 0;
				
		try {
			javax.mail.internet.ContentType cType = mediaContentType;

			if (cType == null) {
				// Missing outer content type
				JournalLogger.logError(9327, 88);
				throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_OUTER_CONTENT_TYPE));
			}

			// The whole request stream is cloned with the outer Content-Type in front before the
			// MIME parser reads it.
			mimeData = (MimeData) MimeDataUtil.createMimeMessage(cloneStream(inputStream, mediaContentType.toString()), null, null);
			
			outerBaseType =	cType.getBaseType();
			outerTypeVal = cType.getParameter("type");
			outerStartVal = cType.getParameter("start");
			outerStartInfoVal = cType.getParameter("start-info");

			// Verify the outer content-type is multipart/related
			if ((outerBaseType != null) && 
				!outerBaseType.trim().toLowerCase().equals("multipart/related")) {
				// Invalid outer Content-type value
				JournalLogger.logError(9327, 88);
				throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_OUTER_CONTENT_TYPE));
			}
			
			// Verify the outer type parameter is application/xop+xml
			if ((outerTypeVal != null) && 
				!outerTypeVal.trim().toLowerCase().startsWith("application/xop+xml")) {
				// Invalid outer type parameter value
				JournalLogger.logError(9328, 88);
				throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_OUTER_TYPE_PARAM));
			}

			// Traverse through each of the MimeParts building SOAPAttachment 
			// objects around them along the way - except for the root SOAPPart
			noOfParts = MimeDataUtil.getNumParts(mimeData);						
			List<Object[]> pendingParts = new ArrayList<Object[]>();

			for (int i = 0; i < noOfParts; i++) {
				Object mimeContent = MimeDataUtil.getBodyPartContent(mimeData, i, null, false);
				
				IData mimeHeaders = MimeDataUtil.getBodyPartHeader(mimeData, i, null);
				IDataCursor mimeHeadersCursor = mimeHeaders.getCursor();
				String contentType = getHTTPHeaderValue(mimeHeadersCursor, "Content-Type");
				String contentId = getHTTPHeaderValue(mimeHeadersCursor, "Content-Id");							
							
				// Do a safety-check to make sure that the Body Part Content
				// is an InputStream (only InputStreams can be added as SOAP Attachments)
				if (mimeContent instanceof InputStream) {
					// If the start-param on the content-type is not available, 
					// then the first mime-part is the root part
					if (((i == 0) && (outerStartVal == null)) ||
						(outerStartVal != null &&
						 (outerStartVal.trim().equals(contentId) ||
						  ("<" + outerStartVal.trim() + ">").equals(contentId)))) {
						// We've found the root part - verify the type param on the root mime-part content type
						String rootTypeVal = null;
						javax.mail.internet.ContentType rootContentType = new javax.mail.internet.ContentType(contentType);
						if (rootContentType == null) {
							// Missing Root Part Content-Type
							JournalLogger.logError(9330, 88);
							throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_ROOT_PART_CONTENT_TYPE));
						}

						// The outer type parameter must start with the root part's base type, e.g.
						// "application/xop+xml".
						if ((outerTypeVal != null) &&
							(rootContentType.getBaseType() != null) &&
							!outerTypeVal.trim().toLowerCase().startsWith(
								rootContentType.getBaseType().toLowerCase())) {
							// Root Part Content-Type does not match outer type
							JournalLogger.logError(9331, 88);
							throw new SOAPException(bundle.getString(SOAPExceptionBundle.ROOT_PART_CONTENT_TYPE_MISMATCH));
						}
		
						rootTypeVal = rootContentType.getParameter("type");

						// Remove parameters from type values (if there are any)
						if (rootTypeVal != null && rootTypeVal.indexOf(';') != -1) {
							// Parameters after ';' are cut before comparing, e.g.
							// "application/soap+xml;action=x" becomes "application/soap+xml".
							rootTypeVal = rootTypeVal.substring(0, rootTypeVal.indexOf(';'));
						}
						if (outerStartInfoVal != null && outerStartInfoVal.indexOf(';') != -1) {
							outerStartInfoVal = outerStartInfoVal.substring(0, outerStartInfoVal.indexOf(';'));
						}

						if ((outerStartInfoVal != null) && 
							(rootTypeVal != null) &&
							!rootTypeVal.trim().toLowerCase().equals(outerStartInfoVal.trim().toLowerCase())) {
							// Root part Type parameter value mismatch
							JournalLogger.logError(9332, 88);
							throw new SOAPException(bundle.getString(SOAPExceptionBundle.ROOT_PART_TYPE_PARAM_MISMATCH));
						}

						// Now try to successfully build the SOAPPart and associate it with this SOAP Message
						try {
							MimeHeaders mhs = new MimeHeaders();
							mhs.addHeader("Content-Id", contentId);
							mhs.addHeader("Content-Type", cType.toString());
							// Start with SOAP 1.2 Protocol and switch to SOAP 1.1 if the type parameter
							// of the root MIME part is text/xml
							String soapProtocol = "SOAP 1.2 Protocol";
							if (rootTypeVal != null && rootTypeVal.trim().toLowerCase().startsWith("text/xml")) {
								soapProtocol = "SOAP 1.1 Protocol";
							}
						    
							message = MessageFactory.newInstance(soapProtocol).createMessage(mhs, 
							                                                               (InputStream) mimeContent);
							com.wm.app.b2b.server.saaj.SOAPMessage wmSaajMessage = (com.wm.app.b2b.server.saaj.SOAPMessage)message;

							javax.mail.internet.ContentType tempContentType = new javax.mail.internet.ContentType(rootContentType.getParameter("type"));
							// For SOAP 1.2 the SOAP Action is the action parameter of the root part's type
							// parameter; for SOAP 1.1 it is the SOAPAction header value.
							if (soapProtocol.equals("SOAP 1.2 Protocol")) { 
								wmSaajMessage.setSoapAction(tempContentType.getParameter("action"));
							} else if (reqHdr != null){
								String soapAction = reqHdr.getFieldValue("SOAPAction");
								// For SOAP 1.1 the SOAPAction header value is used as the SOAP action.
								wmSaajMessage.setSoapAction(soapAction);
							}
							
						} catch (Exception e) {
							JournalLogger.logError(9334, 88);
							throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_ROOT_PART_CONTENT), e);
						}
					} else {
						// This body part will create a SOAP Attachment object. Create the 
						// soap attachment part and add it to the message.
						byte[] content = streamToBytes((InputStream)mimeContent);
						if ((contentType == null) || (contentType.trim().length() == 0)) {
							contentType = DEFAULT_CONTENT_TYPE;
						}
						String cidHdr = getHTTPHeaderValue(mimeHeadersCursor, 
														"Content-Id".toLowerCase());
						// Remove enclosing CID brackets if necessary		    			
						if ((cidHdr != null) && 
							cidHdr.startsWith("<") &&cidHdr.endsWith(">")) {
							// Angle brackets are removed so that Content-Ids match the bare ids in
							// xop:Include hrefs.
							cidHdr = cidHdr.substring(1, cidHdr.length() - 1);
						}
						// Attachments need the root part already parsed; parts before the root
						// are kept and added once the root part has been parsed.
						if (message == null) {
							pendingParts.add(new Object[] {content, contentType, cidHdr});
							continue;
						}
						AttachmentPart attachment = message.createAttachmentPart();
						attachment.setContent(content, contentType);
						attachment.setContentId(cidHdr);
						message.addAttachmentPart(attachment);
					}
				}
			}
			for (Object[] part : pendingParts) {
				AttachmentPart attachment = message.createAttachmentPart();
				attachment.setContent(part[0], (String)part[1]);
				attachment.setContentId((String)part[2]);
				message.addAttachmentPart(attachment);
			}
		} catch (MimeDataException e) {
			JournalLogger.logError(9335, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_MIME_STREAM), e);
		} catch (ParseException e) {
			// Invalid root part Content-type value
			JournalLogger.logError(9330, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_ROOT_PART_CONTENT_TYPE));
		} catch (IOException e) {
			JournalLogger.logError(9335, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.INVALID_MIME_STREAM), e);
		} 
		
		return message;
	}

	/**
	 * Method that serializes the supplied SOAP Message to MTOM XOP SOAP Package. The actual SOAP Message
	 * is the root part, followed by each of its Attachment objects as separate MIME parts.
	 * @param message XOP SOAP package (MTOM)
	 * @return ByteArrayInputStream with SOAP Message in it
	 * @throws SOAPException Exception while performing the serialization
	 */
	public static InputStream serializeXopPackage(SOAPMessage message) throws SOAPException {
		
		MimeData mimeData = null;
		
		String encoding = null;
		
		// Set up outer headers for MimeData using the content type of the message
		IData outerHeaders = IDataFactory.create();
		IDataCursor outerHeadersCursor = outerHeaders.getCursor();
		try {
			mimeData = (MimeData)MimeDataUtil.createMimeMessage(null, null, outerHeaders);
			IDataUtil.put(outerHeadersCursor, "content-type", ((com.wm.app.b2b.server.saaj.SOAPMessage)message).getContentType().toString());
			mimeData.setSubType(outerHeaders);
			
		    // Create the root mime-part (the SOAP Part) and add it to the MIME Message
		    InputStream iStream = null;
			try {
				// Create Byte Array Input Stream out of SOAPMessage
				encoding = ((com.wm.app.b2b.server.saaj.SOAPMessage)message).getContentEncoding();
				// With no content encoding set, the root part is written as UTF-8.
				if (encoding == null) encoding = "UTF-8";
				iStream = new ByteArrayInputStream(message.toString().getBytes(encoding));
			} catch (UnsupportedEncodingException e) {
				JournalLogger.logError(9325, 88);
				throw new SOAPException(bundle.getString(SOAPExceptionBundle.ENCODING_NOT_SUPPORTED), e);
			}
			
			IData rootMimePartHeaders = IDataFactory.create();
			IDataCursor rootMimePartHeadersCursor = rootMimePartHeaders.getCursor();
			IDataUtil.put(rootMimePartHeadersCursor, "content-id", message.getSOAPPart().getContentId());

			MimeDataUtil.addBodyPart(mimeData, 
									 iStream, 
									 ((SOAPPart)message.getSOAPPart()).getContentType().toString(), 
									 DEFAULT_CONTENT_TRANSFER_ENCODING, 
									 null, true, false, rootMimePartHeaders, 
								     false);
			
			// Clean after adding the SOAP Part as a MIME message part
			rootMimePartHeadersCursor.destroy();

			// Iterate over the attachments
			Iterator attachments = message.getAttachments();			
			while (attachments.hasNext()) {
				AttachmentPart attachment = (AttachmentPart) attachments.next();
				// Attachment content is cast to a byte array, as set by
				// createAttachmentAndReplaceBase64DataWithIncludeElement and
				// deserializeXopPackage.
				iStream = new ByteArrayInputStream((byte [])attachment.getContent());
				IData mimePartHeaders = IDataFactory.create();
				IDataCursor mimePartHeadersCursor = mimePartHeaders.getCursor();
				// Content-Ids are stored bare and wrapped in angle brackets in the MIME header,
				// the reverse of the stripping during deserialization.
				IDataUtil.put(mimePartHeadersCursor, "content-id", "<" + attachment.getContentId() + ">");
					
				// Each attachment is added as a binary MIME part with its Content-Type and Content-Id
				MimeDataUtil.addBodyPart(mimeData, iStream, attachment.getContentType(), 
										 DEFAULT_CONTENT_TRANSFER_ENCODING, null, 
										 true, false, mimePartHeaders, false);
			}
			
			return new ByteArrayInputStream(MimeDataUtil.getEnvelopeStream(mimeData, null, true).getBytes());
		} catch (IOException e) {
			JournalLogger.logError(9326, 88);
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_MIME_SERIALIZE), e);
		}
	}

	/**
	 * Method that converts supplied stream to a byte array
	 * @param is InputStream with data
	 * @return bytes array
	 */
    public static byte[] streamToBytes(InputStream is) {
		// Create output buffer
    	byte[] b = new byte[8192];
    	ByteOutputBuffer out = new ByteOutputBuffer();
    	
    	try {
    		int read;
    		// Reading stops at the first read returning 0 or less; an IOException returns an empty
    		// array and drops the data read so far.
    		while ((read = is.read(b)) > 0) {
    			out.write(b, 0, read);
    		}
    	} catch (IOException ioe) {
    		return new byte[0];
    	}
    	
    	return out.toByteArray();
    }
	
    /**
     * Method that returns a String header value when given a key. If no value is found,
     * then null is returned. The key is first looked up as given and then compared
     * case-insensitively against all keys of the cursor.
     * @param cursor The IData cursor that contains the HTTP headers
     * @param key Name of the header value
     * @return String value of the supplied header
     */
    public static String getHTTPHeaderValue(IDataCursor cursor, String key) {
    	if ((cursor == null) || (key == null)) {
    		return null;
    	}
    	String value = IDataUtil.getString(cursor, key);
    	if (value != null) {
    		return value;
    	}
    	// The exact lookup comes first; otherwise all keys are scanned case-insensitively, e.g.
    	// "content-id" finds "Content-Id".
    	if (cursor.first()) {
    		do {
    			String currentKey = cursor.getKey();
    			if (currentKey.equalsIgnoreCase(key)) {
    				return IDataUtil.getString(cursor, currentKey);
    			}
    		} while (cursor.next());
    	}
    	return null;

    }

    /**
     * Method that reads the whole stream and returns a copy of it prefixed with a Content-Type
     * header line and a blank line, so that it can be parsed as a MIME message.
     * @param input The stream from the request to clone
     * @param contentType Content type to put in front of the stream data
     * @return The cloned stream object
     */
	private static ByteArrayInputStream cloneStream(InputStream input, String contentType) throws IOException{
		ByteOutputBuffer out = new ByteOutputBuffer();
		byte[] buffer = new byte[32768];		
        int bytesread;
        // Reads until end of stream, so the whole request body is held in memory before parsing
        // starts.
        while((bytesread = input.read(buffer)) != -1) {
			out.write(buffer, 0, bytesread);
		}
        // The header line plus the blank line make the raw body parseable as a MIME message whose
        // outer Content-Type is the one supplied, so the multipart boundary in that type can be
        // found.
        String cTypeAsString = "Content-Type: " + contentType;
        String newLinesAsString = "\r\n\r\n";
        byte [] cTypeAsBytes = cTypeAsString.getBytes();
        byte [] newLinesAsBytes = newLinesAsString.getBytes();
		byte [] streamAsBytes = out.toByteArray();
		byte [] tempBytes = new byte[cTypeAsBytes.length + newLinesAsBytes.length + streamAsBytes.length];
		for (int count = 0; count < cTypeAsBytes.length; count++) {
			tempBytes[count] = cTypeAsBytes[count];
		}
		for (int count = cTypeAsBytes.length; count < cTypeAsBytes.length + newLinesAsBytes.length; count++) {
			tempBytes[count] = newLinesAsBytes[count-cTypeAsBytes.length];
		}
		// Copies the stream bytes after the header and blank line; the total length is header + 4
		// + stream bytes, e.g. a 30-byte header line and a 1000-byte body give 1034 bytes.
		for (int count = cTypeAsBytes.length + newLinesAsBytes.length; count < cTypeAsBytes.length + newLinesAsBytes.length + 
			streamAsBytes.length; count++) {
			tempBytes[count] = streamAsBytes[count - cTypeAsBytes.length - newLinesAsBytes.length];
		}		
		ByteArrayInputStream output = new ByteArrayInputStream(tempBytes);
		out = null;
		buffer = null;
		return output;
	}
	
}
