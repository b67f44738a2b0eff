/*
 * Builds a WSD definition for one namespace service from an IData request that gives the service
 * name, an optional target namespace, a protocol entry and sources for the input and output
 * messages. generateWSD runs a fixed sequence. It resets the collections, binds the current
 * namespace, reads the target namespace and protocol type, then builds messages, bindings and
 * services. Each later step reads instance fields set by an earlier one: protocol_info,
 * protocol_type, tns, the component-name fields, curr_Folder and curr_Binding. The steps cannot be
 * reordered, and concurrent calls on one instance would mix state. The collected components are
 * copied into typed arrays and passed to WSD.create.
 */
package com.wm.app.b2b.ws.wsdl;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.wsdl.resources.FlowBuilderMessageBundle;
import com.wm.app.b2b.ws.wsdl.resources.WSDTranslatorMessageBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDException;
import com.wm.util.NCName;
import com.wm.util.QName;
import com.wm.util.TypeName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WSDTranslator
{
	/**
	 * When false, debug() prints nothing and getClass drops a ClassNotFoundException without
	 * printing its trace.
	 */
	private static boolean debug = false;

	/**
	 * Reset by initialize on every generateWSD call; the two Hashtables are keyed by component
	 * QName and the Vectors keep insertion order until toArray copies them out.
	 */
	Hashtable _service ;
	Hashtable _binding ;
	Vector _msg ;
	Vector _folder ;
	Vector _extElements ;

	String _defName ;
	String _targetNameSpace ;
	QName _defQName ;

	// Protocol_type
	static final int HTTP_GET = 0;
	/**
	 * setProtocolType maps the request's type string, compared case-insensitively, to these codes:
	 * http-get, http-post, soap-msg and soap-rpc; any other string throws, so protocol_type always
	 * holds one of the four after it returns.
	 */
	static final int HTTP_POST = 1;
	static final int SOAP_MSG = 2;
	static final int SOAP_RPC = 3;
	
	/**
	 * data is the request given to generateWSD; protocol_info is the first entry of its "protocol"
	 * array and is read again by createMessages, createBindings and createServices.
	 */
	IData data ;
	IData protocol_info ;
	int protocol_type ;
	/**
	 * Target namespace used for every message, port type, binding and service QName; stays null
	 * when the request has no String "targetNamespace".
	 */
	String tns ;
	Namespace ns ;
	/**
	 * curr_Folder is set by createMessages and consumed by the binding builders; curr_Binding is
	 * set by them and consumed by createServices; curr_universalName is set only on the SOAP
	 * paths.
	 */
	Folder curr_Folder ;
	Binding curr_Binding ;
	QName curr_universalName ;
	/**
	 * Filled only on the HTTP_POST path when the input carries "contentType";
	 * createBindingForHttpProtocol throws if it is still null under HTTP_POST.
	 */
	String inputContentType;

	/**
	 * Set by setWSDLComponentNames from the service's name; all are derived from one interface
	 * prefix plus a fixed suffix.
	 */
	String serviceName ;
	String portName ;
	String bindingName ;
	String folderName ;
	String operName ;
	String defName ;

	/**
	 * Start as the operation name plus "Input"/"Output" and may gain leading underscores to avoid
	 * clashing with signature field names.
	 */
	String inputMessage ;
	String outputMessage ;
	
	/**
	 * System property read on each SOAP_MSG message build; only the exact string "false" turns off
	 * the namespace checks, and an absent or any other value keeps them on.
	 */
	public static final String ENFORCE_NS_KEY = "watt.server.wsdl.enforceSOAPMsgPartNS";
	/*
	* generateWSD
	* This below part will generate WSDLs
	*/
	public WSD generateWSD( IData input ) throws WSDException
	{
		// Must run first so a reused instance does not carry components from an earlier call into
		// this result.
		this.initialize() ;
		data = input ;
		debug( "WSDTranslator.generateWSD got:" + input  ) ;
		// ns must be bound before createMessages, because getService and
		// createMessageFromDocumentType look nodes up in it.
		setCurrentNamespace() ;
		debug( "WSDTranslator.generateWSD done setCurrentNamespace" ) ;
		setTargetNamespace() ;
		debug( "WSDTranslator.generateWSD done setTargetNamespace" ) ;
		// Sets protocol_info and protocol_type, which every following step reads.
		setProtocolType() ;
		debug( "WSDTranslator.generateWSD done setProtocolType" ) ;
		// Also resolves the service, sets the component names and creates curr_Folder, so it must
		// precede createBindings.
		createMessages() ;
		debug( "WSDTranslator.generateWSD done createMessage" ) ;
		createBindings() ;
		debug( "WSDTranslator.generateWSD done createBindings" ) ;
		// Needs curr_Binding from createBindings to attach each port.
		createServices() ;
		debug( "WSDTranslator.generateWSD done createServices" ) ;

		// copy collections -> arrays
		Service []svc_ary = (Service[])toArray( _service, this.getClass("com.wm.lang.wsdl.Service")) ;
		Binding []binding_ary = (Binding[])toArray( _binding, this.getClass("com.wm.lang.wsdl.Binding")) ;
		Message []msg_ary = (Message[])toArray( _msg, this.getClass("com.wm.lang.wsdl.Message")) ;
		Folder []folder_ary = (Folder[])toArray( _folder, this.getClass("com.wm.lang.wsdl.Folder")) ;
		ExtendedElement []ee = (ExtendedElement[])toArray( _extElements, this.getClass("com.wm.lang.wsdl.ExtendedElement")) ;
		debug( "WSDTranslator.generateWSD done settingup vars" ) ;

		// defName is the interface prefix chosen in setWSDLComponentNames.
		return WSD.create( svc_ary, binding_ary, msg_ary, folder_ary, ee, defName, tns ) ;
	}

	/**
	 * Name fields and the curr_ fields are not reset here; each run overwrites them before use.
	 */
	private void initialize() {
		_service = new Hashtable() ;
		_binding = new Hashtable() ;
		_msg = new Vector() ;
		_folder = new Vector() ;
		_extElements = new Vector() ;
		tns = null ;
		inputContentType = null ;
	}

	/**
	 * Combines the service's interface name and node name into a type-name URI via
	 * TypeName.createURI; every message of the call carries this URI.
	 */
	private String getTypeNameUri( NSService svc ) {
		String serviceName = svc.getNSName().getNodeName().toString() ;
		String path = svc.getNSName().getInterfaceName().toString() ;
		return TypeName.createURI( path, serviceName ) ;
	}

	/**
	 * Builds a message around an existing document type named by the String under "nsRecord". It
	 * returns null when that key is absent or its value is not a String, and the caller then falls
	 * back to an empty message. It throws if the name is malformed, resolves to nothing, or
	 * resolves to a node that is not a record. The message has no parts; the record itself carries
	 * the content.
	 */
	private Message createMessageFromDocumentType( IData aData, String msgName, String typeNameURI, int protocol_type ) throws WSDException {
		IDataCursor cur = aData.getCursor() ;
		Object o = null ;
		NSRecord nsRec ;
		Message msg = null ;

		if( cur.first( "nsRecord" )) {
			o = cur.getValue() ;
			if( o != null && o instanceof String ) {
				String docTypeName = (String)o ;
				// validate format
				String tmp = NSName.validateName( docTypeName ) ;
				if( tmp != null ) 
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_DOCUMENT_TYPE_FORMAT,
							"", docTypeName );
				NSNode nsn = ns.getNode( docTypeName ) ;
				if( nsn == null ) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_DOCUMENT_TYPE,
							"", docTypeName );
				}
				if( !nsn.getNodeTypeObj().equals( NSRecord.TYPE ) ) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_DOCUMENT_TYPE,
							"", docTypeName );
				}
				nsRec = (NSRecord)nsn ;
				// For SOAP_MSG the record forms the literal body, so its top-level fields may not
				// be arrays and, unless the property disables it, each must carry an XML
				// namespace.
				if( protocol_type == SOAP_MSG ) {
					// Body cannot contain arrays
					if( partsHaveArray( nsRec )) {
						throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.SOAP_MSG_IN_TOP_LEVEL_LIST,
								"", docTypeName );
					}
					boolean enforceNS = true;
					String enforceNSStr = System.getProperty(ENFORCE_NS_KEY);
					if(enforceNSStr != null && enforceNSStr.equals("false"))
						enforceNS = false;
					if(enforceNS) {
						// A record with no fields passes, because the namespace rule is only
						// applied when getFieldCount() is positive.
						if ( nsRec.getFieldCount() > 0 && !partsHaveNSName( nsRec )) {
							throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.SOAP_MSG_IN_DOC_TYPE_MISSING_NS,
								"", docTypeName );
						}
					}

				}

				QName qname = QName.create( tns, msgName ) ;
				msg = Message.create( qname, null ) ;
				msg.setNSRecord( nsRec ) ;
		        msg.setTypeNameURI( typeNameURI ) ;
	         	// HTTP output documents get the GET/POST flag so they are described for the HTTP
	         	// bindings.
	         	if( protocol_type == HTTP_POST || protocol_type == HTTP_GET )
		        	msg.setUseHttpGetPost( true ) ;
			} else {
				debug( "Not a valid NSRecord specified" ) ;	
			}
		}
		cur.destroy();
		return msg ;
	}

	/**
	 * Takes the service signature's input record when input is true, otherwise its output record.
	 * It returns null when there is no signature, the record is null, or the record has no fields,
	 * so callers substitute an empty message. On HTTP protocols it rejects non-simple fields,
	 * namespaced fields and field names that are not valid NCNames.
	 */
	private Message createMessageFromSignature( NSService nsSvc, String msgName, String typeNameURI, boolean input, int protocol_type ) throws WSDException {
		NSRecord nsRec = null ;
		Message msg = null ;
		if( nsSvc.getSignature() != null ) {
			if( input ) 
				nsRec = nsSvc.getSignature().getInput() ;
			else 
				nsRec = nsSvc.getSignature().getOutput() ;
			if ( nsRec != null && nsRec.getFieldCount() > 0 ) {
				// An unnamed record takes the message name, e.g. "svcInput", so it has a name when
				// used in the message.
				if( nsRec.getName() == null ) {
					nsRec.setName( msgName ) ;  
				}
				if( protocol_type == HTTP_POST || protocol_type == HTTP_GET ) {
					// URL encoding can only carry flat values, so each top-level field must pass
					// containsSimpleTypesOnly.
					if( !containsSimpleTypesOnly( nsRec ))  {
						throw new WSDException( FlowBuilderMessageBundle.class, FlowBuilderMessageBundle.ERROR_URL_ENCODING_NOT_SUPPORTED, "" );
					}
					if( nsRec.getFieldCount() > 0 && partsHaveNSName( nsRec ))
						throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.URL_ENCODING_INPUT_HAS_NS, "" );
					// Throws on the first field name that is not a valid NCName; it returns
					// nothing when all names pass.
					hasBadNCName( nsRec ) ;
				}
				QName qname = QName.create( tns, msgName ) ;
				msg = Message.create( qname, null ) ;
				msg.setNSRecord( nsRec ) ;
	        	msg.setTypeNameURI( typeNameURI ) ;			
	         	// The flag chosen here tells the message which encoding rules apply: GET/POST for
	         	// HTTP, RPC for SOAP_RPC, and neither for SOAP_MSG.
	         	if( protocol_type == HTTP_POST || protocol_type == HTTP_GET ) {
		        	msg.setUseHttpGetPost( true ) ;
	         	} else if( protocol_type == SOAP_RPC ) {
	            		msg.setUseSoapRpc( true ) ;
	         	}
	            
			}
		}
		return msg ;
	}

	/**
	 * Builds a single-part message from an external schema reference under "schema". It reads
	 * "targetNamespace" (the XSD namespace), "xsd" (its location), "type" and a "QName" record
	 * with "namespace" and "localName". For example, type "element" with QName {namespace "urn:a",
	 * localName "Order"} yields one part named "Order" that references element urn:a:Order. It
	 * returns null when "schema" is absent or not an IData.
	 */
	private Message createMessageFromSchema( IData aData, String msgName, String typeNameURI, int protocol_type ) throws WSDException {
		Message msg = null ;
		IDataCursor cur = aData.getCursor() ;
		Object o = null ;
		IData schema = null ;

		String xsd = null ;
		String schema_location = null ;
		String schema_type = null ;

		String localname = null ;
		String namespace = null ;

		if( cur.first( "schema" ) ) {
			o = cur.getValue() ;
			if( o != null && o instanceof IData ) {
				schema = (IData)o ;
				IDataCursor schema_c= schema.getCursor(); 
				// get namespace
				if( !schema_c.first( "targetNamespace" )) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_NAMESPACE,
							"", "targetNamespace" );
				}
				o = schema_c.getValue() ;
				if( o != null && o instanceof String )
					xsd = (String)o ;
				else
					debug( " Invalid input for xsd targetnamespace" ) ;

				// get schema location
				if( !schema_c.first( "xsd" ) ) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_INPUT_FOR_SCHEMA_LOCATION,
							"" );
				}
				o = schema_c.getValue() ;
				if( o != null && o instanceof String )
					schema_location = (String)o ;
				else 
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_INPUT_FOR_SCHEMA_LOCATION,
							"" );
				// get schema_type
				if( !schema_c.first( "type" ) ) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_INPUT_FOR_SCHEMA_TYPE,
							"" );
				}
				o = schema_c.getValue() ;
				if( o != null && o instanceof String )
					schema_type = (String)o ;
				else
					debug( " Invalid input for schema type" ) ;

				// get Qname -- mandatory field
				if( !schema_c.first( "QName" ) ) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_QNAME_FOR_SCHEMA,"" );
				}
				o = schema_c.getValue() ;
				if( o == null || !(o instanceof IData) ) {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_QNAME_FOR_SCHEMA,"" );
				}
					
				IData qNameData = (IData)o ;
				IDataCursor qName_c = qNameData.getCursor() ;
				if( !qName_c.first( "namespace" ) )
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_INPUT_FOR_QNAME_NAMESPACE,"" );
				// Which namespace values are accepted depends on the protocol; a protocol not
				// handled below leaves namespace null.
				o = qName_c.getValue() ;

				if(protocol_type == SOAP_MSG) {
					boolean enforceNS = true;
					String enforceNSStr = System.getProperty(ENFORCE_NS_KEY);
					if(enforceNSStr != null && enforceNSStr.equals("false"))
						enforceNS = false;
					// With enforcement on, a SOAP_MSG literal part needs a String namespace,
					// otherwise the build throws.
					if(enforceNS) {
						if( o != null && o instanceof String ) {
							namespace = (String)o ;
						} else {
							debug(" Invalid input for qname namespace") ;
							throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.SOAP_MSG_IN_SCHEMA_MISSING_NS, 
									"", localname );
						}
					} else {
						// Namespace is optional here
						namespace = (String)o ;
					}
				} else if (protocol_type == HTTP_GET || protocol_type == HTTP_POST) {
					// Namespace is optional
					if( o != null && o instanceof String )
						namespace = (String)o ;
					else
						debug(" Invalid input for qname namespace") ;
				}
				if( !qName_c.first( "localName" ) )
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_LOCAL_NAME_FOR_SCHEMA,"" );
				o = qName_c.getValue() ;
				if( o != null && o instanceof String )
					localname = (String)o ;
				else
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_LOCAL_NAME_FOR_SCHEMA,"" );
			
				// construct
				Part part[] = new Part[1] ;
				// Any type other than "element", compared case-insensitively, is treated as a type
				// reference and fills the part's type QName instead of its element QName.
				if( schema_type.equalsIgnoreCase( "element" )) {
					part[0] = Part.create( localname, QName.create( namespace, localname ), null ) ;
				} else {
					part[0] = Part.create( localname, null, QName.create( namespace, localname ) ) ;
				} 		
					
				QName qname = QName.create( tns, msgName ) ;
				msg = Message.create( qname, part ) ;
				// Records the namespace-to-location pair so the schema can be imported when the
				// WSD is written.
				msg.addXSDUrl( xsd, schema_location ) ;
				msg.setTypeNameURI( typeNameURI ) ;
	         
            			qName_c.destroy() ;
            			schema_c.destroy() ;
			} else {
				debug( " Invalid input for schema"  ) ;
			}
		}
		cur.destroy();
		return msg ;
	}	

	/**
	 * Fallback so the operation always has both an input and an output message, even when the
	 * request or signature supplied none.
	 */
	private Message createEmptyMessage( String localName ) {
		QName qname = QName.create( tns, localName ) ;
		return Message.create( qname, null ) ;
	}	

	/**
	 * Returns null for a null message; callers pass 0 for the input signature and 1 for the output
	 * one, and the signature name is the message's local name.
	 */
	private Signature createSignature( Message msg, int signatureType ) throws WSDException {
		Signature sig = null ;
		if( msg != null ) {
	      	sig = Signature.create( msg, null, signatureType, msg.getQName().getNCName() ) ;
		}
		return sig ;
	}

	/*
	* Helper methods
	*
	*/
	private NSService getService() throws WSDException {
		// Resolves "svcName" from the request to a service node in the current namespace. It
		// throws separate errors when the value is missing or not a String, is badly formatted,
		// names nothing, or names a node of another type.
		String svcName = null ;
		IDataCursor idc = data.getCursor() ;
		Object o = null ;

		// get service from input data
		if( idc.first( "svcName" )) {
			o = idc.getValue() ;
			if( o != null && o instanceof String ) {
				svcName = (String)o ;
			} else {
				throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_SERVICE_NAME,"" );
			}
		} else {
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_SERVICE_NAME,"" );
		}
		// The cursor is released before validation, since only the name string is needed
		// afterwards.
		idc.destroy() ;
		// validate format
		String tmp = NSName.validateName( svcName ) ;
		NSService nsSvc = null ;
		if( tmp != null ) 
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_SERVICE_FORMAT,
					"", svcName );
		NSNode nsn = ns.getNode( svcName ) ;
		if( nsn != null ) {
			if( !nsn.getNodeTypeObj().equals( NSService.TYPE )) {
				throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INCORRECT_SERVICE_TYPE,
						"", svcName );
			}
			nsSvc = (NSService)nsn ;
			return nsSvc;
		} else {
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.SERVICE_NOT_FOUND,
					"", svcName );
		}
	}	

	/*
	 * setWSDLComponentNames
	 * set variable names of all WSDL components
	 */
	private void setWSDLComponentNames( NSService nsSvc, boolean soap ) throws WSDException {
 
		// Derives every WSDL component name from the service. For SOAP the interface name and the
		// universal local name are used. Otherwise the full name is split at its first ':' and
		// dots in the prefix become underscores. For example, "a.b:svc" gives "a_bService",
		// "a_bPort", "a_bBinding", "a_bPortType", operation "svc", definition "a_b", and messages
		// "svcInput"/"svcOutput".
		String svc = null ;
		String ifc = null ;
		String svcName = nsSvc.getNSName().toString() ;

		if( soap ) {  
			// Must run before the name is read, because it fills curr_universalName, deriving one
			// when the service has none.
			this.setCurrentUniversalname( nsSvc ) ;
			// set all WSDL elmtTypes based on universal name
			ifc = nsSvc.getNSName().getInterfaceName().toString() ;
			svc = curr_universalName.getLocalName().toString() ;
		} else {
			int index = svcName.indexOf( ":" ) ;
			svc = svcName.substring( index+1 ) ; 
			ifc = svcName.substring( 0, index ).replace('.', '_' ) ;
		}
		serviceName = ifc + "Service" ;
		portName = ifc + "Port" ;
		bindingName = ifc + "Binding" ;
		folderName = ifc + "PortType" ;
		operName =  svc ;
		defName =  ifc ;

		inputMessage = svc + "Input" ;
		outputMessage =  svc + "Output" ;

		// Check that names are not Duplicated
		// If so, add "_" till unique
		NSSignature sig = nsSvc.getSignature() ;
		if( sig == null )
			return ;
		NSRecord in = null ;
		NSRecord out = null ;
		in = sig.getInput() ;
		out = sig.getOutput() ;
		NSRecord inClone = null ;
		NSRecord outClone = null ;
		if( in != null )
			inClone = (NSRecord)in.deepClone() ;
		if( out != null )
			outClone = (NSRecord)out.deepClone() ;

		// input message
		while( (inClone != null && inClone.find( inputMessage, null, true, true, true ) != null) || 
			(outClone != null && outClone.find( inputMessage, null, true, true, true ) != null) ) {
				inputMessage = "_" + inputMessage ; 
		}
		// output message
		while( (inClone != null && inClone.find( outputMessage, null, true, true, true ) != null) || 
			(outClone != null && outClone.find( outputMessage, null, true, true, true ) != null) ) {
				outputMessage = "_" + outputMessage ; 
		}
	}

	/**
	 * Reads the IData[] under "protocol". Only its first entry is used; it becomes protocol_info,
	 * and its "type" string sets protocol_type. A missing key, a wrong value type, a missing or
	 * non-String type, and an unknown type each throw a distinct error.
	 */
	private void setProtocolType( ) throws WSDException {
		Object o = null ;
		// get binding info
		IDataCursor idc = data.getCursor() ;
		IData [] protocol = null ;
		if( idc.first("protocol") ) {
			o = idc.getValue() ;
			if( o != null && o instanceof IData[] )  {
				protocol = (IData[])o ;
				idc.destroy() ;
				protocol_info = protocol[0] ;
				IDataCursor protocol_c = protocol[0].getCursor();
				String type = null ;
				if( protocol_c.first( "type" )) {
					o = protocol_c.getValue() ;
					if( o != null && o instanceof String ) 
						type = (String)o ;
					else
						throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_PROTOCOL_TYPE, "");
				} else  {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_PROTOCOL_TYPE, "");
				}
				if( type.equalsIgnoreCase( "http-get" )) {
					protocol_type = HTTP_GET ;
				} else if( type.equalsIgnoreCase( "http-post" ) ) {
					protocol_type = HTTP_POST ;
				} else if( type.equalsIgnoreCase( "soap-msg" ) ) {
					protocol_type = SOAP_MSG ;
				} else if( type.equalsIgnoreCase( "soap-rpc" ) ) {
					protocol_type = SOAP_RPC ;
				} else {
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_PROTOCOL_TYPE, "", type);
				}
				protocol_c.destroy() ;
			} else {
				throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_PROTOCOL_INPUT, "");
			}
		} else {
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_BINDING_INFO, "");
		}
	}

	/**
	 * Optional: a missing key or a non-String value leaves tns null, so every later QName is
	 * created with a null namespace.
	 */
	private void setTargetNamespace( ) throws WSDException {
		// get target namespace
 		Object o = null ;
              IDataCursor idc = data.getCursor() ; 
		if( idc.first( "targetNamespace" )) {
			o = idc.getValue() ;
			if( o != null && o instanceof String ) {
				tns = (String)o ;
			} else {
				debug( "targetNamespace is null or not string" ) ;
			}
		}
		idc.destroy() ;
	}

	/**
	 * Binds the namespace used for service and document-type lookups.
	 */
	void setCurrentNamespace() {
		ns = Namespace.current() ;
	}

	/**
	 * Uses the service's own universal name when it has one. Otherwise the namespace is tns joined
	 * to the interface name with exactly one "/", e.g. "urn:ex" and "urn:ex/" both give "urn:ex/I"
	 * for interface I, and the local name is the node name. An empty or null tns gives a null
	 * namespace, which SOAP_RPC binding later rejects.
	 */
	private void setCurrentUniversalname( NSService nsSvc ) throws WSDException  {
		curr_universalName = nsSvc.getUniversalName() ;
		if( curr_universalName == null ) {
			String defaultNS = null ;
			if( tns != null && tns.length() > 0 ) {
				if( tns.endsWith("/") )
					defaultNS = tns + nsSvc.getNSName().getInterfaceName() ;
				else
					defaultNS = tns + "/" + nsSvc.getNSName().getInterfaceName() ;
			}
        	String localName = nsSvc.getNSName().getNodeName().toString() ;
        	curr_universalName = QName.create( defaultNS, localName) ;
		}
	}

	/*
	* createMessages
	*/
	private void createMessages( ) throws WSDException {
		// get protocol/binding info
		String transport = null ;
		// Builds the input and output messages for the chosen protocol, then wraps them in one
		// operation inside a single port type. It reads the optional "input" and "output" records
		// from protocol_info and resolves the service. Each protocol decides which source fills
		// each slot. A slot left empty gets an empty message.
		IData input_id = null ;
		IData output_id = null ;
		Signature input = null ;
		Signature output = null ;
		QName qname = null ;
	
		// Slot 0 holds the input message and slot 1 the output message throughout.
		Message []message = new Message[2] ; 
		IDataCursor protocol_c = protocol_info.getCursor();
		Object o = null ;
		if( protocol_c.first( "transport" ) ) {
			o = protocol_c.getValue() ; 
			if( o != null && o instanceof String ) {
				transport = (String)o ;
			} else {
				debug( "transport is null or not string" ) ;
			}
		} else {
			debug( "transport is not set" ) ;
		}
		if( protocol_c.first( "input" ) ) {
			o = protocol_c.getValue() ; 
			if( o != null && o instanceof IData ) {
				input_id = (IData)o ;
			} else {
				debug( "input is null or not IData" ) ;
			}
		} else {
			debug( "input is not set" ) ;
		}
		if( protocol_c.first( "output" ) ) {
			o = protocol_c.getValue() ; 
			if( o != null && o instanceof IData ) {
				output_id = (IData)o ;
			} else {
				debug( "output is null or not IData" ) ;
			}
		} else {
			debug( "output is not set" ) ;
		}
		protocol_c.destroy() ;
			
		// Service lookup happens after protocol parsing, so protocol errors are reported before
		// service errors.
		NSService nsSvc = getService() ;
	    	String typeNameURI = getTypeNameUri( nsSvc ) ;
		
		// Depending on value of "protocol", the input can be different
		switch ( protocol_type ) {
         	// HTTP GET ignores "input" and always builds the input from the signature; the output
         	// prefers "nsRecord" over "schema" when both are present.
         	case HTTP_GET:
				this.setWSDLComponentNames( nsSvc, false ) ;
         		message[0] = createMessageFromSignature( nsSvc, inputMessage, typeNameURI, true, protocol_type ) ;
			if( output_id != null ) {
				IDataCursor output_c = output_id.getCursor();
		         	if( output_c.first( "nsRecord" ) ) {
					message[1] = createMessageFromDocumentType( output_id, outputMessage, typeNameURI, protocol_type ) ;
 		        	} else if( output_c.first( "schema" ) ) {
					message[1] = createMessageFromSchema( output_id, outputMessage, typeNameURI, protocol_type) ;
               		} else {
		        		debug( "Output message not set" ) ;
               		}
				output_c.destroy() ;
			} else {
	        		debug( "Output message not set" ) ;
			}
			// If input/output are empty - set them to empty message
			if( message[0] == null ) {
				message[0] = createEmptyMessage( inputMessage ) ;
			}
			if( message[1] == null ) {
				message[1] = createEmptyMessage( outputMessage) ;
			}
          		break;
         	// HTTP POST picks the input source from "contentType": urlEncoded uses the signature,
         	// textXml uses nsRecord or schema, and anything else throws. A missing "contentType"
         	// leaves the input empty and inputContentType null.
         	case HTTP_POST:
				this.setWSDLComponentNames( nsSvc, false ) ;
			if( input_id != null ) {
				IDataCursor input_c = input_id.getCursor();
					if( input_c.first( "contentType" ) ) {
						o = input_c.getValue() ;
						if( o == null ) 
							throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_CONTENT_TYPE, "", "null");
						if( !(o instanceof String) ) 
							throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_CONTENT_TYPE, "", o.toString());
						inputContentType = (String)o ;
						if( inputContentType.equalsIgnoreCase( "urlEncoded" )) {
         					message[0] = createMessageFromSignature( nsSvc, inputMessage, typeNameURI, true, protocol_type ) ;
						} else if( inputContentType.equalsIgnoreCase( "textXml" )) {
		         			if( input_c.first( "nsRecord" ) ) {
							message[0] = createMessageFromDocumentType( input_id, inputMessage, typeNameURI, protocol_type ) ;
		        				} else if( input_c.first( "schema" ) ) {
							message[0] = createMessageFromSchema( input_id, inputMessage, typeNameURI, protocol_type) ;
              					} else {
		        					debug( "Input message not set" ) ;
              					}
						} else {
							throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.UNSUPPORTED_CONTENT_TYPE,
									"", inputContentType);
						}
					}
				input_c.destroy() ;
			} else {
	        			debug( "Input message not set" ) ;
			}
			if( output_id != null ) {
				IDataCursor output_c = output_id.getCursor();
		         	if( output_c.first( "nsRecord" ) ) {
					message[1] = createMessageFromDocumentType( output_id, outputMessage, typeNameURI, protocol_type ) ;
 		        	} else if( output_c.first( "schema" ) ) {
					message[1] = createMessageFromSchema( output_id, outputMessage, typeNameURI, protocol_type) ;
               		} else {
		        		debug( "Output message not set" ) ;
               		}
				output_c.destroy() ;
			} else {
	        		debug( "Output message not set" ) ;
			}
			// If input/output are empty - set them to empty message
			if( message[0] == null ) {
				message[0] = createEmptyMessage( inputMessage ) ;
			}
			if( message[1] == null ) {
				message[1] = createEmptyMessage( outputMessage) ;
			}
			break ;
         	// The SOAP document input message is named after the universal local name rather than
         	// inputMessage, so the underscore de-duplication does not apply to it.
         	case SOAP_MSG:
				this.setWSDLComponentNames( nsSvc, true ) ;
			if( input_id != null ) {
				IDataCursor input_c = input_id.getCursor();
		         	if( input_c.first( "nsRecord" ) ) {
					message[0] = createMessageFromDocumentType( input_id, curr_universalName.getLocalName().toString(), typeNameURI, protocol_type ) ;
 		        	} else if( input_c.first( "schema" ) ) {
					message[0] = createMessageFromSchema( input_id, curr_universalName.getLocalName().toString(), typeNameURI, protocol_type) ;
               		} else {
		        		debug( "Input message not set" ) ;
               		}
				input_c.destroy() ;
			} else {
	        		debug( "Input message not set" ) ;
			}
			if( output_id != null ) {
				IDataCursor output_c = output_id.getCursor();
		         	if( output_c.first( "nsRecord" ) ) {
					message[1] = createMessageFromDocumentType( output_id, outputMessage, typeNameURI, protocol_type ) ;
 		        	} else if( output_c.first( "schema" ) ) {
					message[1] = createMessageFromSchema( output_id, outputMessage, typeNameURI, protocol_type) ;
               		} else {
		        		debug( "Output message not set" ) ;
               		}
				output_c.destroy() ;
			} else {
	        		debug( "Output message not set" ) ;
			}
			// If input/output are empty - set them to empty message
			if( message[0] == null ) {
				message[0] = createEmptyMessage( curr_universalName.getLocalName().toString() ) ;
			}
			if( message[1] == null ) {
				message[1] = createEmptyMessage( outputMessage) ;
			}
         		// Document-style messages are marked as not using SOAP arrays, the opposite of the
         		// RPC case below.
         		message[0].setUseSoapArray( false ) ;
         		message[1].setUseSoapArray( false ) ;
			break ;
         	// SOAP RPC builds both messages from the service signature and ignores the request's
         	// "input" and "output" records.
         	case SOAP_RPC:
				this.setWSDLComponentNames( nsSvc, true ) ;
				NSRecord nsRec = null ;
				if( nsSvc.getSignature() != null ) {
					message[0] = createMessageFromSignature( nsSvc, inputMessage, typeNameURI, true, protocol_type ) ;
					message[1] = createMessageFromSignature( nsSvc, outputMessage, typeNameURI, false, protocol_type ) ;
				} 

				// If input/output are empty - set them to empty message
				if( message[0] == null ) {
					message[0] = createEmptyMessage( curr_universalName.getLocalName().toString() ) ;
				}
				if( message[1] == null ) {
					message[1] = createEmptyMessage( outputMessage) ;
				}
         	      // Set message to be array
         	      message[0].setUseSoapArray( true ) ;
         	      message[1].setUseSoapArray( true ) ;
			break ;
		}	

		// Exactly two messages are added per call, in input-then-output order.
		_msg.addElement( message[0] ) ;
		_msg.addElement( message[1] ) ;
		
		// set input/output	signature
		Operation[] oper = new Operation[1] ;
		// Since protocol_type always matches a case, both slots are non-null here and both
		// signatures are created.
		input = createSignature( message[0], 0 ) ;
		output = createSignature( message[1], 1 ) ;
		oper[0] = Operation.create( operName, input, output, null, null, null ) ;  
      		// Kept in curr_Folder because the binding builders attach their binding to this port
      		// type.
      		curr_Folder = Folder.create( QName.create( tns, folderName ), oper ) ;
		_folder.addElement( curr_Folder ) ;
		
	}

	/*
	* createBindings
	*/

	private void createBindings( ) throws WSDException {

		// HTTP bindings need a String "location" from protocol_info for the operation element;
		// SOAP bindings take no location.
		if( protocol_type == HTTP_GET || protocol_type == HTTP_POST ) {
			Object o = null ;

			IDataCursor protocol_c = protocol_info.getCursor();
			String location = null ;
       		if( !protocol_c.first( "location" )) {
				throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_LOCATION_FOR_CGI_BINDING,"") ;	
			}
			o = protocol_c.getValue() ;
			if( o == null || !(o instanceof String) ) {
				throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_LOCATION_FOR_CGI_BINDING,"") ;
			}
			location = (String)o ;
			protocol_c.destroy();

			// Also stores the result in curr_Binding for createServices.
			createBindingForHttpProtocol( location, protocol_type ) ;

		} else if( protocol_type == SOAP_RPC || protocol_type == SOAP_MSG ) { 
			createBindingForSoapProtocol( protocol_type ) ;
	
		} else {
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.UNRECOGNIZED_PROTOCOL,"") ;
		}
	}

	/*
	* createServices
	* 
	*/

	private void createServices( ) throws WSDException {
		// Creates one service named serviceName with one port per entry of the String[] "hosts".
		// Port names are the port prefix plus the index, e.g. two hosts give "a_bPort0" and
		// "a_bPort1". Each port is linked to curr_Binding and carries an address element whose
		// location is that host. An empty array yields a service with no ports.
		String []hosts = null ;
		Vector ports = new Vector() ;

		Object o = null ;

		IDataCursor protocol_c = protocol_info.getCursor();

       		if( !protocol_c.first( "hosts" )) {
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_HOST,"", "hosts") ;	
		}
		o = protocol_c.getValue() ;
		if( o != null && o instanceof String[] ) 
			hosts = (String[])o ;
		else 
			throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_OR_INCORRECT_HOST,"", "hosts") ;
		// The one-slot arrays are reused each iteration; a new ExtendedElement is created per host
		// and toVector builds a fresh Vector for each port.
		ExtendedElement ee[] = new ExtendedElement[1] ;
             	ExtendedAttribute ea[] = new ExtendedAttribute[1] ;
		protocol_c.destroy() ;	
	
		if( protocol_type == HTTP_GET || protocol_type == HTTP_POST ) {
			for( int i = 0 ; i < hosts.length; i++ ) {
				ea[0] = ExtendedAttribute.create( QName.create( null , "location" ) , hosts[i] ) ;
               	// The HTTP binding namespace is used for address elements on GET/POST ports; the
               	// SOAP loop below uses the SOAP namespace instead.
               	ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/http/", "address"), ea, null ) ;
		           	Port port = Port.create( portName+i, curr_Binding, toVector(ee), serviceName  ) ;
					ports.addElement( port ) ;
			}

		} else if( protocol_type == SOAP_RPC || protocol_type == SOAP_MSG ) { 
			for( int i = 0 ; i < hosts.length; i++ ) {
				ea[0] = ExtendedAttribute.create( QName.create( null , "location" ) , hosts[i] ) ;
				ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "address"), ea, null ) ;
				Port port = Port.create( portName+i, curr_Binding, toVector(ee), serviceName  ) ;
				ports.addElement( port ) ;
			} 
		}
		Port []port_ary = (Port[])toArray( ports, this.getClass("com.wm.lang.wsdl.Port")) ;

		Service []service = new Service[1] ;
		service[0] = Service.create( QName.create( tns, serviceName ) , port_ary, null ) ;
		// Keyed by QName like the bindings; with one service per call the Hashtable holds a single
		// entry.
		_service.put( service[0].getQName(), service[0] ) ;
	}

	/*
    	* createBindingForHttpProtocol
    	* create binding element
    	*/

	private void createBindingForHttpProtocol( String location, int protocol_type ) throws WSDException {
		// Builds the HTTP binding. The input content element depends on the verb: urlEncoded for
		// GET, or a MIME content type taken from inputContentType for POST. The output content is
		// always MIME text/xml. The operation element carries location, and the binding element
		// carries the GET or POST verb. The ea and ee arrays are refilled for each element in
		// turn.
		ExtendedElement[] ee = null ;
		Signature input_sig ;
		Signature output_sig ;
		OperationBindingInfo[] oper_info = null ;

  		ExtendedAttribute ea[] = new ExtendedAttribute[1] ;
		ee = new ExtendedElement[1] ;
		// set input signature
		if( protocol_type == HTTP_GET ) {
			// Content
       		   	ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/http/", "urlEncoded" ), null, null ) ;
		} else if( protocol_type == HTTP_POST ) { 
				// createMessages has already thrown for content types other than urlEncoded and
				// textXml, so only null needs checking here.
				if( inputContentType == null )
					throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.INVALID_CONTENT_TYPE, "", "null");
				if( inputContentType.equalsIgnoreCase( "urlEncoded" )) {          
					ea[0] = ExtendedAttribute.create( QName.create( null , "type" ) , "application/x-www-form-urlencoded" ) ;
					ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/mime/", "content"), ea, null ) ;
				} else if ( inputContentType.equalsIgnoreCase( "textXml" )) {
					ea[0] = ExtendedAttribute.create( QName.create( null , "type" ) , "text/xml" ) ;
					ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/mime/", "content"), ea, null ) ;
				}
		}

		input_sig = Signature.create( null, ee, 0, null) ;
		
		// set output signature
		ea[0] = ExtendedAttribute.create( QName.create( null , "type" ) , "text/xml" ) ;
		ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/mime/", "content"), ea, null ) ;
		output_sig = Signature.create( null, ee, 1, null) ;
					
		// operation extended element 
       	ea[0] = ExtendedAttribute.create( QName.create( null , "location" ) , location ) ;
       	ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/http/", "operation"), ea, null ) ;
		oper_info = new OperationBindingInfo[1] ;
		oper_info[0] = OperationBindingInfo.create( operName, input_sig, output_sig, null, null, ee ) ;

		// set binding extended element
		if( protocol_type == HTTP_GET ) {
       		    	ea[0] = ExtendedAttribute.create( QName.create( null , "verb" ) , "GET" ) ;
		} else if( protocol_type == HTTP_POST ) {
       		    	ea[0] = ExtendedAttribute.create( QName.create( null , "verb" ) , "POST" ) ;
		}
       	ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/http/", "binding"), ea, null ) ;
		// Ties the binding to the port type built in createMessages and records it for
		// createServices.
		curr_Binding = Binding.create( QName.create( tns, bindingName ), curr_Folder, oper_info, ee ) ;
		_binding.put( curr_Binding.getQName(), curr_Binding ) ;

	}
	/*
   	* createBindingForSoapProtocol
    	* create binding element
   	*/

	private void createBindingForSoapProtocol( int protocol_type ) throws WSDException {

 		// Builds the SOAP binding: one body element, shared by the input and output signatures,
 		// plus a binding element whose transport is SOAP over HTTP and whose style is document for
 		// SOAP_MSG or rpc for SOAP_RPC.
 		ExtendedAttribute ea[] = null ;
		Signature input_sig ;
		Signature output_sig ;
		OperationBindingInfo[] oper_info = null ;
	
	   	// SOAP_MSG uses a literal body. SOAP_RPC uses an encoded body whose namespace is the
	   	// universal name's namespace, which must not be null.
	   	if( protocol_type == SOAP_MSG ) {
 			ea = new ExtendedAttribute[1] ;
			ea[0] = ExtendedAttribute.create( QName.create( null , "use" ) , "literal" ) ;
		} else if( protocol_type == SOAP_RPC ) {
 			ea = new ExtendedAttribute[3] ;
			// All three slots start null so the array holds no stale entries if the namespace
			// check below throws.
			ea[2] = ea[1] = ea[0] = null ;
			if( curr_universalName.getNamespaceName() == null )
				throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.MISSING_NAMESPACE, "", "targetNamespace" );
			ea[0]= ExtendedAttribute.create( QName.create( null , "use" ) , "encoded" ) ;
			ea[1] = ExtendedAttribute.create( QName.create( null , "namespace" ) , curr_universalName.getNamespaceName().toString() ) ;
			ea[2]= ExtendedAttribute.create( QName.create( null , "encodingStyle" ) , "http://schemas.xmlsoap.org/soap/encoding/" ) ;
		}

		ExtendedElement ee[] = new ExtendedElement[1] ;
		ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "body" ), ea, null ) ;
		// set input signature
		input_sig = Signature.create( null, ee, 0, null) ;
		// set output signature
		output_sig = Signature.create( null, ee, 1, null) ;
		oper_info = new OperationBindingInfo[1] ;
		oper_info[0] = OperationBindingInfo.create( operName, input_sig, output_sig, null, null, null ) ;

		// set binding extended element
		ea = new ExtendedAttribute[2] ;
		ea[0] = ExtendedAttribute.create( QName.create( null , "transport" ) , "http://schemas.xmlsoap.org/soap/http" ) ;
		if( protocol_type == SOAP_MSG ) {
			ea[1] = ExtendedAttribute.create( QName.create( null , "style" ) , "document" ) ;
		} else if( protocol_type == SOAP_RPC ) {
			ea[1] = ExtendedAttribute.create( QName.create( null , "style" ) , "rpc" ) ;
		}
       	ee[0] = ExtendedElement.create( QName.create( "http://schemas.xmlsoap.org/wsdl/soap/", "binding"), ea, null ) ;
        curr_Binding = Binding.create( QName.create( tns, bindingName ), curr_Folder, oper_info, ee ) ; 
		_binding.put( curr_Binding.getQName(), curr_Binding ) ;

	}

	/**
	* toArray - copy the values of a Hashtable into a typed array
	* 
	* @return Object[] - Service[], Binding[],...
	*/
      	public static Object[] toArray( Hashtable ht, Class type ) {
              	// A null table gives null. Entries are placed in the table's key-enumeration
              	// order, which need not match insertion order.
              	if( ht == null) 
                 	return null ;
              	Object[] obj_ary = (Object[]) java.lang.reflect.Array.newInstance(type, ht.size() ) ;
              	int j = 0 ;
              	for( Enumeration keys  =  ht.keys();   keys.hasMoreElements() ; j++ ) {
                 	obj_ary[j] = ht.get(keys.nextElement());

              	}
              return obj_ary ;
        }
	/**
	 * Copies the Vector in order into a new array of the given element class; a null Vector gives
	 * null.
	 */
	public static Object[] toArray( Vector v, Class type ) {
              	if( v == null) 
                 	return null ;
              	Object[] obj_ary = (Object[]) java.lang.reflect.Array.newInstance(type, v.size() ) ;
		v.copyInto( obj_ary ) ;
              return obj_ary ;
        }

	/**
	 * Skips null entries; a null array returns null rather than an empty Vector.
	 */
	public static Vector toVector( Object[] oa ) {
		Vector vec = new Vector() ;
    	/* check if array contains anything */
    	if( oa != null ) {
			for( int i = 0 ; i < oa.length; i++ ) {
				if( oa[i] != null) {
					vec.addElement( oa[i] ) ;
				}
			}
			return vec ;
    	}
		return null;
	} 

	/**
	 * Writes to standard output only when the static debug flag is set.
	 */
	private  void debug( String msg ){
		if (debug) {
			System.out.println(msg);
		}
	}

	/**
	 * Returns null when the class cannot be loaded, printing the trace only in debug mode.
	 */
	private Class getClass( String type ) {
		Class c =  null ;
		try {
			c = Class.forName( type ) ;
		} catch ( ClassNotFoundException e ) {
			if(debug) {
				e.printStackTrace();
			}
		}
		return c ;
	}

	// containsSimpleTypesOnly - checks if the NSRecord contains
	// only simple types. The function is not recursive
	// if a part is a recordref /ref. this is not permitted.
	static boolean containsSimpleTypesOnly( NSRecord nsRec ) {
		// Only top-level fields are checked and null slots are skipped; a field passes only with
		// type code 1 and dimension 0, so any list field returns false and an empty record returns
		// true.
		NSField []nsFields = nsRec.getFields() ;	

		for( int i = 0 ; i < nsFields.length ; i++ ) {
			if( nsFields[i] != null &&  !(nsFields[i].getType() == 1 && nsFields[i].getDimensions() == 0) ) {
				return false ;
			}
		}
		return true ;
	}

	// partsHaveNSName - checks if the NSRecord has 
	// XmlNamespace set for each part. If it does not
	// then return false
	static boolean partsHaveNSName( NSRecord nsRec ) {
		// Null slots are skipped and an empty field array returns true; one field without an XML
		// namespace is enough to return false.
		NSField []nsFields = nsRec.getFields() ;	

		for( int i = 0 ; i < nsFields.length ; i++ ) {
			if( nsFields[i] != null &&  (nsFields[i].getXmlNamespace() == null) ) {
				return false ;
			}
		}
		return true ;
	}

	// partsHaveArray - checks if the NSRecord has 
	// an array
	static boolean partsHaveArray( NSRecord nsRec ) {
		// Only top-level fields are inspected; any field with dimensions above 0 returns true at
		// once.
		NSField []nsFields = nsRec.getFields() ;	

		for( int i = 0 ; i < nsFields.length ; i++ ) {
			if( nsFields[i] != null &&  (nsFields[i].getDimensions() > 0) ) {
				return true  ;
			}
		}
		return false;
	}

	/**
	 * Throws on the first non-null field name that fails NCName validation; null slots and null
	 * names are skipped, and it returns normally when all names pass.
	 */
	static void hasBadNCName( NSRecord nsRec ) throws WSDException {

		NSField []nsFields = nsRec.getFields() ;	

		for( int i = 0 ; i < nsFields.length ; i++ ) {
			if( nsFields[i] != null  ) {
				String name = nsFields[i].getName() ;
				if( name != null   ) {
					if( !NCName.validate( name )) {
						throw new WSDException( WSDTranslatorMessageBundle.class, WSDTranslatorMessageBundle.ERROR_URL_ENCODING_SPECIAL_NAMES,
								"", name );
					}
				}
			}
		}
	}
}
