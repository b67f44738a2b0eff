package com.wm.app.b2b.services;

import com.wm.app.b2b.util.QueryDocument;
import com.wm.cacheddom.CachedDocumentImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.NamespaceContext;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Config;
import com.wm.util.JavaWrapperType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.XMLUtils;
import com.wm.util.XOPObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMProcessingInstruction;
import org.apache.axiom.om.OMText;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class DocumentToRecordService 
{

/**
 * A call made after construction overrides the value that the pipeline constructor reads from
 * server configuration, except on the WS provider side, which never sets it. addElementsInOrder
 * reads this flag to choose between keeping, replacing or deleting extra values that share a name.
 */
public void setKeepDup(boolean b) {
	this.keepDupData = b;
}
	
/**
 * Static counter shared by all instances; addElementsInOrder increments it each time a declared
 * field name is already present in the target document.
 */
public static int idcfirst 			= 0;
	// field count above which ordered insertion uses a name-to-position index
public static int newLimit 			= 100;

	/**
	 * Changes the threshold for every instance. For example, setModeSize(10) makes a record with
	 * 11 fields use the map-based insertion path in addElementsInOrder.
	 */
	public static void setModeSize(int i)
	{
		newLimit = i;
	}
	
	
	/////////////////////////////////////////////
	// keepDupData
	//
	// set to true, maintain dup fields
	//        false, removed dup fields
		boolean keepDupData = true;
	
	/**
	 * When true, WS decoding drops xsi attributes other than nil for every typed field, not just
	 * simple ones. Only the pipeline constructor sets it, from server configuration, and only for
	 * web service decoding.
	 */
	boolean useStringforAnyTypewithSimpleValue = false;

	/**
	 * Read only by getTextContent for Axiom elements: true uses OMElement.getText(), while false
	 * uses getOMTextNoCoalesce, which keeps the CDATA section markers in the text.
	 */
	boolean removeCDATATags = true;
	
	//
	/////////////////////////////////////////////
	
	/////////////////////////////////////////////
	// handleProInstructions
	//
	// set to true, will parse XML processing instruction
	//        false, will ignore during parsing

    boolean handleProInstructions = true;

	
	/**
	 * A record declaring this field can take derived types through xsi:type. processXsiType writes
	 * the resolved derived type name under this same key.
	 */
	private static final String STAR_DOC_TYPE = "*doctype";
	public static final String RULEBIND_COLLECT = "collect";
	/**
	 * Names from the documents or records list. An element listed here stays a nested document
	 * instead of being collapsed to its *body text or to an empty string.
	 */
	Hashtable makeRecord;
   /**
    * Node names that should be treated as arrays.
    */
	Hashtable nodeArrays;
	
	// node names decoded as string tables
	  Hashtable nodeTables;

	/**
	 * Collect rules that map an element name to a collection key. Matching children are gathered
	 * into one vector under that key, each with its element name stored in *name. validate()
	 * rejects collect rules when a document type is given.
	 */
	IData nodeCollect;
	            
   /**
    * The caller's request to emit namespace declarations that the current namespace context does
    * not know.
    */
   boolean preserveUndeclaredNS;

   /**
    * The effective per-element switch read by handlePreserveUndeclaredNSOption. For WS decoding it
    * starts false, and recursiveCollect recomputes it on each element from the parent record and
    * the field type.
    */
   boolean preserveUndeclaredNSInternal;
   /**
    * For WS decoding, this server setting must also be true before undeclared namespaces are
    * preserved at all.
    */
   boolean preserveUndeclaredNSServerConfig;
   /**
    * Carries the preserve decision down into content matched by a type 3 field with wrapper type
    * 0. Elements below it then see no parent record and inherit the choice through this flag.
    */
   boolean preserveInAny = false;
  
    /**
     * When true, each xmlns declaration whose URI maps to a known prefix is written as attrPrefix
     * plus xmlns:prefix.
     */
    boolean preserveNSPositions;
	/**
	 * When true, xsi:nil elements with no content become null values instead of empty strings or
	 * empty documents.
	 */
	boolean treatXsiNilAsNull;
	/**
	 * Lets a non-WS caller register each field's namespace in the current context, so that output
	 * prefixes follow the document type.
	 */
	boolean useNamespacesOfDocumentType;
    /**
     * Prefix put before every attribute name in the output; it defaults to @ when none is given.
     */
    String attrPrefix;
    /**
     * True when makeArrays is null or equal to true ignoring case; repeated elements then become
     * vectors. validate() rejects this together with a document type.
     */
    boolean arraysByDefault;
    /**
     * Makes repeated elements into vectors during WS decoding even when makeArrays is false; it
     * needs both the server setting and the WS flag.
     */
    boolean makeArraysforWS;
	/**
	 * The resolved target document type. It is null for untyped conversion, and also when a name
	 * was given but not found, a case validate() reports.
	 */
	NSRecord nsRecord;
    boolean mixedModel;
	/**
	 * Kept only so validate() can name the missing document type in its error.
	 */
	String nsRecordName;

	/**
	 * Selects the XTD wording for validate() errors and lets isdupAllowed permit duplicate keys.
	 */
	boolean _isXTD;


   String [] attArray = new String[8];
   boolean donePI = false;

    boolean isInvokedFromWSCoder = false;
		boolean isInvokedFromProviderSideWSCoder = false;
		private boolean isInvokedForWSDLFirstProvider;
		  boolean isInvokedFromRPCCoder = false;
		/**
		 * False only when the pipeline constructor is told it runs on a 7.1 runtime. In that case
		 * getNsRecordChild also accepts local-name matches for fields with no namespace, and
		 * elName resolution follows COMPARE_WITHOUTPREFIX.
		 */
		private boolean isWSDVersionabove8x = true;
		
    /**
     * Key under which collected children record their own element name.
     */
    public static final String OUT_STAR_NAME       = "*name";
    /**
     * Key for an element's text. In preserved-text records it is also the stem of named text keys,
     * where *body_foo uses foo as the suffix.
     */
    public static final String OUT_STAR_BODY      = "*body";
    public static final String RULEBIND_RECORDNAME           = "recordName";
    public static final String RULEBIND_MIXEDMODEL 		     = "mixedModel";
	public static final String RULEBIND_TREAT_XSINIL_AS_NULL = "treatXsiNilAsNull";
	
	/**
	 * Server setting that decides removeCDATATags for web service decoding; its default is true.
	 */
	public static final String WATT_SERVER_SOAP_INBOUND_CDATA_REMOVE_TAGS = "watt.server.SOAP.inbound.CDATA.removeTags";
	/**
	 * Server setting that gates preservation of undeclared namespaces during WS decoding; its
	 * default is true.
	 */
	public static final String WATT_SERVER_SOAP_RETAIN_UNDECLARED_NS = "watt.server.SOAP.retainUndeclaredNamespace";

	/**
	 * Read once at class load, with the default given first and the key second. When true, a
	 * mismatched element name outside 8.x WS decoding is reduced to the field's local name, and
	 * pre-8.x WSDL lookups ignore the namespace.
	 */
	public static final boolean COMPARE_WITHOUTPREFIX = Boolean.parseBoolean(Config.getProperty("false", "watt.server.soap.decodeElementWithPrefix"));
	
	private static final String XMLNS_PREFIX="xmlns:";
	private static final String XMLNS="xmlns";
	/**
	 * Holds the attributes, and for OM elements the namespace objects, of the element being
	 * processed. loadAttributes clears and refills it per element; the initial capacity of 100
	 * only sizes the list.
	 */
	private List attrList=new ArrayList(100);
	
	/**
	 * In WS decoding, Id attributes in this namespace are skipped on closed records and top-level
	 * records.
	 */
	private static final String WSU_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	
    /**
     * The root context built from nsDecls sits at the bottom, with one more context per element
     * being visited above it. getUserPrefix consults the top entry to map a namespace URI to the
     * user's prefix.
     */
    private Stack<NamespaceContext> namespaceContextStack= new Stack();
	
   /**
    * Option-only form with no namespace declarations, documents list or target record, so the
    * output is untyped.
    */
   public DocumentToRecordService(
      String [] na,
      IData nc,
      String ap,
      String abd)
   {
        construct(na, nc, ap, abd, null, false, false, null, null, null, false, false, null);
   }

   /**
    * Adds namespace declarations and a documents list to the option-only form.
    */
   public DocumentToRecordService(
      String [] na,
      IData nc,
      String ap,
      String abd,
	  Object nsDecls,
	  String[] recs)
   {
        construct(na, nc, ap, abd, nsDecls, false, false, recs, null, null, false, false, null);
   }

   /**
    * recordName may be a document type name (looked up in the server's current namespace) or an
    * NSRecord.
    */
   public DocumentToRecordService(
      String [] na,
      IData nc,
      String ap,
      String abd,
	  Object nsDecls,
	  String[] recs,
	  Object recordName)
   {
        construct(na, nc, ap, abd, nsDecls, false, false, recs, recordName, null, false, false, null);
   }

   /**
    * mixedModel equal to true (ignoring case) keeps text of elements that also have child elements
    * when the record declares *body.
    */
   public DocumentToRecordService(
      String [] na,
      IData nc,
      String ap,
      String abd,
	  Object nsDecls,
	  String[] recs,
	  Object recordName,
	  String mixedModel)
   {
        construct(na, nc, ap, abd, nsDecls, false, false, recs, recordName, mixedModel, false, false, null);
   }
   
   
   	/**
   	 * Reads options from the pipeline as a non-WS, non-RPC caller on an 8.x or later runtime.
   	 */
   	public DocumentToRecordService(IData pipeline, boolean isDeprecated) {
		this(pipeline, isDeprecated, false, false, false, false, false);
	}
   	
   	/**
   	 * Pipeline form for RPC decoding; the RPC flag only relaxes the xsi:type omission in
   	 * processAttributes.
   	 */
   	public DocumentToRecordService(IData pipeline, boolean isDeprecated, boolean isInvokedFromRPCCoder) {
		this(pipeline, isDeprecated, false, false, false, isInvokedFromRPCCoder, false);
	}
    
   	public DocumentToRecordService(IData pipeline, boolean isDeprecated, boolean isInvokedFromWSCoder,
   			boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider) {
	  
   		// This overload passes its web service flags through: the RPC flag is false and the
   		// 8.x runtime is assumed.
   		this(pipeline, isDeprecated, isInvokedFromWSCoder, isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider, false, false);
	}

	/** Constructor to create an instance of DocumentToRecordService for doing XMLNodetoDocumentService. 
	 */
	public DocumentToRecordService(IData pipeline, boolean isDeprecated, boolean isInvokedFromWSCoder, 
			boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider, 
			boolean isInvokedFromRPCCoder, boolean is71xRuntime) 
	{
		IDataCursor idc = pipeline.getCursor();
		String [] na = null;
		String [] nt = null;
		IData nc = null;
		String ap = null;
		String abd = null;
		Object nsDecls = null;
		boolean preserveUndeclaredNS = false;
		boolean preserveNSPositions = false;
		boolean treatXsiNilAsNull = false;
		boolean useNamespacesOfDocumentType = false; 
		String [] recs = null;
		Object documentTypeName = null;
		String mixedModel =null;

		// The tables list is read only for WS decoding, and it fills nodeTables only on the
		// provider side below.
		na = IDataUtil.getStringArray(idc,"arrays");
		if(isInvokedFromWSCoder)
			nt = IDataUtil.getStringArray(idc,"tables");
		nc = (IData)IDataUtil.get(idc,"collect");

		ap = IDataUtil.getString(idc,"attrPrefix");
		abd = IDataUtil.getString(idc,"makeArrays");
		nsDecls = IDataUtil.get(idc,"nsDecls");
		preserveUndeclaredNS = IDataUtil. getBoolean (idc, "preserveUndeclaredNS"); 
		preserveNSPositions =  IDataUtil. getBoolean (idc, "preserveNSPositions"); 
	// Optional namespace used instead of the server's current one when the document type is given
	// by name.
	Object	altNs = IDataUtil. get (idc, "ALT_NS");

		// The deprecated pipeline uses the records and recordName keys, while the current one uses
		// documents and documentTypeName.
		if (!isDeprecated){
			recs = IDataUtil.getStringArray(idc,"documents");
		}else{
			recs = IDataUtil.getStringArray(idc,"records");
		}

		if (!isDeprecated){
			documentTypeName =IDataUtil.get(idc,"documentTypeName");
		}else{
			documentTypeName = IDataUtil. get (idc, RULEBIND_RECORDNAME);
		}

		mixedModel = IDataUtil. getString (idc, RULEBIND_MIXEDMODEL);
		treatXsiNilAsNull = IDataUtil.getBoolean( idc, RULEBIND_TREAT_XSINIL_AS_NULL);
		useNamespacesOfDocumentType = IDataUtil.getBoolean( idc, "useNamespacesOfDocumentType");
		
		idc.destroy();
		// The flags must be set before construct runs, because construct reads them to create
		// nodeTables, set makeArraysforWS and turn off undeclared-namespace preservation for WS
		// decoding.
		this.isInvokedFromWSCoder = isInvokedFromWSCoder;
		this.isInvokedFromProviderSideWSCoder = isInvokedFromProviderSideWSCoder;
		this.isInvokedForWSDLFirstProvider = isInvokedForWSDLFirstProvider;
		this.isInvokedFromRPCCoder = isInvokedFromRPCCoder;
		this.isWSDVersionabove8x = !is71xRuntime;
		construct(na, nc, ap, abd, nsDecls, preserveUndeclaredNS, preserveNSPositions, recs, 
				  documentTypeName, mixedModel, treatXsiNilAsNull, useNamespacesOfDocumentType, 
				  (Namespace)altNs);
	
		// These server settings replace the field defaults only for web service decoding.
		if(isInvokedFromWSCoder){
			this.useStringforAnyTypewithSimpleValue = Config.getBooleanProperty(false, "watt.server.SOAP.useStringforAnyTypewithSimpleValue");
			//note: removeCDATATags is read from the server configuration only for web service decoding
			removeCDATATags = Boolean.parseBoolean(Config.getProperty("true", WATT_SERVER_SOAP_INBOUND_CDATA_REMOVE_TAGS));
		}
		
		// nodeTables exists only on the provider side, so the names are added there; a missing
		// tables list leaves it empty.
		if(isInvokedFromProviderSideWSCoder){
			// note: the tables list may be absent from the pipeline
			if (nt != null) {
				for (int i=0; i<nt.length; i++) 
					nodeTables.put(nt[i], nt[i]);
			}
		}
		else{
			// Outside provider-side WS decoding, duplicate handling comes from server
			// configuration and defaults to keeping duplicates.
			keepDupData = Config.getBooleanProperty(true, "watt.server.xml.xmlNodeToDocument.keepDuplicates");
		}
	}
   
   /**
    * Shared initialization for all constructors; it builds the name tables, the attribute prefix
    * and the array defaults. It pushes the root namespace context built from nsDecls. It then
    * resolves the target record: a String is looked up in altNamespace or the server's current
    * namespace, and an NSRecord is used as given. A name that is not found leaves nsRecord null
    * with nsRecordName set, which validate() later reports.
    */
   private void construct(
      String [] na,
      IData nc,
      String ap,
      String abd,
	  Object nsDecls,
      boolean preserveUndeclaredNS,
      boolean preserveNSPositions,
	  String[] recs,
	  Object recordName,
	  String mixedModel,
	  boolean treatXsiNilAsNull,
	  boolean useNamespacesOfDocumentType,
	  Namespace altNamespace
		  
   )
   {
	  nodeArrays = new Hashtable();
	  // Other modes leave nodeTables null, so every use of it is guarded by
	  // isInvokedFromProviderSideWSCoder.
	  if(isInvokedFromProviderSideWSCoder)
		  nodeTables = new Hashtable();
      makeRecord = new Hashtable();	
      nodeCollect = nc;

      if(ap == null)
      {
         attrPrefix = "@";
      }
      else
      {
         attrPrefix = ap;
      }

      // A null value or any case of true gives true; false, or any other text such as no, gives
      // false.
      arraysByDefault = ((abd == null) || abd.equalsIgnoreCase("true"));
      this.mixedModel = (mixedModel != null) && mixedModel.equalsIgnoreCase("true");

		makeArraysforWS = Config.getBooleanProperty(false, "watt.server.xml.xmlNodeToDocument.makeArrayforWS") && isInvokedFromWSCoder;

      if(na != null)
      {
         for(int i = 0; i < na.length; i++)
         {
            // Keys and values are the same name, so duplicate names collapse into one entry.
            nodeArrays.put(na[i], na[i]);
         }
      }

        if(recs != null)
        {
            for(int i = 0; i < recs.length; i++)
            {
               makeRecord.put(recs[i], recs[i]);
            }
        }


	  // createNsDecls normalizes nsDecls into prefix-to-URI pairs. makeURIList inverts them to
	  // URI-to-prefix pairs, so the root context can map a URI back to the user's prefix.
	  IData nsdeclList = QueryDocument.createNsDecls(nsDecls, "xmlNodeToDocument");
	  IData uriDecls = makeURIList(nsdeclList);
	  createRootNamespaceContext(uriDecls);

      this.preserveUndeclaredNS = preserveUndeclaredNS;
      preserveUndeclaredNSInternal = preserveUndeclaredNS;
      
      // WS decoding starts with preservation off. recursiveCollect switches it on per element only
      // when the caller's flag and the server setting both allow it.
      if(isInvokedFromWSCoder)
      {
      	preserveUndeclaredNSInternal = false;
      	preserveUndeclaredNSServerConfig = Boolean.parseBoolean(Config.getProperty("true", WATT_SERVER_SOAP_RETAIN_UNDECLARED_NS));
      }
      
      
     this.preserveNSPositions = preserveNSPositions;

	  this.treatXsiNilAsNull = treatXsiNilAsNull;
	  this.useNamespacesOfDocumentType = useNamespacesOfDocumentType;
	  
	  nsRecord = null;
	  // Any other kind of recordName, including null, leaves the conversion untyped.
	  if(recordName instanceof String)
	  {
		  Namespace ns = altNamespace;
		  if(ns == null)
		  	ns = com.wm.app.b2b.server.ns.Namespace.current();
		  NSName nsn = NSName.create((String)recordName);
		  nsRecord = (NSRecord)ns.getNode(nsn);
		  nsRecordName = (String)recordName;
	  }
	  else if(recordName instanceof NSRecord)
	  {
		  nsRecord = (NSRecord)recordName;
		  nsRecordName = nsRecord.getName();
	  }
   }
  
   
	/**
	 * The root context has no parent, and each element later pushes a child of whatever context is
	 * on top.
	 */
	private void createRootNamespaceContext(IData uriDecls) {
		IDataCursor idc = uriDecls.getCursor();
		NamespaceContext currentNamespaceContext = new NamespaceContext(null, true);
		while (idc.next()) {
			// Keys of uriDecls are URIs and values are prefixes, so the prefix is passed first.
			currentNamespaceContext.addNamespace(idc.getValue().toString(), idc.getKey());
		}
		namespaceContextStack.push(currentNamespaceContext);
	}


   	/**
   	 * This method combines the user specified prefix and the local name for the element.
   	 * ArrayOf...Item and ArrayOfstring elements are returned by local name only.
   	 */
   	private String getFullName(Object objectNode)
   	{
   		// Returning an empty string for null lets callers compare names without null checks.
   		if(objectNode == null)
   			return "";
   		
   		// Names of the form ArrayOf...Item, and ArrayOfstring, skip prefix mapping, so a prefixed
   		// ArrayOfstring is still returned bare.
   		String localName = getLocalName(objectNode);
   		if(localName != null && ((localName.startsWith("ArrayOf") && localName.endsWith("Item")) || 
   			localName.equals("ArrayOfstring"))){
   			return localName;
   		}
   		String origPrefix = getPrefix(objectNode);
   		String namespaceURI = getNamespaceURI(objectNode);
   		// Example: for <a:order xmlns:a="urn:x">, when nsDecls maps ns1 to urn:x the result is
   		// ns1:order; with no mapping for urn:x it stays a:order.
   		String fullName = getUserNodeName(namespaceURI, origPrefix, localName);
   		return (fullName == null ? "" : fullName);	
   	}
	
	/**
	* This method combines the user specified prefix and the local name for the element.
	*/
	private String getFullNameOriginal(Object objectNode)
	{
		if(objectNode == null)
			return "";
		
		String localName = getLocalName(objectNode);
		String origPrefix = getPrefix(objectNode);
		String namespaceURI = getNamespaceURI(objectNode);
		String fullName = getUserNodeName(namespaceURI, origPrefix, localName);
		return (fullName == null ? "" : fullName);	
	}
                       
   private String getFullName(NSField node)
   {
	   if( node!= null && node.getName()!= null ){
		   StringBuffer sb = new StringBuffer();
		   Name nName = null;
		   if( node.getXmlNamespace()!= null ){
			   String temp = namespaceContextStack.peek().getPrefix(node.getXmlNamespace().toString());
			   if( temp!= null ) nName = Name.create(temp);
		   }
		   
		   if( nName !=null ) {
			   if(node.getName().startsWith(attrPrefix) )
				   sb.append(attrPrefix);
			   sb.append(nName.toString());
			   sb.append(':');
			   int colonIndex = node.getName().indexOf(":");
			   if(colonIndex != -1)
				   sb.append(node.getName().substring(colonIndex+1));
			   else
				   sb.append(node.getName().toString());
		   
		   }
		   else
			   sb.append(node.getName().toString());

		   return sb.toString();
	   }
	   
	   return "";
   }

    // If the node is an OMDocument, its document element is bound.
   public Object bind(Object rootNode)
      throws  WMDocumentException, WattReferenceException
   {
	  // An OMDocument is unwrapped to its document element for the walk, but processing
	  // instructions are still read from the original root.
	  Object node = rootNode;
	   if ( rootNode instanceof OMNode) {
		   if ( rootNode instanceof OMDocument)
			   node = ((OMDocument)rootNode).getOMDocumentElement();
	   }
      // validate() runs before the walk, so an inconsistent option set fails without producing any
      // partial output.
      validate();
      CValues cval = recursiveCollect(node, nsRecord, null);
      if(isHandleProInstructions())
    	  handleProcessingInstructions(rootNode,cval);

      return cval;
   }

  /**
   * A document type cannot be combined with collect rules, makeArrays true, an arrays list or a
   * documents list, and a name that was not found is an error too. Each conflict throws a
   * WMDocumentException worded for XTD or for records. Because a null makeArrays means true, a
   * caller giving a document type must pass makeArrays as false.
   */
  private void validate() throws WMDocumentException
   {
     if((nsRecordName != null) && (nsRecord == null))
      {
		   String [] sArray = new String[1];
		   sArray[0] = nsRecordName;
		   throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.RECORD_NOT_FOUND  ,
					"", sArray);

      }
      if((nodeCollect != null) && (nsRecord != null))
      {
	if (isXTD())
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.COLLECTION_PARA_MUST_BE_NULL   ,
                    "");
	else
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.COLLECTION_PARA_MUST_BE_NULL_REC   ,
                    "");
	 
      }
      if(arraysByDefault && (nsRecord != null))
      {
	if (isXTD())
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.MAKEARRAY_PARA_MUST_BE_FALSE   ,
                    "");
	else
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.MAKEARRAY_PARA_MUST_BE_FALSE_REC   ,
                    "");

      }

      if((nodeArrays != null) && (nodeArrays.size() > 0) && (nsRecord != null))
      {
	if (isXTD())
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.ARRAY_PARA_MUST_BE_NULL   ,
                    "");
	else
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.ARRAY_PARA_MUST_BE_NULL_REC   ,
                    "");
	
      }

      if((makeRecord != null) && (makeRecord.size() > 0) && (nsRecord != null))
      {
	if (isXTD())
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.DOCUMENTS_PARA_MUST_BE_NULL   ,
                    "");
	else
	  throw new WMDocumentException(
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.class,
                    com.wm.app.b2b.services.resources.ServiceAllExceptionBundle.RECORD_PARA_MUST_BE_NULL   ,
                    "");
		
      }
           
   }
   
   private void handleProcessingInstructions(Object objectNode,CValues cval) throws WMDocumentException
   {
	   if(cval == null)
		   return ;
	   IDataCursor cvalCursor = null;
     
       cvalCursor = cval.getCursor();
    if(cvalCursor.first("")){
    	cvalCursor.delete();
    }
    cvalCursor.first();
    
    String pidata = null;
	// For an OMDocument the data is rebuilt from its properties in the same key-space-value shape
	// the tokenizer expects.
	if(objectNode instanceof OMDocument){
		   OMDocument omDoc = (OMDocument)objectNode;
		   Object [] arguments = {omDoc.getXMLVersion(), omDoc.getCharsetEncoding(),
				                  omDoc.isStandalone()};
		   pidata = MessageFormat.format( "version = {0} encoding = {1} standalone = {2}",arguments);
		   
	}
		   
	else if( objectNode instanceof OMProcessingInstruction){
		pidata = ((OMProcessingInstruction)objectNode).getValue();
	}
	else if(objectNode instanceof Node){
	   pidata = ((Node)objectNode).getFirstPIData();
	
	}
	else if (objectNode instanceof ProcessingInstruction){
		pidata = ((ProcessingInstruction)objectNode).getData();
		
	}
	else if(objectNode instanceof CachedDocumentImpl){
		pidata = ((CachedDocumentImpl)objectNode).getXmlDeclarationString();
	}
	
	if(pidata != null){
		pidata = pidata.trim();
		pidata = pidata.replace('"','\'');
	    pidata = pidata.replace('=',' ');
		if( pidata != null && pidata.length()!= 0 ){
		   StringTokenizer parser = new StringTokenizer(pidata, "' ");
		   while( parser.hasMoreTokens()){
			   String key = parser.nextToken();
			   if( parser.hasMoreTokens() ){
				   if( key.equalsIgnoreCase("version") ){
					   // version is inserted before the cursor and the other keys after it.
					   cvalCursor.insertBefore(Strings.cat(attrPrefix,key), parser.nextToken() );
				   }
				   else if (key.equalsIgnoreCase("encoding")
						   || key.equalsIgnoreCase("standalone") ){
					   cvalCursor.insertAfter(Strings.cat(attrPrefix,key), parser.nextToken() );
				   }
			// Any other parts of the PI are discarded.
			 
			   }
		   }
		   
		}
	}
	
	cvalCursor.destroy();
   }

 // supports duplicate names
   public void setIsXTD(boolean isXTD) {
	   _isXTD = isXTD;
   }
   private boolean isXTD() {
       return _isXTD;
   }


   /**
    * Returns null for nodes that are not elements (text, comments, processing instructions); the
    * child loop uses that null to tell text apart from child elements. Otherwise it pushes a
    * namespace context, processes attributes (possibly swapping nsField for an xsi:type derived
    * record), walks the children with a Navigator that assigns each one a field, places each child
    * result, adds the element's text as *body, converts vectors to arrays, and pops the context.
    */
   private CValues recursiveCollect(Object objectNode, NSField nsField, NSRecord parent)
      throws  WMDocumentException, WattReferenceException
   {
      // DOM document nodes pass this check. OM input passes only elements, which is why bind
      // unwraps an OMDocument first.
      if((objectNode == null) || isFalseNode(objectNode) || !isElementOrDocumentNode(objectNode))
      {
         return null;
      }


      //
      // If generation of namespace declarations is turned on we need to make
      // a decision as to whether or not to display undeclared namespaces.
      //
      if(isInvokedFromWSCoder && preserveUndeclaredNS && preserveUndeclaredNSServerConfig)
      {
         // With no parent record, the choice inherits preserveInAny from an enclosing field of
         // type 3 with wrapper type 0; otherwise it is turned off.
         if(parent == null && preserveInAny)
        	 preserveUndeclaredNSInternal = true;
         else if(parent == null)
         	preserveUndeclaredNSInternal = false;   //unresolved reference
         else if(parent != null && parent.isClosed())
         {
           // Inside a closed parent, declarations are kept for a type 3 field with wrapper type 0,
           // which also opens preservation for the content below it, or for a record field
           // directly under a top-level record.
           if (nsField != null && nsField.getType() == 3 && nsField.getJavaWrapperType() == 0){
        	   preserveUndeclaredNSInternal = true;
        	   preserveInAny = true;
           }
           else if (parent.getParentRecord() == null)
           {
           	if (nsField != null && (nsField.getType() == 2 || nsField.getType() == 4))
        	      preserveUndeclaredNSInternal = true;
           	else
          	   preserveUndeclaredNSInternal = false;   // closed has no field declaration
           }
           else
           {
             	preserveUndeclaredNSInternal = false;
             	preserveInAny = false;
           }
         }
         else  // parent is open
         {
         	// An open parent keeps declarations unless the field is simple.
         	preserveUndeclaredNSInternal = true;
         	if (nsField != null)
         	{
         		if (nsField.getType() == 3 && nsField.getJavaWrapperType() == 0)
         			preserveInAny = true;
         		else if (nsField.getType() == 1) //simple type, do not print namespace
         		{
         			preserveUndeclaredNSInternal = false;
         			preserveInAny = false;
         		}
			}
         }

      } 

      // add the namespace context to the stack for this level 
      namespaceContextStack.push(new NamespaceContext(namespaceContextStack.peek(), true));
      
      CValues nodeVals = new CValues();
	  // The first child is read before the attributes because processXsiNilAttr needs hasBody. Any
	  // child node sets hasBody, including whitespace-only text.
	  Object objectChild = getFirstChild(objectNode);

      nodeVals.hasBody = (objectChild != null);


      // load the attributes of this element
      loadAttributes(objectNode);
      
      // processXsiType must run after loadAttributes because it searches attrList for xsi:type.
      // Any derived record it returns replaces nsField for the rest of this element, including
      // namespace registration and field lookup.
      NSField derivedField = processXsiType(objectNode, nsField, nodeVals);
      
      if (derivedField != null)   
         nsField = derivedField;

      addFieldNamespaceToCurrentNamespaceContext(nsField);
      
      NSField[] fields = getFields(nsField);
      // Attributes go in before any child, so in declared-order records their fields take their
      // positions first.
      processAttributes(objectNode, nsField, nodeVals,fields, derivedField);

      // Elements typed as records count as complex even when they are empty, so they are not
      // collapsed to strings.
      if(nsField != null && (nsField.getType() == 2 || nsField.getType() == 4))
      	nodeVals.complex = true;
      
	  // An xsi:nil element with no child nodes stops here. handleTreatXsiNilAsNull records a null
	  // *body, and no children or text are collected.
	  if(treatXsiNilAsNull && nodeVals.hasNil && !nodeVals.hasBody ){
		  handleTreatXsiNilAsNull(nsField,nodeVals,fields);
		  //Pop the stack, since this node has returned from this level
		  //and code survives in here, it would not pop the stack at the bottom
		  namespaceContextStack.pop();
		  return nodeVals;
	  }
	  
      IDataCursor idcCollect = null;
      if(nodeCollect != null) 
      {
         idcCollect = nodeCollect.getCursor();
      }
      
      // create a navigator object for correctly navigating the given record.
      Navigator nav = new Navigator(nsField, objectNode);

      NSRecord nsRecord = null;
      if(nsField != null && nsField instanceof NSRecord)
      {
    	  nsRecord = (NSRecord)nsField;
      }
	  boolean preserved = false;
	  if(nsRecord != null) preserved = nsRecord.isPreserveText();

	  boolean enhanced = false;
	  if(nsRecord != null) enhanced = nsRecord.isEnhanced();

    // PERFORM THE DEPTH FIRST RECURSIVE DOWN THE XML TREE STRUCTURE
      for(; objectChild != null; objectChild = getNextSibling(objectNode, objectChild))
      {
    	// get the next field corresponding to the parent record.
    	  NSField childField = nav.getNsRecordChild(objectChild);
         // Passing this element's record as the parent lets the child decide namespace
         // preservation.
         CValues ch = recursiveCollect(objectChild, childField, nsRecord);
         if(ch != null)
         {
            nodeVals.complex  = true;
            nodeVals.hasChld  = true;
         }
         else if(preserved && isTextNode(objectChild)) {
        	 // With leading text, the text that precedes a child is stored with that child, so the
        	 // previous text is kept while the current one advances.
        	 if( nsRecord.isLeadingText() ) nav.prevText = nav.curText;
        	 nav.curText = objectChild; // this is the current text element
        	 Object buffer = nav.curText;
        	 if( nsRecord.isLeadingText() ) buffer = nav.prevText;
        	 // get the current vector
        	 CVector t = nav.getTextVector();
        	 if( t != null ) {
        		 if( buffer != null ) {
        			 // pad missing entries with empty strings
     				if( t.size() < nav.getCurCount() - 1 ) {
    					for( int j = t.size(); j < nav.getCurCount() - 1; j++ ) {
    						t.add("");
    					}
    				}
        			 t.add(getText(buffer));
        		 }
        	 }
        	 else {
        		 if( !nsRecord.isLeadingText() ) {
		        		 // Outside a field's vector, plain text goes under *body. Named text uses
		        		 // the suffix that the previous element reserved, but only after the first
		        		 // text has been consumed.
		        		 String sbName = OUT_STAR_BODY;		// say *body if text is plain, un-named
		        		 if(nav.firstText  && nsRecord.isNamedText()) {      // else name for named.
		        			 sbName += "_" + nav.getStarBodySuffix();
		        		 }
		        		 nav.firstText = true;   // flag consumption of first text field in order
						 nodeVals.append(sbName, getText(objectChild));
        		 }
        	 }
        	 continue;
         }
         else {
            	continue;
         }

	     // elName is the key the child is stored under. Untyped and any-mode children use their
	     // mapped name. A typed child uses its own name if that equals the field's mapped name;
	     // otherwise it uses the field's local name, with the element's prefix kept only when the
	     // field name is prefixed too. Example in 8.x WS decoding: element b:qty against field
	     // ns1:qty gives b:qty, while against field qty it gives qty.
	     String collect = null;
		 String elName = null;
		 if (childField == null)
		 {
			 elName = getFullName(objectChild);
		 }
		 else if (childField != null && childField.anyMode() != 0)
		 {
			 elName = getFullName(objectChild);
		 }
		 else if( childField != null && objectChild != null )
		 {
			 String objectChildName = getFullName(objectChild);
			 String objectFieldName = getFullName(childField);
			   if( !objectChildName.equals(objectFieldName)) { // if not equal then try the original prefix
			   	objectChildName = getFullNameOriginal(objectChild);
			   }
			   if(!objectChildName.equals(objectFieldName)) {
				   String prefix =null;
				   int objectChildNameColonIndex = objectChildName.indexOf(':');
				   if(objectChildNameColonIndex != -1)
					   prefix = objectChildName.substring(0,objectChildNameColonIndex);
				   String localName = objectFieldName;
				   boolean objectFieldNameHasPrefix = false;
				   int objectFieldNameColonIndex = objectFieldName.indexOf(':'); 
				   if( objectFieldNameColonIndex != -1) {
					   objectFieldNameHasPrefix = true;
					   localName = objectFieldName.substring(objectFieldNameColonIndex+1);
				   }
				   if(isWSDVersionabove8x &&  isInvokedFromWSCoder){
					   if( prefix != null && objectFieldNameHasPrefix)
					   {
						   elName = prefix+":"+localName;
					   }
					   else
						   elName = localName;
				   }
				   else{
					   // Outside 8.x WS decoding, COMPARE_WITHOUTPREFIX set to true always drops
					   // the prefix.
					   if( prefix != null && !COMPARE_WITHOUTPREFIX  && objectFieldNameHasPrefix)
					   {
						   elName = prefix+":"+localName;
					   }
					   else
						   elName = localName;
				   }
			   }
			   else
				   elName = objectChildName;
		 }
		 else
		 {
			 elName = getFullName(childField);
		 }
		 
         Name namespaceUri = Name.create(getNamespaceURI(objectChild));
         // Names in the arrays list, and on the provider side fields of wrapper type 10, always
         // gather into a vector. The vector is created on first occurrence and placed by
         // addElements at its ordered position.
         if (nodeArrays.get(elName) != null || (isInvokedFromProviderSideWSCoder && childField != null && childField.getJavaWrapperType()==10))
         {
            CVector v = (CVector)nodeVals.get(elName);
            if (v == null) {
                v = new CVector (7);
                nodeVals.vectors = true;
		addElements(enhanced, fields, nodeVals, elName, v, namespaceUri);
                v.add(ch);
            } else {
                v.add(ch);
            }
         }
         else if (childField != null && childField.getDimensions()==1) 
         {
		// is array in descriptor
		// is there an existing array to add to?
		CVector v = null;
            if( nav.isCanonical() ) {
			     	v = nav.getCVector();
		     	}
		     	else {
			      v = (CVector)nodeVals.get(elName);
		     	}
		     	if (v == null) {
			    // For leading text, the text vector is registered before the element vector so
			    // that its key comes first. For trailing preserved text it is registered after the
			    // element vector.
			    if( nav.isCanonical() && nsRecord.isLeadingText() ) {
		    			nav.initTextVector();
						String sbName = OUT_STAR_BODY;		// say *body if text is plain, un-named
						if(nsRecord.isNamedText()) {
							sbName += "_"+ elName;
						}
		    			addElements(enhanced, fields, nodeVals, sbName, nav.getTextVector(), null);
		    		}
	          		v = new CVector (7);
		        	nodeVals.vectors = true;
				addElements(enhanced, fields, nodeVals, elName, v, namespaceUri);
				v.add(ch);
		    	if( nav.isCanonical() ) {
		    		nav.setCVector(v);		// stash current vector for reuse
		    	}
				if( nav.isCanonical() && preserved && !nsRecord.isLeadingText() ) {
						nav.initTextVector();
						String sbName = OUT_STAR_BODY;		// say *body if text is plain, un-named
						if(nsRecord.isNamedText()) {
							sbName += "_"+ elName;
						}
				    	addElements(enhanced, fields, nodeVals, sbName, nav.getTextVector(), null);
				}
			}
			else {
		    	    v.add(ch);
			}

         }
         else
         {
       	
		// not in an array - see if it's apml or record for more
		if (nodeCollect != null && idcCollect.first(elName))
        	    {
		// collect rules
		collect = IDataUtil.getString(idcCollect);
		CVector v = (CVector)nodeVals.get(collect);
		if (v != null)
		    {
			v.add(ch);
			ch.put(OUT_STAR_NAME, getFullName(objectChild));
		    }
		else
		    {
			v = new CVector (7);
                	nodeVals.vectors = true;
			nodeVals.put(collect, v);
			v.add(ch);
			ch.complex = true;
			ch.put(OUT_STAR_NAME, getFullName(objectChild));
		    }
        	    }
         else if(arraysByDefault || makeArraysforWS )
         {
        	    	        	 
		     Object o = nodeVals.get(elName);
		     if (o != null)
		     {
		        if (o instanceof CVector)
		        {
		          ((CVector)o).add(ch);
		        } else if (o instanceof CValues)
		        {
			  CVector v = new CVector(7);
			  v.add((CValues)o);
			  v.add(ch);
			  nodeVals.put(elName, v);
            nodeVals.vectors = true;

			  --nodeVals.arrayMaybe;
			}
		     	else
		     	{
			  (new Exception("bad element ["+o+"]")).printStackTrace();
		     	}
		     }
		     else
		     {
			++nodeVals.arrayMaybe;
			nodeVals.put(elName, ch);
		     }
         }
         else if (ch.hasBody && !ch.complex)
         {
            // RULE: no-attributes, no-subnodes, but has a body.
            // So, keep the body without bumping up into collection for simplicity sake.
    	            	if( preserved && nsRecord.isLeadingText() ) {
    	            		String sbName = OUT_STAR_BODY;		// say *body if text is plain, un-named
    						if( nsRecord.isNamedText()) {
    							sbName += "_" + elName;
    						}
				        	if( nav.curText != null ) {
				        		addElements(enhanced, null, nodeVals, sbName, getText(nav.curText), null);
				        	}
				        	// ensure order of text.
	    	            }
				       	addElements(enhanced, preserved ? null : fields, nodeVals, elName, convertToJavaWrapperType(getFieldByName(nsField,elName,false), ch.get(OUT_STAR_BODY)), namespaceUri);
					// named text uses the element name as suffix.
				       	if( preserved && !nsRecord.isLeadingText() ) {
				      		nav.setStarBodySuffix(elName);		// so that this space is reserved.
				        }
	        }
         else if( ch.size() == 0 && makeRecord.get(elName) == null && !(childField instanceof NSRecord) )
         {
				       	addElements(enhanced, preserved ? null : fields, nodeVals, elName, "", namespaceUri);
           	}
         	else
        	{
            		 // With a typed parent, a nil child that holds nothing, or only xmlns
            		 // attributes, becomes null before it is placed in declared field order.
            		 if (fields!=null)
            		 {
            			if((treatXsiNilAsNull) && (ch.hasNil)&& (ch.size()==0) ) // already set as hasNil and no elements/attributes, no body
            			{
            				ch=null; // remove it
            				
            			}
            			else if((treatXsiNilAsNull) && (ch.hasNil)){
            				
            				IDataCursor chCursor=ch.getCursor();
            				boolean containsElement = false;
            				while (chCursor.next()) {
            					String key = chCursor.getKey();
            					// Keys starting with attrPrefix plus xmlns are namespace
            					// declarations, and on their own they do not keep a nil element
            					// from becoming null.
            					if (!key.startsWith(this.attrPrefix+"xmlns")){
            						//elements and attributes not starting with attrPrefix+"xmlns"
            						containsElement = true;
            						break;
            					}
            				}
            				if(!containsElement){
            					ch=null;
            				}
            			}
            			if( preserved && nsRecord.isLeadingText() ) {
    	            		String sbName = OUT_STAR_BODY;		// say *body if text is plain, un-named
    						if( nsRecord.isNamedText()) {
    							sbName += "_" + elName;
    						}
				        	if( nav.curText != null ) {
				        		addElements(enhanced, null, nodeVals, sbName, getText(nav.curText), null);
				        	}
				        	// ensure order of text.
	    	            }
				    	        			addElements(enhanced, fields, nodeVals, elName, ch, namespaceUri);
				    	        			// named text uses the element name as suffix.
						       	if( preserved && !nsRecord.isLeadingText() ) {
				    	        				nav.setStarBodySuffix(elName);		// so that this space is reserved.
				    	        			}
            		 }
		    	        		else if(isInvokedFromWSCoder)
		    	        		{
		    	        			
		    	        			// Untyped WS decoding turns repeated names into vectors the
		    	        			// same way makeArrays does.
		    	        			Object o1 = nodeVals.get(elName);
		    	        			if ( o1 != null ){
		    	        				if ( o1 instanceof CVector)
		    	        					((CVector)o1).add(ch);
		    	        				else if ( o1 instanceof CValues){
		    	        					CVector v = new CVector(7);
		    	        					v.add((CValues) o1);
		    	        					v.add(ch);
		    	        					nodeVals.put(elName,v);
		    	        					nodeVals.vectors = true;
		    	        					--nodeVals.arrayMaybe;
		    	        				}
		    	        			} else{
		    	        				//If we are dealing with a simple element which could have children in some 
		    	        				//cases having xsi:nil set to true should return null
		    	        				if((treatXsiNilAsNull) && (ch.hasNil)&& (ch.size()==0) ) // already set as hasNil and no elements/attributes, no body
            			{
            				ch=null; // remove it
            				
            			}
		    	        				o1 = nodeVals.put(elName, ch);
		    	        			}
								}
		    	        		else 
								{
									//If we are dealing with a simple element which could have children in some 
		    	        				//cases having xsi:nil set to true should return null
		    	        				if((treatXsiNilAsNull) && (ch.hasNil)&& (ch.size()==0) ) // already set as hasNil and no elements/attributes, no body
										{
            								ch=null; // remove it	
										}
		    	        				// Other untyped children use put, which keeps duplicate
		    	        				// keys only when isdupAllowed permits it.
		    	        				nodeVals.put(elName, ch, isdupAllowed());
                               
								}
	      }
         }
			
      }
      // since we cannot rely on the ordering of events. We append text element with a special field name only after
      // we visit all the children.
      if( preserved && nsRecord.isLeadingText() ) {
      	// getText returns an empty string when no text was seen, so leading-text records get a
      	// *body entry in every case.
      	nodeVals.append(OUT_STAR_BODY, getText(nav.curText));
      }

      if(nodeCollect != null)
      {
         idcCollect.destroy();
      }

      // In WS decoding, DataHandler fields take the content as an XOPObject. Other fields take the
      // directly contained text with its whitespace kept.
      Object fieldValue = null;
      if(isDataHandler(nsField))
    	  fieldValue = getContentAsXOPObject(objectNode);
      else
    	  fieldValue = getTextContent(objectNode);

      // an empty element of a simple array field yields an empty entry
      if (nsField != null && !nodeVals.hasBody && !nodeVals.hasChld && nsField.getDimensions() == 1 && !(nsField instanceof NSRecord))
      {
    	  addElements(false, fields, nodeVals, getFullName(nsField), "", null);
      }

	// *body is added only for elements without child elements. In a non-preserved record with no
	// *body field, only text that is not blank is added. Untyped elements, simple fields and
	// records with *body keep even whitespace. Example: a record element holding only a newline
	// gets no *body.
	if(nodeVals.hasBody && !nodeVals.hasChld)
	{
		if( !preserved ) {
	    	    	if (!hasStarBodyField(nsField) && !enhanced && nsField != null && NSField.isRecordType(nsField.getType()))
	    	{
	       		if (fieldValue != null)
	       		{ 
                        		if (!(fieldValue instanceof String) || ((String)fieldValue).trim().length() > 0)
                        		{
                        			addElements(false, preserved ? null : fields, nodeVals, OUT_STAR_BODY, fieldValue, null);
	    			}
	    		}
	   	}
	   	else
	       {
			   addElements(enhanced, fields, nodeVals, OUT_STAR_BODY, fieldValue, null);
	       }
		}
	}
	else if( (nodeVals.hasBody && (mixedModel || enhanced) && hasStarBodyField(nsField)) && !preserved)
	{
                  if ((fieldValue != null) && (!(fieldValue instanceof String) || ((String)fieldValue).trim().length() > 0))
		{
	        	addElements(false, preserved ? null : fields, nodeVals, OUT_STAR_BODY, fieldValue, null);
		}
	}

	 // Rewrites the collected values. Document vectors become IData[], and simple vectors become
	 // String[], or Object[] for DataHandler fields. A name seen once whose document holds only
	 // *body collapses to that value, and an empty one becomes an empty string or null.
	 if(nodeVals.vectors || nodeVals.arrayMaybe > 0)
	 {
		IDataCursor idc = nodeVals.getCursor();
        while (idc.next())
        {
		    String k = idc.getKey();
		    Object o1 = idc.getValue();
				NSField childFieldType = getFieldByName(nsField, k, false);
		    if ((o1 instanceof CVector))
		    {
				CVector v = (CVector)o1;
				if (v.hasComplex)
				{
					// Nil entries with no content become null slots, so the array keeps its length
					// and positions.
					if (treatXsiNilAsNull) {
						for (int i=0; i<v.size(); i++) {
							CValues eachValue = (CValues)(v.get(i));
							if (eachValue!=null && eachValue.hasNil && eachValue.size()==0) {
								v.set(i,null);
							}
						}
					}
					IData[] vv = new IData[v.size()];
					v.copyInto(vv);
			    	// On the provider side, for names in the tables list: if every non-empty
			    	// document holds exactly one String[] value, the rows form a String[][] padded
			    	// to the longest row, and empty documents are skipped. Any other shape keeps
			    	// the IData[]. Example: rows of length 2 and 3 give a 2x3 table whose short
			    	// row ends in null.
			    	if(isInvokedFromProviderSideWSCoder && nodeTables.contains(getFullName(nsField)))
                    {
			    		
                        Vector stringarrays = new Vector();
                        int maxsize = 0;
                        for(IData idata:vv)
                        {
                            IDataCursor vvidc = idata.getCursor();
                            if(vvidc.first())
                            {
                                Object oo = vvidc.getValue();
                                if(!(oo instanceof String[]) || vvidc.next())
                                {
                                    stringarrays.clear();
                                    break;
                                }
                                String[] onearray = (String[])oo;
                                stringarrays.add(onearray);
                                if(onearray.length > maxsize)
                                    maxsize = onearray.length;
                            }
                        }
                        if(stringarrays.size() > 0)
                        {
                            String[][] sTable = new String[stringarrays.size()][maxsize];
                            int i = 0;
                            while(stringarrays.size() > 0)
                            {
                                String[] onearray = (String[])stringarrays.remove(0);
                                for(int j = 0; j < onearray.length; j++)
                                {
                                    sTable[i][j] = onearray[j];
                                }
                                i++;
                            }
							// Enhanced records replace the value in place so the key keeps its
							// position; other records go through put.
							if(enhanced)
								idc.setValue(sTable);
							else
								nodeVals.put(k, sTable);
                        }
                        else if(enhanced)
                            idc.setValue(vv);
                        else
                            nodeVals.put(k, vv);
                    }
					else{
						if(enhanced)
							idc.setValue(vv);
						else
							nodeVals.put(k, vv);
					}
				}
				else
				{
					// Each entry contributes its *body when it had text, otherwise the value under
					// the vector's own key; plain strings are taken as they are.
					Object[] s = null;
					if(isDataHandler(childFieldType))
						s = new Object[v.size()];
					else
						s = new String[v.size()];
						for (int i=0; i<v.size(); i++)
						{
								if (v.elementAt(i) instanceof CValues)
									{
								CValues values = (CValues)v.elementAt(i);
								if(values.hasBody)
								     s[i] = ValuesEmulator.get(values,OUT_STAR_BODY);
								  else
								  s[i] = ValuesEmulator.get(values, k);
								}
								else if (v.elementAt(i) instanceof String)
										s[i] = ((String)v.elementAt(i));
								else
								     s[i] = ValuesEmulator.get((IData)v.elementAt(i), OUT_STAR_BODY);
							}
							if(enhanced)
								idc.setValue(s);
							else
								nodeVals.put(k, convertToJavaWrapperType(childFieldType,s));
						}
					}
					else if (o1 instanceof CValues)
					{
		    	    	CValues cv = (CValues) o1;
                // A name seen once that holds only *body, is not listed as a document and is not
                // typed as a record is replaced by its converted text, or by null when it is nil.
                if(cv.size() == 1 && makeRecord.get(k) == null && getNsRecordType(nsField, k) != 2)
		    	    	{
							IDataCursor cursor = cv.getCursor();
							if (cursor.first(OUT_STAR_BODY))
							{
                   Object s = cv.get(OUT_STAR_BODY);
                   if (s != null)
                      nodeVals.put(k, convertToJavaWrapperType(childFieldType,s));
                   else if (treatXsiNilAsNull && cv.hasNil)
                      nodeVals.put(k, null);
								}
								cursor.destroy();
						}
						else if (!cv.complex && makeRecord.get(k) == null && getNsRecordType(nsField, k) != 2)
						{
							if (treatXsiNilAsNull && cv.hasNil)
								nodeVals.put(k, null);
							else
								nodeVals.put(k,"");
						}
						else if (cv.complex && cv.size() == 0 && makeRecord.get(k) == null && getNsRecordType(nsField, k) != 2)
						{
							if (treatXsiNilAsNull && cv.hasNil)
								nodeVals.put(k,null);
							else
								nodeVals.put(k,"");
						}		    		 
		    		}
            }
		 }
	 
	// pop the namespace context from the stack when we are leaving this level
	namespaceContextStack.pop();
	 
      return nodeVals;
   }

	/**
	 * Add the element in the record as a field in the current namespace context
	 * @param nsField
	 */
	private void addFieldNamespaceToCurrentNamespaceContext(NSField nsField) {
		// Only WS decoding, or useNamespacesOfDocumentType, makes the field's namespace visible to
		// the prefix mapping of this element and its children.
		if ((isInvokedFromWSCoder || useNamespacesOfDocumentType) && nsField != null) {
			namespaceContextStack.peek().addNamespace(nsField, attrPrefix);
		}
	}  
    
   /**
    * A webMethods Node is asked for the next sibling through its parent, while DOM and OM siblings
    * come from the child itself. Unknown node kinds end the walk.
    */
   private Object getNextSibling(Object objectNode, Object objectChild)
	  throws WMDocumentException
	{
		if (objectNode instanceof Node) {
			Node node = (Node) objectNode;
			return (Object) node.getNextSiblingOfChild((Node) objectChild);
		} else if (objectChild instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node node = (org.w3c.dom.Node) objectChild;
			return (Object) node.getNextSibling();
		} else if (objectChild instanceof OMNode) {
			OMNode node = (OMNode) objectChild;
			return (Object) node.getNextOMSibling();
		}
		return null;
	}

	private Object getFirstChild(Object objectNode) throws WMDocumentException {
		if (objectNode instanceof Node) {
			Node node = (Node) objectNode;

			return (Object) node.getFirstChildWm();
		} else if (objectNode instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;

			return (Object) node.getFirstChild();
		} else if (objectNode instanceof OMElement) {
			OMElement node = (OMElement) objectNode;

			return (Object) node.getFirstOMChild();
		}
		return null;
	}

	/**
	 * Only webMethods Nodes can report this, and nodes it flags are skipped like non-elements.
	 */
	private boolean isFalseNode(Object objectNode) {
		if (objectNode instanceof Node) {
			return ((Node) objectNode).isFalseNode();
		}
		return false;
	}

	private boolean isElementOrDocumentNode(Object objectNode) {
		if (objectNode instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
			return (node.getNodeType() == node.ELEMENT_NODE || node
					.getNodeType() == node.DOCUMENT_NODE);

		} else if (objectNode instanceof OMNode) {
			OMNode node = (OMNode) objectNode;
			return (node.getType() == OMNode.ELEMENT_NODE);
		}
		return false;
	}

	private boolean isElementNode(Object objectNode) {
		if (objectNode instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
			return (node.getNodeType() == node.ELEMENT_NODE);

		} else if (objectNode instanceof OMNode) {
			OMNode node = (OMNode) objectNode;
			return (node.getType() == OMNode.ELEMENT_NODE);
		}
		return false;
	}

	private boolean isTextNode(Object objectNode) {
		if (objectNode instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
			return (node.getNodeType() == node.TEXT_NODE);

		} else if (objectNode instanceof OMNode) {
			OMNode node = (OMNode) objectNode;
			return (node.getType() == OMNode.TEXT_NODE);
		}
		return false;
	}
 /**
  * DOM Text covers CDATA sections as well, since those extend Text. Anything else, including null,
  * gives an empty string.
  */
 private String getText(Object objectNode) {
   if (objectNode instanceof Text) {
     return ((org.w3c.dom.Node)objectNode).getNodeValue();
   } else if (objectNode instanceof OMNode ) {
     return ((OMText)objectNode).getText();
   }
   return "";
 }
	/**
	 * Writes each attribute of the element into nodeVals under attrPrefix plus its mapped name. It
	 * skips xmlns declarations, an xsi:type already consumed by processXsiType, the xsi:nil
	 * attributes processXsiNilAttr handled, and some WS-specific attributes. Namespace
	 * declarations are then added as the two preserve options require.
	 */
	private void processAttributes(Object objectNode, NSField nsField,
			CValues nodeVals,NSField[] fields, NSField derivedField) {

		int attrLength = attrList.size();

		LinkedList<Integer> ignorableXsiNilAttrs = null;

		if (treatXsiNilAsNull) {
			ignorableXsiNilAttrs = processXsiNilAttr(attrList, nsField, nodeVals);  //to process nil values on the nodeVals object	
		}

		for (int i= 0; i < attrLength; i++)
		{				
			if (treatXsiNilAsNull && ignorableXsiNilAttrs != null
					&& ignorableXsiNilAttrs.contains(i))
				continue;

			Object objectAttr=attrList.get(i);
			String nodeName = getNodeName(objectAttr);
                        // OM namespace objects in attrList get names of xmlns or xmlns:prefix from
                        // getNodeName, so they are skipped here too.
                        if (XMLNS.equals(nodeName) || nodeName.startsWith(XMLNS_PREFIX))
                                continue;
			String namespaceURI = getNamespaceURI(objectAttr);
			String localName = getLocalName(objectAttr);

			if (isXSIAttr(namespaceURI) && isTypeLocalName(localName)
					&& (derivedField != null))
				continue;

                        String origPrefix = getPrefix(objectAttr);
                        String attrValue = getAttributeValue(objectAttr);

                        // omit xsi attributes other than nil on simple and typed object fields
                        if (isInvokedFromWSCoder && isXSIAttr(namespaceURI))
			{
				if (!isNilLocalName(localName) && 
					(nsField != null ) && (
						(nsField.getType() == 1)
						||
						(useStringforAnyTypewithSimpleValue)
						||
						(nsField.getType() == 3 &&
						nsField.getJavaWrapperType() != 0)
						
						))
				{
					continue;
				}
			}
			
			if (isInvokedFromWSCoder && (nsField instanceof NSRecord)
					&& (((NSRecord)nsField).isClosed() || ((NSRecord)nsField).getParentRecord() == null)
    				&& WSU_NAMESPACE.equals(namespaceURI) && "Id".equals(localName))
    		{
				continue;
    		}
			String userNodeName = getUserNodeName(namespaceURI, origPrefix, localName);
			String attributeFieldName = Strings.cat(attrPrefix, userNodeName);
				
			// When the record declares the attribute, its declared name is used, including a match
			// found by QName decoding in WS mode.
			NSField childAttributeField = getFieldByName(nsField,attributeFieldName,false);
                        if(childAttributeField != null){
                        	attributeFieldName = childAttributeField.getName();
                        }
                        else 
                        {
                                //if xsi:type is not declared in the field, it will not be present in the output document
                               if (isInvokedFromWSCoder && !isInvokedFromRPCCoder &&
                                          (isXSIAttr(namespaceURI) && isTypeLocalName(localName) &&
                                                      ((nsField != null) && nsField.getType() != 3)))
				{
                                     continue;
				}

                        }
			// The namespace lets addElementsInOrder tell apart fields that share a name.
			Name namespaceURIName = null;
			if (namespaceURI != null && namespaceURI.length() > 0) {
				namespaceURIName = Name.create(namespaceURI);
			}


			// Any attribute makes the element complex, so it is kept as a document rather than
			// collapsed to its text.
			nodeVals.complex = true;
			addElements(false, fields, nodeVals, attributeFieldName, convertToJavaWrapperType(childAttributeField,attrValue), namespaceURIName);
	
		}
                // Both preserve options read the same attrList, so they must run before the
                // children reload it.
                handlePreserveNSPositionsOption(objectNode, nodeVals,fields,nsField);
		handlePreserveUndeclaredNSOption(objectNode, nodeVals,fields,nsField);
	}

	/**
	 * A prefix from the namespace context wins. Without one, or when the URI is blank, the prefix
	 * written in the XML is kept.
	 */
	private String getUserPrefix(String namespaceURI, String origPrefix) {
		String newPrefix = null;

		if (namespaceURI != null && namespaceURI.trim().length() > 0)
		{
			newPrefix = namespaceContextStack.peek().getPrefix(namespaceURI);
		}
		if (newPrefix == null)
		{
			return origPrefix;
		}
		else
		{
			return newPrefix;
		}
	}

	/**
	 * Example: URI urn:x mapped to ns1 with local name id gives ns1:id; an empty prefix gives just
	 * id.
	 */
	private String getUserNodeName(String namespaceURI, String origPrefix,
			String localName) {
		String userPrefix = getUserPrefix(namespaceURI, origPrefix);

		if (userPrefix == null || userPrefix.trim().length() == 0)
		{
			return localName;
		}
		else
		{
			return Strings.cat(userPrefix, ":", localName);
		}
	}

	/**
	 * The qualified name as written, without prefix mapping; it is used to recognize xmlns
	 * declarations.
	 */
	private String getNodeName(Object objectNode) {
		String prefix = getPrefix(objectNode);
		String localName = getLocalName(objectNode);

		if (prefix == null || prefix.trim().length() == 0)
			return localName;
		else
			return Strings.cat(prefix, ":", localName);
	}

	/**
	 * An OM namespace declaration is named by its prefix, and the default namespace (empty prefix)
	 * is named xmlns, matching how DOM names xmlns attributes.
	 */
	private String getLocalName(Object objectNode) {
		if (objectNode instanceof OMElement) {
			return ((OMElement) objectNode).getLocalName();
		} else if (objectNode instanceof OMAttribute) {
			return ((OMAttribute) objectNode).getLocalName();
		} else if (objectNode instanceof OMNamespace) {
			String pfx = ((OMNamespace) objectNode).getPrefix();
			if (pfx!=null && pfx.trim().length()==0)
				pfx="xmlns";
			return pfx;
		} else if (objectNode instanceof org.w3c.dom.Node) {
			return ((org.w3c.dom.Node) objectNode).getLocalName();
		}
		return null;
	}

	/**
	 * For an OM namespace a non-empty prefix gives xmlns and the default gives null, so
	 * getNodeName produces xmlns:p or xmlns.
	 */
	private String getPrefix(Object objectNode) {
		if (objectNode instanceof OMElement) {
			return ((OMElement) objectNode).getQName().getPrefix();
		} else if (objectNode instanceof OMAttribute) {
			return ((OMAttribute) objectNode).getQName().getPrefix();
		} else if (objectNode instanceof OMNamespace) {
			String pfx = ((OMNamespace) objectNode).getPrefix();
			if (pfx!=null && pfx.trim().length()==0)
				pfx=null;
			else
				pfx="xmlns";
			return pfx;
		} else if (objectNode instanceof org.w3c.dom.Node) {
			return ((org.w3c.dom.Node) objectNode).getPrefix();
		}
		return null;
	}

	/**
	 * A blank URI is returned as null, so callers treat no namespace and an empty namespace alike.
	 */
	private String getNamespaceURI(Object objectNode) {
		String namespaceURI = null;
		if (objectNode instanceof OMElement) {
			OMElement element = (OMElement) objectNode;
			if (element.getNamespace() != null)
				namespaceURI = element.getNamespace().getNamespaceURI();
		} else if (objectNode instanceof OMAttribute) {
			OMAttribute attribute = (OMAttribute) objectNode;
			if (attribute.getNamespace() != null)
				namespaceURI = attribute.getNamespace().getNamespaceURI();
		} else if (objectNode instanceof OMNamespace) {
			return ((OMNamespace) objectNode).getNamespaceURI();
		} else if (objectNode instanceof org.w3c.dom.Node) {
			namespaceURI = ((org.w3c.dom.Node) objectNode).getNamespaceURI();
		}
		if (namespaceURI != null && namespaceURI.trim().length() == 0)
			return null;
		else
			return namespaceURI;

	}
	
	/**
	 * For an OM namespace the value is its URI, matching the value of a DOM xmlns attribute.
	 */
	private String getAttributeValue(Object objectAttr)
	{
		if(objectAttr instanceof OMAttribute)
			return ((OMAttribute) objectAttr).getAttributeValue();
		else if (objectAttr instanceof OMNamespace)
		{
			return ((OMNamespace) objectAttr).getNamespaceURI();   
 		}
		else if (objectAttr instanceof org.w3c.dom.Node)
			return ((org.w3c.dom.Node) objectAttr).getNodeValue();
		return null;
 	}
	
    /**
     * For OM elements the list also gets the element's own namespace and each namespace it
     * declares, because Axiom keeps declarations apart from attributes; DOM already lists
     * declarations among the attributes.
     */
    private void loadAttributes(Object objectNode)
	{
		attrList.clear();
		if(objectNode instanceof OMElement) {
			
			Iterator<OMAttribute> itr = ((OMElement) objectNode).getAllAttributes();
			while(itr!=null && itr.hasNext()){
				attrList.add(itr.next());
			}

			OMNamespace ns = ((OMElement)objectNode).getNamespace();
			if(ns!=null){
				attrList.add(ns);
			}

			Iterator<OMNamespace> nsIter = ((OMElement)objectNode).getAllDeclaredNamespaces();
			while(nsIter.hasNext()) {
				OMNamespace ns1 = (OMNamespace) nsIter.next();
				if(ns1!= null)
					attrList.add(ns1);
			}
		}
		else if(objectNode instanceof org.w3c.dom.Node)
		{
			NamedNodeMap attributes = ((org.w3c.dom.Node) objectNode).getAttributes();
			if (attributes!= null) {
				int attrLength = attributes.getLength();
				
				for (int i = 0; i < attrLength; i++) {
					attrList.add(attributes.item(i));
				}
			}
		}
	}

	
    
    /**
     * Only records are checked. An xsi:type value's prefix is resolved on the element; if the
     * record declares *doctype, SchemaDoctypeRegistry maps the type QName to a document type name.
     * Example: xsi:type="t:Car" with t bound to urn:v gives QName (urn:v, Car). The result is a
     * record reference with the derived type, the original field when the type resolves but no
     * such record exists, or null; processAttributes skips xsi:type only for a non-null result.
     */
    private NSField processXsiType(Object objectNode, NSField field ,CValues nodeVals)
	{

		if( !(field instanceof NSRecord))  //process only if field is NSRecord
		return null;

		QName nodeXsiTypeQName = null;

		Object objectAttr = getAttributeByName(attrList, "http://www.w3.org/2001/XMLSchema-instance",
				"type");

		if (objectAttr!=null)
		{
			String attributeValue = getAttributeValue(objectAttr);

			// extract own namespace uri
			String prefix = "";
			String localName = attributeValue;
               
			int indx = attributeValue.indexOf(':');
			if (indx > -1)
			{
				prefix = attributeValue.substring(0, indx);
				localName = attributeValue.substring(indx + 1);
			}
			String namespaceURI = lookupNamespaceURI(objectNode, prefix);           
			nodeXsiTypeQName = QName.create(namespaceURI, localName);
		}

		if (nodeXsiTypeQName != null)
		{
			NSName derivedTypeName = null;

			// check whether the element has derived type declared.
			NSRecord docTypeDomainRecord = (field instanceof NSRecordRef)
					? ((NSRecordRef) field).getNSRecord() : ((NSRecord) field);

			if ((docTypeDomainRecord == null) || (docTypeDomainRecord.getFieldByName(STAR_DOC_TYPE)==null))
				return null;

			// Finds the namespace name of derived type for this node using SchemaDoctypeRegistry
			if (nodeXsiTypeQName != null)
			{
				derivedTypeName = SchemaDoctypeRegistry.resolve(nodeXsiTypeQName,
						docTypeDomainRecord);
			}

			if (derivedTypeName != null){

				NSField starDocTypeField = getStarDocTypeField(derivedTypeName,field);

				if (starDocTypeField != null){

					NSField[] fields = getFields(starDocTypeField);
		
					nodeVals.complex = true;
					addElements(false, fields,nodeVals,STAR_DOC_TYPE,derivedTypeName.toString(),null);
				
					return starDocTypeField;
				}

                                /*
                                 *  Derived Type is not null, the element does have the derived type declared,
                                 *  but the field of that type is not available in the RECORD
                                 */
               return field;
             }
		}

		return null;
	}

	
    /**
     * Resolves the prefix against the declarations in scope at the element for each tree kind. It
     * returns null when the prefix is unbound or the node kind is unknown.
     */
    private String lookupNamespaceURI(Object objectNode,String prefix) {
     	if(objectNode instanceof ElementNode)
     	{
     		ElementNode en =(ElementNode)objectNode;
     		NamespaceDecl prefixNS = en.lookUpInScopeNSDeclByPrefix(Name.create(prefix));
     		if(prefixNS != null){
     			return prefixNS.getNodeValue();
     		}
     	}
     	else if (objectNode instanceof org.w3c.dom.Node) {
     		org.w3c.dom.Node node = (org.w3c.dom.Node) objectNode;
 			return node.lookupNamespaceURI(prefix);
     	}
     	else if (objectNode instanceof OMElement) {
			OMElement omElement = (OMElement) objectNode;
			OMNamespace prefixNS = omElement.findNamespaceURI(prefix);
     		if(prefixNS != null){
     			return prefixNS.getNamespaceURI();
     		}
     	}
     	return null;
     }
    
    /**
     * Wraps the derived record as a reference that keeps the original field's name, dimensions,
     * namespace, optional and nillable flags, and closed flag, so that only the type changes. It
     * returns null when the name is missing from the server namespace or is not a record.
     */
    private NSField getStarDocTypeField(NSName derivedTypeName,NSField field){
    	com.wm.app.b2b.server.ns.Namespace ns =  com.wm.app.b2b.server.ns.Namespace.current();
      		
   		// look up the derived type node in the server namespace
   		NSNode derivedTypeNode = ns.getNode(derivedTypeName);
   		
   		if((derivedTypeNode == null) || (!derivedTypeNode.getNodeTypeObj().equals(NSRecord.TYPE))) { 
   			// if a node of the derivedTypeName type was not found in the server or is not a record.
   			return null;	
   		}

		NSRecord derivedTypeField = new NSRecordRef(ns, field.getName(),(NSRecord)derivedTypeNode, field.getDimensions());
		derivedTypeField.setXmlNamespace(field.getXmlNamespace());
		derivedTypeField.setOptional(field.isOptional());
		derivedTypeField.setNillable(field.isNillable());

		if(field.getType() == 2 || field.getType() == 4) 
			derivedTypeField.setClosed(((NSRecord)field).isClosed());

		return derivedTypeField;
   		

    }

	
    /**
     * Returns null for untyped and non-record fields, which callers take to mean there is no
     * declared order.
     */
    private NSField[] getFields(NSField field)
	{
		if((field==null) ||
			!(field instanceof NSRecord))
			return null;
			return (((NSRecord)field).getFields());
	}
      /*
	   *  Method to get the attribute with the specified namespace URI and local name
	   */
	  private Object getAttributeByName(List attrList, String namespaceURI, String localName)
	  {
		 int length = attrList.size();

		 for (int i=0; i<length; i++)
		  {
			  Object objectAttr = attrList.get(i);
			  String tempNamespaceURI = getNamespaceURI(objectAttr);
			  String tempLocalName = getLocalName(objectAttr);
			  // A null namespace on both sides counts as a match.
			  if((localName.equals(tempLocalName)) &&
				 ((tempNamespaceURI==null && namespaceURI==null) || (tempNamespaceURI!=null && tempNamespaceURI.equals(namespaceURI))))
				 return objectAttr;
			}

		   return null;
	   }


	/**
	 * Three placements: declared order through addElementsInOrder for typed, non-enhanced records;
	 * plain append for enhanced records; and put, with duplicates only if isdupAllowed, for
	 * everything else.
	 */
	private void addElements(boolean enhanced, NSField[] fields,CValues nodeVals,String elName, Object value, Name namespaceUri) {
		if (fields != null && !enhanced ) {
			addElementsInOrder(enhanced, fields, elName, value, nodeVals, namespaceUri);
		} else if( enhanced ) {
			nodeVals.append(elName, value);
		}
		else{
			nodeVals.put(elName, value, isdupAllowed());
		}
	}
	
	private boolean isdupAllowed(){
		boolean dupflag  = false;
		// Example: with XTD on, keepDupData true and makeArrays false, put keeps a second key of
		// the same name; if any of the three conditions fails, the newer value replaces the older.
		dupflag = isXTD() && this.keepDupData && !this.arraysByDefault;
		return dupflag;
	}

	/**
	 * Setting hasBody lets the parent find the null *body and collapse this element to null. A
	 * record with a *body field gets it at its declared position. A complex element without a
	 * *body field stays a document with no body, and any other element gets a null *body.
	 */
	private void handleTreatXsiNilAsNull(NSField nsField,CValues nodeVals, NSField[] fields) {
			 
			 nodeVals.hasBody = true;
        
			 if(hasStarBodyField(nsField)){
                 nodeVals.complex = true;
                 addElementsInOrder(false, fields,"*body",null,nodeVals,null);
			 }else {
				if (nodeVals.complex){
					nodeVals.hasBody = false;
				}		        
				else
					addElements(false, fields,nodeVals,"*body",null,null);
			 }
	}

	
/**
 * Both the 2001 and the 2000/10 XSI namespaces are accepted.
 */
private boolean isXSIAttr(String namespaceURI)
   {
		   boolean isXSI = ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceURI) ||
			   ("http://www.w3.org/2000/10/XMLSchema-instance".equals(namespaceURI)));

		   return isXSI;
   }

   private boolean isXSINilAttr(String localName, String namespaceURI)
   {
      if (!isXSIAttr(namespaceURI)) {
    	  return false;
      }
      return isNilLocalName(localName);
   }

   private boolean isNilLocalName(String localName)
   {
      return("nil".equals(localName) || "null".equals(localName));
   }

   private boolean isTypeLocalName(String localName)
   {
       boolean isType = "type".equals(localName);
		return isType;


   }
   /*
    * Collects the indexes of xsi:nil attributes and marks the node as nil where applicable.
    */
   private LinkedList<Integer> processXsiNilAttr(List attrList , NSField field, CValues nodeVals)
   {
      if (field!=null && !field.isNillable()) {
    	  return null;
      }
      int length = attrList.size();
      LinkedList<Integer> list = null;
      boolean nonXSIAttr = false;
       for (int i= 0; i < length; i++)
      {
          Object objectAttr=attrList.get(i);
          String nodeName = getNodeName(objectAttr);
          String namespaceURI = getNamespaceURI(objectAttr);
          String localName = getLocalName(objectAttr);
          if (isXSINilAttr(localName, namespaceURI)) {
            if (list ==null)
               list = new LinkedList<Integer>();
            list.add(i);
          }
          else if (!(XMLNS.equals(nodeName) || nodeName.startsWith(XMLNS_PREFIX)))
             nonXSIAttr = true;
       }

      if (list==null)
         return null;
 
       Object objectAttr= attrList.get(list.get(0));
       String nodeValue = getAttributeValue(objectAttr);

      if (!("true".equals(nodeValue) || "1".equals(nodeValue) || "false".equals(nodeValue) ||"0".equals(nodeValue)))
      {
         // We need to ignore the first XSI nil
         return null;
      }
      else if (("true".equals(nodeValue) || "1".equals(nodeValue)) && nodeVals.hasBody) 
      {
    	    	  // hasChld or complex, this is a problem
   	      return null;
      } else if (("true".equals(nodeValue) || "1".equals(nodeValue)) && !nodeVals.hasBody)
      {
	 		 if ((field == null) && nonXSIAttr )
	         {
				 //Do keep the XSI nil in case we see other attributes or subelements in the doc
	 		 	return null;
	         }
	         if (field!=null && field instanceof NSRecord  && !hasStarBodyField(field) && nonXSIAttr) {
	        	return null;
	         }
	         nodeVals.hasNil = true;
      }
      else   if (("false".equals(nodeValue) || "0".equals(nodeValue)))
      {
         
         
      }
      return list;
   }  

   //this is added to support extra spaces. I.e the text content of the XML node is returned as is,
	//without any leading or trailing whitespace removed
	private String getTextContent(Object objectNode) throws WMDocumentException
	{
		String fieldValue = null;
		if (objectNode instanceof Node)
		{
			fieldValue = ((Node) objectNode).getTextOfChildren();
		}
		else if (objectNode instanceof org.w3c.dom.Node)
		{
			// need to get child text nodes and concatenate, similar to what getTextOfChildren does
			org.w3c.dom.Node child = ((org.w3c.dom.Node)objectNode).getFirstChild();
			StringBuilder sb = new StringBuilder();
			while(child != null)
			{
				short type = child.getNodeType();
				if(type == org.w3c.dom.Node.TEXT_NODE || type == org.w3c.dom.Node.CDATA_SECTION_NODE)
					sb.append(child.getNodeValue());
				child = child.getNextSibling();
			}
			fieldValue = sb.toString();
		}
		else if (objectNode instanceof OMElement)
		{
            if (removeCDATATags)
			    fieldValue = ((OMElement) objectNode).getText();
            else
                fieldValue = getOMTextNoCoalesce((OMElement)objectNode);
		}

		return fieldValue;
	}

    // Like OMElement.getText(), but keeps the CDATA section markers
    public static String getOMTextNoCoalesce (OMElement element) {
        String childText = null;
        StringBuffer buffer = null;
        for (OMNode child = element.getFirstOMChild(); child != null; child = child.getNextOMSibling()) {
            int type = child.getType();
            if (type == OMNode.TEXT_NODE || type == OMNode.CDATA_SECTION_NODE ) {
                OMText textNode  = (OMText)child;
                String textValue = textNode.getText();
                if (type == OMNode.CDATA_SECTION_NODE) {
                    if (textValue == null)
                        textValue = "";
                    textValue = "<![CDATA[" + textValue + "]]>";
                }
                
                if (textValue == null || textValue.length() == 0)
                    continue;

                if (childText == null)
                    childText = textValue;
                else {
                    if (buffer == null)
                        buffer = new StringBuffer(childText);
                    buffer.append(textValue);
                }
            }
        }
        if (childText == null)
            return "";
        return (buffer != null) ? buffer.toString() : childText;
    }


	
	/**
	 * For OM elements the first child's DataHandler is used when it is text carrying one. Any
	 * failure while getting it falls back to the element's text. The result is null only when no
	 * text is available.
	 */
	private XOPObject getContentAsXOPObject(Object objectNode) throws WMDocumentException
	{
		XOPObject dataHandler = null;
		if (objectNode instanceof Node)
		{
			String fieldValue = ((Node) objectNode).getTextOfChildren();
			if(fieldValue != null)
				dataHandler = new XOPObject(fieldValue);
		}
		else if (objectNode instanceof org.w3c.dom.Node)
		{
			String fieldValue = ((org.w3c.dom.Node) objectNode).getTextContent();
			if(fieldValue != null)
				dataHandler = new XOPObject(fieldValue);
		}
		else if (objectNode instanceof OMElement)
		{
			OMNode  binaryNode = ((OMElement) objectNode).getFirstOMChild();
			
			if(binaryNode != null)
			{
				int type = binaryNode.getType();
				if(type == OMNode.TEXT_NODE)
				{
					OMText textNode = (OMText)binaryNode;
					try{
						dataHandler = new XOPObject((DataHandler)textNode.getDataHandler());
					}catch (Throwable t) {
						// ignored: the text may not carry binary content; fall back to the text below
	 				}
				}
			}
			if(dataHandler==null) {
				String fieldValue = ((OMElement) objectNode).getText();
				if(fieldValue != null)
					dataHandler = new XOPObject(fieldValue);
			}
		}

		return dataHandler;
	}
	 /**
	  * WS decoding retries with the name after XMLUtils.decodeQName, so encoded names still find
	  * their field.
	  */
	 private NSField getFieldByName(NSField nsField, String name, boolean compareLocalNamesOnly){
	   	
	  if( name == null || nsField == null || !(nsField instanceof NSRecord))		
	  	return null;
	
	  NSRecord nsRecord = (NSRecord)nsField;	
		
	  NSField childField = matchField(nsRecord,name,compareLocalNamesOnly);	
		
	  if( childField != null){
		 return childField;
	  }	
		
	  if(isInvokedFromWSCoder){
		 String decodedQName = XMLUtils.decodeQName(name);
		 childField = matchField(nsRecord, decodedQName,compareLocalNamesOnly);  	
		 if( childField != null){
			 return childField;
		  }	
	  }
		 
	 return null;

	 }

	 /**
	  * The exact name is tried first. With compareLocalNamesOnly, a prefixed field whose local
	  * part equals the name also matches.
	  */
	 private NSField matchField(NSRecord nsRecord, String name, boolean compareLocalNamesOnly){
		 
		  NSField childField = nsRecord.getFieldByName(name);  //checks for fields with matching prefix
		  
		  if( childField != null){
			  return childField;
		  
		  }
				  
		  if( compareLocalNamesOnly ){  //if prefix doesnt match, check for matching local names
				  
		   childField = getFieldByLocalName(nsRecord,name);
		    		  
		   if( childField != null){
				return childField;
			  
		   }
		}
				   
		 return null;
		   
	 }

	 /**
	  * Only prefixed field names are compared. Example: qty matches ns1:qty, while an unprefixed
	  * qty field would already have been found by exact name.
	  */
	 private NSField getFieldByLocalName(NSRecord nsRecord, String name){
		 NSField[] fields = nsRecord.getFields();
		   
		   for(int i=0;i<fields.length;i++){
				   
			String fieldLocalName = fields[i].getName();
			int indexOfColon = fieldLocalName.indexOf(':');   //extract the local name
				   
			if( indexOfColon != -1 ){
				fieldLocalName = fieldLocalName.substring(indexOfColon+1);
				if( name.equals(fieldLocalName)){
					return fields[i];
				}
					   
			}
				   
		   }

		 return null;
			   
	 }

	 /**
	  * Adds each xmlns declaration whose URI has no prefix in the current context as attrPrefix
	  * plus the declaration name. It runs before the children are walked, so hasChld is still
	  * false and only hasBody or complex can keep an undeclared XSI namespace. In WS decoding,
	  * fields of type 3 with a wrapper type, and closed records that declare no such attribute
	  * field, skip it.
	  */
	 private void handlePreserveUndeclaredNSOption(Object objectNode, CValues nodeVals, NSField[] fields,NSField nsField){
		
		 if(preserveUndeclaredNSInternal){
			
			 int size = attrList.size();
			
			for(int i=0;i<size;i++){
				
				Object objAttr = attrList.get(i);
				String nodeName = getNodeName(objAttr);
				String namespaceURI = getAttributeValue(objAttr);
				
				String nName = null;
				
				// check to see if it is a namespace declaration
				if (nodeName.equals(XMLNS) || nodeName.startsWith(XMLNS_PREFIX)){
					// there is a namespace declaration, so check to see if it is defined 
					if (namespaceURI != null && namespaceURI.length() > 0)
						nName = namespaceContextStack.peek().getPrefix(namespaceURI);						
				    if((nName == null) && 
				    	(!("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceURI)) //the xsi namespace only on nodes with content
				    	|| (nodeVals == null) || nodeVals.hasBody() || nodeVals.hasChld() || nodeVals.isComplex())
					  )
				    {	
				    	String attrName = null; 		    
				    	attrName =attrPrefix + nodeName;
				    	
				    	// skip typed object fields and declarations that a closed record does not define
				    	if (
	        				(nsField != null) && (
	        					(isInvokedFromWSCoder)  &&
	        					((nsField.getType() == 3 && nsField.getJavaWrapperType() != 0) ||
	        					 (nsField.getType() == 2 && ((NSRecord)nsField).isClosed() && ((NSRecord)nsField).getFieldsByName(attrName)==null)||
	      		    	     (nsField.getType() == 4 && ((NSRecordRef)nsField).isClosed() && ((NSRecordRef)nsField).getFieldsByName(attrName) == null)
	        					)
        					)
        				   ) 
			    	     continue;
			    	     
				    	
						nodeVals.complex = true;
						addElements(false, fields,nodeVals,attrName,namespaceURI,null);
				    }
				}
			}
		}	

	 			
	 }
	/**
	 * One coder instance is shared by all conversions in this class.
	 */
	private static final ISO8601DateTimeCoder dateTimeCoder = new ISO8601DateTimeCoder();
	
	/**
	 * Only WS decoding converts values; other callers get the value back unchanged, as do null
	 * values and missing fields. Any exception during conversion also returns the input unchanged;
	 * for example, an empty string for a char field fails at charAt and comes back as it was.
	 */
	private Object convertToJavaWrapperType(NSField nsField, Object value) 
	{
		if((!isInvokedFromWSCoder) || value == null || nsField ==null)
		{
			return value;
		}
		
		int javaWrapperType = nsField.getJavaWrapperType();
		Object returnValue=null;
		try
		{
			switch(javaWrapperType) 
			{
				case 0 :
					return value;
				// 1 gives true, and everything else goes through Boolean.valueOf, so yes gives
				// false.
				case 1 : // boolean
					if(value != null && "1".equals(value))	
						return true;
					return Boolean.valueOf(
					String.class.cast(value).toString()); 
										   
				case 3 : // char
					if(value.getClass().isArray())
					{
						Object[] objectValues = (Object[]) value;
						returnValue = new Character[objectValues.length];
						for(int i=0; i< objectValues.length; i++)
						{
							String stringValue = (String)objectValues[i];
							if(stringValue != null && stringValue.length() >0)
							{
								((Character[])returnValue)[i] = stringValue.charAt(0);
							}
						}
						return returnValue;
					}
					return value.toString().charAt(0);
				case 9 : // date
						if(value.getClass().isArray())
						{
							Object[] objectValues = (Object[]) value;
							returnValue = new Date[objectValues.length];
							for(int i=0; i< objectValues.length; i++)
							{
								String stringValue = (String)objectValues[i];
								if(stringValue != null && stringValue.trim().length() >0)
								{
									((Date[])returnValue)[i] = (Date) dateTimeCoder.decode(stringValue);
								}
							}
							return returnValue;
						}
						return dateTimeCoder.decode(value.toString());
				
				case 10 : // byte array
					// Each entry is parsed with Byte.decode, so 0x1F and -5 are both accepted. A
					// value that is not an array fails the cast and is returned unchanged by the
					// catch.
					Object[] objectValues = (Object[])value;
					byte[] bytes=new byte[objectValues.length];
					for(int i=0; i< objectValues.length; i++)
					{
						bytes[i]= (Byte.decode((String)objectValues[i])).byteValue();
					}
					return bytes;
					
				case 13 : // data handler
					if(value.getClass().isArray())
					{
						objectValues = (Object[]) value;
						returnValue = new XOPObject[objectValues.length];
						for(int i=0; i< objectValues.length; i++)
						{
							((XOPObject[])returnValue)[i] = (XOPObject) objectValues[i];
						}
						return returnValue;
					}
					return value;
					
				default :
					return JavaWrapperType.valueOf(javaWrapperType, value);
			}
		}catch(Throwable t)
		{
			return value;
		}
	}


	private void handlePreserveNSPositionsOption(Object objectNode, CValues nodeVals,NSField[] fields,NSField nsField)
        {
        		if (preserveNSPositions)
        		{
        			int size = attrList.size();

			for(int i=0;i<size;i++){

				Object objAttr = attrList.get(i);
				String nodeName = getNodeName(objAttr);	
				String namespaceURI = getAttributeValue(objAttr);
					
				String nName = null;
				if (nodeName.equals(XMLNS) || nodeName.startsWith(XMLNS_PREFIX)){
					// there is a namespace declaration, so check to see if it is defined
				  if((namespaceURI != null) && (namespaceURI.length() > 0))
				   {
  					 nName = namespaceContextStack.peek().getPrefix(namespaceURI);				
		 
					 // add as *xmlns:prefix --> namespaceURI
					 if( nName != null )
					 {
						nodeVals.complex = true;
						addElements(false, fields,nodeVals, attrPrefix+"xmlns:"+nName,namespaceURI,null);
					 }
				   }
				}
			}
  	}
}

	/**
	 * Type 4 is folded into 2, so callers test one value to exclude records; -1 means untyped or
	 * undeclared.
	 */
	private int getNsRecordType(NSField nsField, String element){
			
	   if( nsField == null )
	   		return -1;
		   
	   NSField nsChild = getFieldByName(nsField, element, false);
		   
	   if( nsChild != null ){
	   		int childType = nsChild.getType();	
			if( childType == 4 ){
				childType = 2;
			}
			return childType;
			   
	   }
		   
	   return -1;
	}

	/**
	 * Resolves a child element to a field of the record, dereferencing a type 4 record first. It
	 * tries the mapped name, then the original name, then the local name. The local-name match is
	 * accepted when the namespaces agree, or for a 7.1 WSDL when the field has no namespace or
	 * COMPARE_WITHOUTPREFIX is set.
	 */
	private NSField getNsRecordChild(NSField nsField, Object objectChild)
	{
	   	
	  if( nsField == null )	
	  	return null;
	  	
	  if( nsField.getType() == 4 ){
	  	nsField = ((NSRecordRef)nsField).getNSRecord();
	  }	
		
	  if( nsField.getType() != 2 ){
	  	return null;
	  }	
		
	  String element = getFullName(objectChild);
		
	  NSField nsChild = getFieldByName(nsField, element, false);
		
	  if( nsChild == null ){
	  	element = getFullNameOriginal(objectChild);
 		nsChild = getFieldByName(nsField,element,false);
	  }
		
	  if( nsChild != null ){
	  		return nsChild;
	  }	
		

	     if(isElementNode(objectChild))
	     {
	    	String localName = getLocalName(objectChild);
			String namespaceURI = getNamespaceURI(objectChild);
			nsChild = getFieldByName(nsField, localName, true);
			
			if (nsChild != null) {

				if ((namespaceURI != null)
						&& (nsChild.getXmlNamespace() != null)
						&& namespaceURI.equals(nsChild.getXmlNamespace().toString())) {
					return nsChild; 
				}
				if(!isWSDVersionabove8x && ( nsChild.getXmlNamespace() == null || COMPARE_WITHOUTPREFIX )) { //7.1 wsdl with 8x runtime
					return nsChild;
				}
			}
	     }
		
			  	
	   return null;
	}
	
	/**
	 * Only type 2 and type 4 fields can declare *body.
	 */
	private boolean hasStarBodyField(NSField nsField){
		
		if( nsField == null )
			return false;
		if( nsField.getType() != 2 && nsField.getType() != 4 )
			return false;
		NSField f = null;
		f = getFieldByName(nsField, OUT_STAR_BODY, false);
			
		return ( f != null );
	}
	
	/**
	 * Type 4 counts as a record just like type 2, as in getNsRecordType.
	 */
	private boolean isRecord( NSField nsField ) {
			if( nsField == null ) return false;
			return (nsField.getType() == 2 || nsField.getType() == 4);
	}

	 /**
	  * Inverts prefix-to-URI declarations into URI-to-prefix pairs; example: {ns1: urn:x} becomes
	  * {urn:x: ns1}. A null input gives null.
	  */
	 private static IData makeURIList(IData nsdeclList){
	   		IData uriList = null;
	   		if( nsdeclList != null ) {
				uriList = IDataFactory.create(4);
	   			IDataCursor idc = nsdeclList.getCursor();
	   			IDataCursor uriListCursor = uriList.getCursor();
		   		while (idc.next())
				{
					String nextkey = idc.getKey();
					Object val = idc.getValue();
					String value = null;
					if( val instanceof Name ) {
						value = ((Name) val).toString();
					}
					else if( val instanceof String) {
						value = (String) val;
					}
					uriListCursor.last();
					uriListCursor.insertAfter(value, Name.create(nextkey));
				}

				idc.destroy();
				uriListCursor.destroy();
	   		}

	      	return uriList;
	 }

	 
	 /**
	  * True only in WS decoding, for a field of type 3 with wrapper type 13, or for a record whose
	  * *body field has that type.
	  */
	 private boolean isDataHandler(NSField field)
	 {
		
		 if(!isInvokedFromWSCoder)
			 return false;
		 
		 if(field == null)
			 return false;
		 
		 if(field.getType() == 3 && field.getJavaWrapperType() == 13)
			 return true;
		 
		 if(hasStarBodyField(field))
		 {
			 NSField starBodyField = getFieldByName(field, OUT_STAR_BODY, false);
			 if(starBodyField.getType() == 3 && starBodyField.getJavaWrapperType() == 13)
				 return true;
		 }
		 return false;
	 }
	 /**
	 	 * Inserts a field value at the position given by the record's field order.
	 	 *
	 	 * @param fieldName  Field name
	 	 * @param fieldValue Field value
	 	 * @param fields fields of the record used for parse order
	 	 * @param nodeVals document the value is added to
	 	 */
		private void addElementsInOrder(boolean enhanced, NSField[] fields, String fieldName, Object fieldValue, IData nodeVals, Name namespaceUri)
		{
			// Places the value by the record's declared field order, matching on name and
			// namespace. Declared names go next to the earlier declared fields that are already
			// present and after any existing values with the same name.
			boolean found = false;
			boolean fieldAdded = false;
			IDataCursor idc = nodeVals.getCursor();
			int dupDataNameCount=0;

		    
		    // For large records a name-to-position map is rebuilt on each call, and unknown names
		    // rank last. Example: fields a, b, c at positions 0, 1, 2, with keys a and c present:
		    // an incoming b stops the walk at c (2 > 1) and is inserted before it. For the same
		    // known name, keepDupData false replaces the existing value in place.
		    if(fields.length>newLimit) {
	   			Integer max = new Integer(999999999);
	   			HashMap<String,Integer> index = new HashMap<String, Integer>((fields.length * 3)/2);

	   			int i=0;      // initialize map with mappings from name to position
	   			for(NSField f : fields) {
	   				index.put(getFullName(f), i++);
	   			}
				
				Integer targetPos = index.get(fieldName);
	   			if( targetPos == null )  // unknown fields are greater than all
	   				targetPos = max;

	   			idc.home();
				boolean added = false;  // did we add this field?
				boolean dontAdd = false;
				while( idc.next() ) {
					String nextKey = idc.getKey();
					Integer pos = index.get(nextKey);
		   			if( pos == null )  // unknown fields are greater than all
		   				pos = max;
		   			
		   			if( targetPos.intValue() < pos.intValue() ) {   // new item here!
						idc.insertBefore(fieldName,fieldValue);
						added = true;
						break;
		   			}
		   			else if( pos == targetPos ) { // same fields
		   				if( pos.intValue() >= max.intValue()) {   // multiples are appended
		   					idc.last();
		   					break;
		   				}
		   				else {
		   					if(!keepDupData) { // replace the current value
									dontAdd = true;
									idc.setValue(fieldValue);
									break;
									
		   					}
		   				}
		   			}
				}
				if(!added && !dontAdd)
					idc.insertAfter(fieldName,fieldValue);

				idc.destroy();
				return;
			}

			int i=0;
			
			while(i<fields.length)
			{
				NSField f = fields[i];
				String fullName = getFullName(f);
				if(fieldName.equals(fullName) &&
				   ((namespaceUri==null && f.getXmlNamespace()==null) ||
					(namespaceUri!=null && f.getXmlNamespace()!=null && namespaceUri.equals(f.getXmlNamespace()))))
				{

					// immediately following, or preceding (following next?)
					if(found)
						{
						dupDataNameCount = setCursorForDupNames(idc, fullName);  // series, put at end
						idc.insertAfter(fullName,fieldValue);
						}
					else
					{
						dupDataNameCount=setCursorForDupNames(idc, fullName);   // series, put at end
		    			if (dupDataNameCount >0)
		    			 // values with this name already exist; append after them
		    			{
		    						idc.insertAfter(fullName, fieldValue);
		    			}
		    			else  // first occurrence
		    			{
							idc.insertBefore(fullName,fieldValue);					
						
		    			}
	    		}
					 dupDataNameCount = dupDataNameCount+1;
					 fieldAdded = true;  
					 break; 
				}
				// found records that some earlier declared field is present, and the cursor stays
				// on it as the anchor for the insert.
				if(idc.first(fullName))
					{idcfirst++; found = true;}
				i++;
			}

                           // Names that no declared field matches are appended last. The removal
                           // step that follows drops the oldest copy: with keepDupData false and x
                           // declared once, a second x brings the count to 2, which is more than
                           // 1, so the first x is deleted.
                           if(!fieldAdded){ 
                           	 idc.last();
                           	 idc.insertAfter(fieldName,fieldValue);
                           }
                           
			// more values than declared fields: remove the duplicate unless duplicates are kept
			if(!keepDupData && dupDataNameCount>1 && (dupDataNameCount>countDupFields(fields,fieldName,namespaceUri)))
				if(idc.first(fieldName))
					idc.delete();
			idc.destroy();		
					
	 		
		}
      
		/*
		 * Method to position the cursor at end of list of names for a particular key.
		 * Returns the number of existing entries with that key.
		 */
		private int setCursorForDupNames(IDataCursor idc, String fieldName) {
			int count = 0;
			while ( idc.next(fieldName )) {
				count++;
			}
			return count;
		}
		/*
		 * Counts the fields declared with the given name and namespace.
		 */
		private int countDupFields(NSField[] fields,
				String fieldName, Name namespaceUri) {
			int count=0;
			for(int i=0;i<fields.length;i++)
			{
				NSField f = fields[i];
				String fullName = getFullName(f);
				if(fieldName.equals(fullName) &&
				   ((namespaceUri==null && f.getXmlNamespace()==null) ||
					(namespaceUri!=null && f.getXmlNamespace()!=null && namespaceUri.equals(f.getXmlNamespace()))))
				{
					count++;
				}
			}
			return 	count;
		}
	

/**
 * An inner class so that it can use the outer name helpers; recursiveCollect creates one per
 * element. Model 0 defers to name lookup. Model 3 counts occurrences per field and per *any. Other
 * models walk the fields in declared order, using min and max counts and, for choice, a single
 * distinct field. Once malformed, every later child gets null and so is stored untyped.
 */
class Navigator {
	/**
	 * Tracks the position within a record's fields while walking its child elements.
	 */	
	
	Object parsedObject; //parsed node
	NSRecord record; //NSRecord for the parent element
	boolean isRecord; //whether our parent is a record
	int model;	// what model we are referring to
	NSField curField; // what field we are currently on
	int maxCount; // how many of the current field do we have to see
	int minCount; // min number again
	int curCount; // how many of the current field have we seen
	boolean malformed; // have we had an error yet from malformed xml
	int index; // at what index in the record are we at now
	int recSize; // how many fields are there in the record
	CVector v; // vector of values for the current array field
	CVector textV; // vector of text for the current array field
	boolean canonical; // whether the current field mode matches the field index
	int foundFields;      // number of distinct fields found in record
	Object curText;		  // current text element in xml for record
	Object prevText;	  // previous text element.
	boolean firstText;	  // first text consumed
	String starBodySuffix;  // used for the named text suffix, if *body_foo this is foo.
	HashMap<String, Integer> allCount; // used for all mode to override sequence mode min/max
	boolean hasAny;		  // whether record has *any
	/**
	 * Parallel lists: anyCount at index i counts the elements matched by anyFields at the same
	 * index.
	 */
	ArrayList<NSField> anyFields;
	ArrayList<Integer> anyCount;
	/**
	 * Constructor for the Navigator class
	 */Navigator(NSField f, Object pO)
	{
		parsedObject = pO;
		curField = null;
		if( f == null )
			return;
		if( f instanceof NSRecord ){
			record = (NSRecord)f;
			if( record.getType() == 4 ){
				record = ((NSRecordRef)record).getNSRecord();
			}
		}
		else
			return;
		recSize = record.getFieldCount();
		model = record.modelType();
		if( model == 0 ) // generic record, clear field and return
			return;
		if( model == 3 ) { // all
			allCount = new HashMap<String, Integer>();
			NSField[] fields = record.getFields();
			for( NSField ff : fields ) {
				if( ff.getNCName().equals("*any") ) {
					hasAny = true;
					if( anyFields == null ) {
						anyFields = new ArrayList<NSField>();
						anyCount = new ArrayList<Integer>();
					}
					anyFields.add(ff);
					anyCount.add(0);
					return;
				}
			}
			return;
		}
		canonical = true;	// sequence mode
		foundFields = 0;   // no fields yet on first 
		index = 0;
		curField = record.getField(index);
		if( model == 3 )
			return;
		if( recSize == 0 )
			return;
		if( maxCount == -1 ) maxCount = Integer.MAX_VALUE;
		curCount = 0; // we start with 0 count.
		malformed = false; 
	}
	
	/**
	 * Returns the field matching the given child element, or null.
	 */
	NSField getNsRecordChild(Object objectChild) {
		if( model == 0 )
			return DocumentToRecordService.this.getNsRecordChild(record, objectChild);		// in order mode.
		
		if( malformed )
			return null;
			
		if( !DocumentToRecordService.this.isElementNode(objectChild) ) // this function should not be called for Text selection.
			return null;

		// A named field may appear up to its max, and a non-positive max is not enforced. An
		// unknown element must match an *any field whose count stays within its max, and even then
		// it returns null so the element is stored untyped.
		if( model == 3 ){
			NSField temp = DocumentToRecordService.this.getNsRecordChild(record, objectChild) ;
			if( temp == null ) {
				if( !hasAny ) {
					malformed = true;  // unrecognized element
					return null;
				}
				else {
	
					String namespaceURI = DocumentToRecordService.this.getNamespaceURI(objectChild);
					
					for( int ix=0; ix< anyFields.size(); ix++ ) {
						
						NSField ff = anyFields.get(ix);
						if( ff.isAny(namespaceURI) ) {
		
							anyCount.set(ix, anyCount.get(ix)+1);
							if( anyCount.get(ix) > ff.getMax() ) {
								malformed = true;
							}
							return null;   // we matched but returned null
						}
					}
					malformed = true;
					return null;
				}
			}
			else {
				String name = temp.toString();
			Integer i = allCount.get(temp.toString());
			if( i == null ) 
				i = Integer.valueOf(0);
			i++;
			if( temp.getMax()>0 && i > temp.getMax() ) {
				malformed = true;
				return null;
			}
			else {
				allCount.put(name, i);
			}
			return temp;
			}
		}

		// Attribute fields are skipped. A child matching the current field, by name or by the
		// field's any namespace, is counted; going past maxOccurs advances and retries. A miss
		// before minOccurs is malformed, otherwise the walk advances. Example: with a (min 1) then
		// b, children a then b match a, and at b the count 1 meets the minimum, so the walk moves
		// on to b.
		while( true ) {
		if( curField.getName().startsWith("@") ) {
			index++;   // skip attribute fields
			curCount = 0; // clear counts incase we are in maxOccurs
			v = null;
			textV = null;
			if( index >= recSize )  { // whether we have negative number or more than the total fields the parent has,
				malformed = true;	  // for this child there wil be no solution.
				return null;
			}
			curField = record.getField(index);
			continue;
		}
		String element = DocumentToRecordService.this.getFullName(objectChild);

		String namespaceURI = DocumentToRecordService.this.getNamespaceURI(objectChild);

		// we don't need to check for known elements since here we will
		// be setting up the curcount values and other stuff
		maxCount = curField.getMax();
		if( maxCount == -1 ) maxCount = Integer.MAX_VALUE;
		minCount = curField.getMin();
		
		if( element.equals(curField.getName()) || (curField.isAny(namespaceURI) ) ) {
			{
			curCount++;	
			if( curCount > maxCount )  // push fields - progress to next and clear values
			{
				index++;// try next field
				curCount = 0; // clear counts incase we are in maxOccurs
				v = null;
				textV = null;
				if( index >= recSize )  // whether we have negative number or more than the total fields the parent has,
				{	  // for this child there wil be no solution.
					malformed = true;
					return null;
				}
				curField = record.getField(index);
				continue;
			}
			if( curCount == 1 ) foundFields ++;// if first for this field, it is atleast a start
			// Example: a choice of x or y with children x then y finds a second distinct field, so
			// the rest of the element is malformed.
			if( model == 2 ) // if choice mode
			{
				if( foundFields > 1 )
				{
					malformed = true;
					return null;
				}
			}
			return curField;
			}
		}
		else
		{
			if( curCount < minCount ) // not reached min yet
			{
				malformed = true;
				return null;
			}
		}
		
		index++;	// try new field
		// look for next field and reset counts
		curCount = 0; // clear counts incase we are in maxOccurs
		v = null;
		textV = null;
		if( index >= recSize )
		{
			malformed = true;
			return null;
		}
		curField = record.getField(index);
		} // while
		
	}

	
	/**
	 * The current field's element vector. It is cleared whenever the walk moves to another field,
	 * which makes recursiveCollect start a new vector.
	 */
	CVector getCVector(){
		return v;
	}

	void setCVector(CVector cv){
		v = cv;
	}
	
	boolean isCanonical(){	
		return canonical;
	}
	
	void setCanonical(boolean b){
		canonical = b;
	}
	
	int getCurCount(){
		return curCount;
	}

	/**
	 * Called when the first element of a one-dimension field is stored in a preserved record;
	 * later text for that run goes into this vector.
	 */
	void initTextVector(){
		textV = new CVector(7);  // setup new text vector	
	}

	CVector getTextVector(){
		return textV;
	}
	
	String getStarBodySuffix(){
		return starBodySuffix;
	}
	/**
	 * Set after a simple or complex child in a trailing-text record, so that the next named text
	 * key becomes *body_ followed by that element name.
	 */
	void setStarBodySuffix(String s){
		starBodySuffix = s;
	}
}

	private boolean isHandleProInstructions() {
		return handleProInstructions;
	}

	/**
	 * Defaults to true; when false, bind skips copying the XML declaration into the result.
	 */
	public void setHandleProInstructions(boolean handleProInstructions) {
		this.handleProInstructions = handleProInstructions;
	}
	
}
