/*
 * Converts between SOAP messages and IData documents, with subclasses supplying the payload lookup
 * through getPayload. Decoding checks its inputs, clones the record, takes the payload and passes
 * it through decodeElement and internalDecodeNode to SoapUtil.convertXMLToIData. Encoding wraps
 * the record, either in the configured root element or in a temporary wrapper. It then converts
 * the result through encodeNode, and createSOAPResponse places it in a new message body. The flags
 * set through the setters (provider side, WSDL-first, wrapped arrays, QName encoding) decide how
 * records are cloned and wrapped, so they must be set before encode or decode is called.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.NamespaceUtil;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.soap.MimeHeaders;

public abstract class LiteralCoder implements ISoapCoder, CoderConstants
{	
	/**
	 * Its ordinal indexes SOAP_CODER_NAMES to name the coder in every error message, and
	 * encodeElement compares it with document_literal to decide root-element nillability.
	 */
	protected CoderConstants.STYLE_USE type;
	/**
	 * Defaults to the platform file encoding. It is passed to convertIDataToXMLNode, and its IANA
	 * name becomes the Content-Encoding header of created messages.
	 */
	private String encoding = EncUtil.getFileEncoding();
	private String protocol;
	/**
	 * While null, encodeElement uses the record name or a temporary wrapper. Once set, bodies and
	 * record-less headers are wrapped in an element with this local name and namespace.
	 */
	private QName rootElementName;
	private boolean providerSideCoder = false;
	/**
	 * Replaced by a fresh vector at the start of every decodeElement and encodeElement call. It is
	 * filled by addWrappersForArrayTypes and passed to convertXMLToIData.
	 */
	private Vector<String> stringTables = new Vector<String>();
	private boolean wsdlFirstProvider = false;
	private boolean wsdlFirstProviderCreatedFromISGeneratedWSDL = false;
	private boolean is71xRuntime = false;
	private ArrayList<NSName> userAddedRecords = new ArrayList<NSName>();
	/**
	 * Array wrappers are added or removed only when this is set, the coder is provider-side and it
	 * is not a WSDL-first provider.
	 */
	private boolean wrappedArray = false;
	private boolean isEncodeQName = true;
	
	
	public LiteralCoder(CoderConstants.STYLE_USE type, String protocol)
	{
		this.type = type;
		this.protocol = protocol;
		this.rootElementName = null;
		this.providerSideCoder = false;
	}
	
	public void addUserAddedRecord(NSName nsr)
	{
		// The contains check makes the list hold each NSName once, so adding an equal name a
		// second time has no effect.
		if (userAddedRecords.contains(nsr))
			return;
		else
			userAddedRecords.add(nsr);
	}

	/**
	 * Read only during decoding, where it is handed to convertXMLToIData; encoding ignores it.
	 */
	public boolean isIs71xRuntime() {
		return is71xRuntime;
	}

	public void setIs71xRuntime(boolean is71xRuntime) {
		this.is71xRuntime = is71xRuntime;
	}

	/**
	* Decode a SOAP message.
	* @param message - SOAP message to decode.
	* @param record - metadata describing the SOAP message.
	* @return IData object that contains the request fields.
	* @throws SoapCoderRuntimeException - Error decoding the SOAP message.
	*/
	public IData decode(SOAPMessage message, NSRecord record) throws SoapCoderRuntimeException
	{
		if (SoapUtil.isDebug())
		{
			JournalLogger.logDebugPlus(26, 88, new Object[]{"SOAPMessage", message != null ? message.toString() : ""});
			JournalLogger.logDebugPlus(26, 88, new Object[]{"NSRecord", record != null ? record.toString() : ""});
		}

		// Runs after the debug logging, so a null argument is still logged as an empty string
		// before the exception.
		if (record == null || message == null)
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
					SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, "", 
					new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]});
		
		// provider-side coders decode against a deep clone of the record, others against a clone
		if (isProviderSideCoder() == true)
			record = (NSRecord) record.deepClone();
		else
			record = (NSRecord) record.clone();
		
		// A null payload yields an empty IData rather than an error.
		Node payload = getPayload(message);

		if (payload == null)
			return IDataFactory.create();

		// Passes false because the record was already cloned above; only the header path clones
		// inside decodeElement.
		IData output = decodeElement((ElementNode)payload,record,false);
		if (SoapUtil.isDebug())
			JournalLogger.logDebugPlus(27, 88, new Object[]{output.toString()});
		return output;
	}
	
	public IData decodeHeaderElement(ElementNode soapElem, NSRecord record) throws SoapCoderRuntimeException
	{
		return decodeElement(soapElem, record,true);
	}

	/**
	 * Shared by body and header decoding. A null element gives an empty IData, and a null record
	 * falls back to schema-less XML conversion.
	 */
	private IData decodeElement(ElementNode soapElem, NSRecord record,boolean isForHeader)
			throws SoapCoderRuntimeException 
	{
		if (soapElem == null) 
		{
			return IDataFactory.create();
		}
		if (record == null) 
		{
			try 
			{
				return SoapUtil.convertXMLToIData(soapElem);
			}
			catch(Exception e)
			{
				// Only the message of the failure is kept in the new exception.
				throw new SoapCoderRuntimeException(e.getLocalizedMessage());
			}
		}
	
		// Headers arrive here without the cloning that decode performs, so they are cloned here
		// with the same depth rule.
		if (isForHeader == true)
		{
			if (isProviderSideCoder() == true)
				record = (NSRecord) record.deepClone();
			else
				record = (NSRecord) record.clone();
		}
		
		stringTables = new Vector<String>();
		
		// Wrappers are added to the record before conversion and removed from the output
		// afterwards under the same condition, so callers see plain arrays; changing one test
		// without the other leaves the output wrapped.
		if (isProviderSideCoder() && !wsdlFirstProvider && wrappedArray)
		{
			SoapUtil.addWrappersForArrayTypes(record, stringTables, NamespaceUtil.getNsDecls(record), new ArrayList<NSName>());
		}
		
		IData output = internalDecodeNode(soapElem, record);

		if (isProviderSideCoder() && !wsdlFirstProvider && wrappedArray)
			SoapUtil.removeWrappersForArrayTypes(output);

		return output;
	}
	
	/**
	 * Decodes a single body element.
	 * Note: The record is not cloned in this method.
	 */
	public IData decodeNode(ElementNode payload, NSRecord record)
	{
		// Uses whatever stringTables the last decodeElement or encodeElement call left behind,
		// since no fresh table is made here.
		return internalDecodeNode(payload, record);
	}
	
	private IData internalDecodeNode(ElementNode payload, NSRecord record)
	{
		IData output = null;
		
		try 
		{
			output = SoapUtil.convertXMLToIData(
					payload,
					record,
					isProviderSideCoder(),
					isWsdlFirstProvider(),
					is71xRuntime,
					stringTables);
		} 
		catch (WMDocumentException e) 
		{
			if (SoapUtil.isDebug()) 
				e.printStackTrace();
			
			// Document errors are wrapped as they are; any other failure is wrapped below as
			// NO_SOAPMSG_TO_ISDOC, naming this coder type.
			throw new SoapCoderRuntimeException(e);
		} 
		catch (Exception e) 
		{
			if (SoapUtil.isDebug())
				e.printStackTrace();
			
			throw new SoapCoderRuntimeException( 
				new LocalizedException("com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle",
					SoapCoderRuntimeExceptionBundle.NO_SOAPMSG_TO_ISDOC, 
					e, 
					new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]},
					null));
		}
		
		return output;
	}
	

	/**
	* Encode a SOAP message.
	* @param document - IData document to encode.
	* @param record - IData metadata describing the SOAP message.
	* @return SOAPMessage that contains the response fields.
	* @throws SoapCoderRuntimeException - Error encoding SOAP message.
	*/
	public SOAPMessage encode(IData document, NSRecord inputRecord, NSRecord record) throws SoapCoderRuntimeException {		
		//ignore inputRecord 
		return encode(document, record);
	}
	
	/**
	 * Both arguments are required. The document is encoded as a body element (true below) and then
	 * placed in a new message built for the current protocol.
	 */
	public SOAPMessage encode(IData document, NSRecord record) throws SoapCoderRuntimeException 
	{
		if (SoapUtil.isDebug())
		{
			JournalLogger.logDebugPlus(24, 88, new Object[]{"IData", document != null ? document.toString() : ""});
			JournalLogger.logDebugPlus(24, 88, new Object[]{"NSRecord", record != null ? record.toString() : ""});
		}

		if (document == null)
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
				SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, "", 
				new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]});

		if (record == null)
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
				SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, "", 
				new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]});
		
		Node encodedNode =encodeElement(document,record,true);
		SOAPMessage response = createSOAPResponse(encodedNode);
		if (SoapUtil.isDebug())
			JournalLogger.logDebugPlus(25, 88, new Object[]{response});
		return response;
	}

	public ElementNode encodeHeaderElement(IData document, NSRecord record) throws SoapCoderRuntimeException 
	{
		if (document == null)
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
				SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, "", 
				new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]});
		if (record == null)
		{
			try 
			{
				// With a root element name, an empty open record lets encodeElement wrap any
				// fields of the document; without one, the document is converted schema-less.
				if(getRootElementName() != null){
					// encode against an open record in the current namespace
					record = new NSRecord(Namespace.current());
					record.setClosed(false);
					return encodeElement(document,record,false);
				}
				return SoapUtil.convertIDataToXMLNode(document,
														encoding,
														isEncodeQName());
			}
			catch(Exception e)
			{
				throw new SoapCoderRuntimeException(e.getLocalizedMessage());
			}
		}
		
		return encodeElement(document,record,false);
	}

	/**
	 * Clones the record before adding array wrappers, so the caller's record is not changed by
	 * that step. Unlike decoding, a WSDL-first provider gets only a shallow clone here.
	 */
	private ElementNode encodeElement(IData document, NSRecord record, boolean isEncodingBody)
	{
		if (isProviderSideCoder()&& !wsdlFirstProvider) {
			record = (NSRecord) record.deepClone();
		}
		else {
			record = (NSRecord) record.clone();
		}
		
		stringTables = new Vector<String>();
		
		if (isProviderSideCoder() && !wsdlFirstProvider && wrappedArray)
		{
			SoapUtil.addWrappersForArrayTypes(record, stringTables, NamespaceUtil.getNsDecls(record), new ArrayList<NSName>());
			// The document is also adjusted so its arrays match the wrappers just added to the
			// record.
			SoapUtil.addWrappersForArrayTypes(document, record);
		}
		
		if(getRootElementName() != null){
			// wrap the record in the root element and encode through the wrapper
			String rootPrefix = "ser-root";
			boolean isNillable = true;
			if (isEncodingBody) {
				if (type == CoderConstants.STYLE_USE.document_literal) {
					// The root is non-nillable only for a document_literal body on a provider that
					// is not WSDL-first, or on a WSDL-first provider built from IS-generated WSDL.
					// For example, a consumer-side document_literal body keeps nillable true, and
					// a header always does, using the prefix HDR.
					if ((isProviderSideCoder() && !this.isWsdlFirstProvider())
																||
						(isWsdlFirstProvider() && isWsdlFirstProviderCreatedFromISGeneratedWSDL())
						)
					{ 
						isNillable = false;
					}
				}
			} else {
				rootPrefix = "HDR";
			}
			
			NSRecord rootElemRecord = SoapUtil.wrapRecord(
					record,
					rootPrefix,
					getRootElementName().getNCName(),
					getRootElementName().getNamespace(),
					isNillable);
			// The document is placed under the wrapper's first field name, so the converter emits
			// the root element with the document's fields inside it.
			return encodeNode(
					IDataFactory.create( new Object[][]{ { rootElemRecord.getField(0).getName(), document }} ), 
					rootElemRecord);
		}
		NSRecord rootElemRecord = new NSRecord(Namespace.current());
		//Need to wrap the record so that the convertIDataToXMLNode method doesn't throw exception
		String wrapperFieldName = record.getName();
		// A name of only spaces trims to length zero and takes the temporary-wrapper path, just
		// like a null name.
		if (wrapperFieldName != null && wrapperFieldName.trim().length() != 0)
		{
			rootElemRecord.addField(record);
		}
		else
		{
			rootElemRecord = SoapUtil.wrapRecord(
					record,
					null,
					"__T_E_M_P__W_R_A_P_P_E_R__E_L_E_M_E_N_T__",
					null);
			wrapperFieldName=rootElemRecord.getField(0).getName();
		}
		
		ElementNode wrapperElement =  encodeNode(
				IDataFactory.create( new Object[][]{ { wrapperFieldName, document }}), 
				rootElemRecord);
		
		// The converted wrapper is handed to SoapUtil.unwrapElement, and its result is what
		// callers receive as the encoded element.
		return SoapUtil.unwrapElement(wrapperElement);
	}
	
	public ElementNode encodeNode(IData val, NSRecord field) throws SoapCoderRuntimeException
	{
	    ElementNode n = null;
	    
		// A null document or record returns null without raising an exception.
		if ((val == null) || (field == null))
		{
			return n;
		}
		
		try
		{
			n = SoapUtil.convertIDataToXMLNode(
					val,
					field,
					isProviderSideCoder(),
					isWsdlFirstProvider(),
					encoding,
					isEncodeQName());
		}
		catch (WMDocumentException e)
		{
			throw new SoapCoderRuntimeException(e);
		}
		catch (Exception e2)
		{
			// Any failure other than a document error is reported as NO_ISDOC_TO_XMLSTR, naming
			// this coder type.
			throw new SoapCoderRuntimeException(
				new LocalizedException("com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle",
					SoapCoderRuntimeExceptionBundle.NO_ISDOC_TO_XMLSTR, 
					e2, 
					new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]},
					null));
		}		
	    
		return n;
	}
	
	/**
	* Create a SOAP message from the xml data.
	* @param nodeVal - Node document.
	* @return SOAPMessage.
	* @throws SoapCoderRuntimeException - Error creating SOAP Message.
	*/
	private SOAPMessage createSOAPResponse(Node nodeVal) 
	{
		SOAPMessage response = null;
		
		try
		{
			MimeHeaders mhs = new MimeHeaders();
			// The header carries the IANA form of the configured encoding, and the factory is
			// chosen by the protocol field.
			mhs.addHeader("Content-Encoding", EncodingNames.getIANAName(encoding));
			response = (SOAPMessage) MessageFactory.newInstance(protocol).createMessage(mhs, null);
		}
		catch (Exception ex)
		{
			throw new SoapCoderRuntimeException(
			new LocalizedException("com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle",
				SoapCoderRuntimeExceptionBundle.CANT_CREATE_SOAP_MESSAGE, 
				ex, 
				new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]},
				null));
		}
		
		// A factory that returns null is reported as CANT_CREATE_SOAP_MESSAGE, just as a factory
		// that throws is.
		if (response == null)
			throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
				SoapCoderRuntimeExceptionBundle.CANT_CREATE_SOAP_MESSAGE, "", 
				new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]});

		try
		{
			// A null node leaves the message with an empty body.
			if (nodeVal != null)
				response.addBodyElement(nodeVal);
		}
		catch (SoapCoderRuntimeException exc)
		{
			// Rethrown unchanged so it is not wrapped a second time as CANT_ADD_BODY_ELEMENT.
			throw exc;
		}
		catch (Exception exc)
		{
			throw new SoapCoderRuntimeException(
			new LocalizedException("com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle",
				SoapCoderRuntimeExceptionBundle.CANT_ADD_BODY_ELEMENT, 
				exc, 
				new Object[]{CoderConstants.SOAP_CODER_NAMES[type.ordinal()]},
				null));
		}

		return response;
	}
	
	/**
	* Retrieve the payload of a SOAP Message.
	* @param message - SOAP message to parse.
	* @return Node payload.
	*/
	public abstract Node getPayload(SOAPMessage message);
	
	/**
	* Set encoding for encode.
	* @param encoding - encoding to use.
	*/
	public void setEncoding(String encoding) 
	{
		this.encoding = encoding;
	}
	
	/**
	* Set protocol for encode.
	* @param protocol - protocol to use.
	*/
	public void setProtocol(String protocol)
	{
		// Read by createSOAPResponse to pick the MessageFactory, so it must be set before encode
		// builds a message.
		this.protocol = protocol;
	}
	
	/**
	* Retrieve character encoding.
	* @return String encoding.
	*/
	public String getEncoding() 
	{
		return this.encoding;
	}
	
	/**
	* Retrieve protocol.
	* @return String protocol.
	*/
	public String getProtocol()
	{
		return this.protocol;
	}

	/**
	* Is the encoder being used as a server encoder.
	* @param isProviderSideCoder - true or false.
	*/
	public void setProviderSideCoder(boolean isProviderSideCoder) 
	{
		// Controls deep versus shallow record cloning, array-wrapper handling and root
		// nillability. The value is also handed to the XML converters.
		this.providerSideCoder = isProviderSideCoder;
	}

	/**
	* Retrieve server encoding state.
	* @return boolean isProviderSideCoder.
	*/
	public boolean isProviderSideCoder() 
	{
		return providerSideCoder;
	}
	   
	public void setLegacyCall(boolean isLegacyCall) {
		// not applicable
	}

	public boolean isLegacyCall() {
		// not applicable
		return false;
	}
	
	public void setWrappedArray(boolean isWrappedArrays) {
      this.wrappedArray = isWrappedArrays;
    }
    
	public boolean isWrappedArray () {
      return this.wrappedArray;
    }

	/**
	 * Passed to both the schema-based and the schema-less convertIDataToXMLNode calls.
	 */
	public void setEncodeQName(boolean isEncodeQName) {
		this.isEncodeQName = isEncodeQName;
	}

	public boolean isEncodeQName() {
		return isEncodeQName;
	}

	public void setUseXMLDeclaration(boolean use)
	{
		// not applicable
	}
	
	public void setUseUTF8(boolean use)
	{
		// not applicable
	}

	public void setUseMultiReferences(boolean use)
	{
		// not applicable
	}
	
	public void setMakeItPretty(boolean makeItPretty)
	{
		// not applicable
	}
	
	/**
	 * Writes nothing to the stream and returns normally.
	 */
	public void encode(OutputStream os, IData data, NSRecord record, QName root, Name aURI) throws IOException, SoapCoderRuntimeException {
		// not applicable
	}
	
	public void encode(OutputStream os, IData data, NSRecord InputRecord, NSRecord record, QName root, Name aURI) throws IOException, SoapCoderRuntimeException {
		// not applicable
	}
	
	protected Document xmlStringToXMLNode(String xmldata, String encodedURL, String encoding, boolean expandDTD, boolean isXml) 
									throws WMDocumentException, Exception
	{
		Document node = null;
		// Both branches convert the encoding name to its IANA form; only the XML case passes the
		// extra flag to the Document constructor.
		if (isXml)
		{
			node = new Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD, isXml);
		}
		else
		{
			node = new Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD);
		}
		return node;
	}
	protected ElementNode getElementNode(Document doc) throws WMDocumentException, Exception
	{
		// A null document gives a null element.
		if (doc == null)
			return null;
		
		// The document is fully loaded before its first element is read and cast to ElementNode.
		doc.completeLoad();
		return (ElementNode)doc.getFirstElement();
	}

	public QName getRootElementName() {
	    return rootElementName;
	}

	/**
	 * The value applies to record-less header encoding as well as to response bodies.
	 */
	public void setRootElementName(QName responseName) {
	    this.rootElementName = responseName;
	}

	public boolean isWsdlFirstProvider() {
	    return wsdlFirstProvider;
    }

	public void setWsdlFirstProvider(boolean isWsdlFirstProvider) {
	    // When set, encodeElement and decodeElement skip array wrappers, and encoding uses a
	    // shallow clone. The flag also changes the nillability rule for document_literal bodies.
	    this.wsdlFirstProvider = isWsdlFirstProvider;
    }

	/* (non-Javadoc)
     * @see com.wm.app.b2b.server.soap.coder.ISoapCoder#isWsdlFirstProviderCreatedFromISGeneratedWSDL()
     */
    public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL() {
        // Read only by encodeElement, where together with the WSDL-first flag it makes a
        // document_literal body root non-nillable.
        return wsdlFirstProviderCreatedFromISGeneratedWSDL;
    }

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.soap.coder.ISoapCoder#setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean)
     */
    public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL) {
        this.wsdlFirstProviderCreatedFromISGeneratedWSDL =isWsdlFirstProviderCreatedFromISGeneratedWSDL;
    }
}
