package com.wm.app.b2b.services;

import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.EnhancedNavigator;
import com.wm.lang.schema.NamespaceContext;
import com.wm.lang.widl.ParseName;
import com.wm.lang.widl.WattReferenceException;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Name;
import com.wm.util.XMLUtils;
import com.wm.util.XOPObject;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pluggable.WmIDataList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMDocument;

public class RecordToDocumentService
{
	private static final IData DUMMY_IDATA = IDataFactory.create();
	private static final int CORSVC0018 = 18;
	private static final int CORSVC0033 = 33;

	private static String REC_TO_DOC_DEFAULT_PREFIX = "@";
	private static final String OUT_STAR_NAME = "*name";
	private static final String OUT_STAR_BODY = "*body";
	private static final String STAR_DOC_TYPE = "*doctype";
	private String attrPrefix = REC_TO_DOC_DEFAULT_PREFIX; //used by input parameters attrPrefix
	private IData record; //used by input attribute boundNode
	private IData namespaceDecls; //used by input attribute nsDecls
	private boolean addHeader; //input attribute addHeader
	private Object recordName; //used by input recordName
	private boolean generateTags;
	private boolean enforceLegalXML;
	private boolean useNamespacesOfDocumentType;
	private boolean encodeQName, encodeQNameSysProp;

	private String systemID;
	private String publicID;
	private String rootNSPrefix;
	private String rootLocalName;
	private boolean generateNilTags;
	private String instance2001Prefix;
	private Stack<NamespaceContext> namespaceContextStack = new Stack();
	private Namespace altNs; //Namespace used to look up the record name instead of the current one

	private boolean isInvokedFromWSCoder; //This is true only when service is invoked from WS Provider Coder.
	private boolean isInvokedFromProviderSideWSCoder;
	
	private boolean isInvokedForWSDLFirstProvider;
	
	private ISDocumentToXMLSerializer xmlSerializer;
	
	private static final ISO8601DateTimeCoder dateTimeCoder = new ISO8601DateTimeCoder();
	/**
	 * This defaults to true; it lets IData values pass to the serializer as objects instead of
	 * being converted to strings.
	 */
	private boolean passIDataToObject = Boolean.valueOf(Config.getProperty("true", "watt.server.SOAP.encodeXSITypeValue")).booleanValue();
	public static final boolean setNamespaceURIsToRoot = Boolean.valueOf(Config.getProperty("false", "watt.server.SOAP.setNamespaceURIsToRoot")).booleanValue();
	
	private RecordToDocumentService() {}

	/**
	 * Serializes the document given in 'boundNode'; an 'outputStream' parameter is required.
	 * 
	 * @param in
	 * @throws Exception
	 */
	public static void getDocumentStream(IData in) throws Exception
	{
		RecordToDocumentService rtd = new RecordToDocumentService();
		IDataCursor idc = in.getCursor();
		if (idc.first("attrPrefix"))
			rtd.attrPrefix = IDataUtil.getString(idc);
		else
			rtd.attrPrefix = REC_TO_DOC_DEFAULT_PREFIX;
		if (idc.first("boundNode"))
		{
			//get boundNode
			rtd.record = (IData) idc.getValue();
			if (idc.first("nsDecls"))
			{
				Object nsDeclsObj = idc.getValue();
				if (nsDeclsObj != null)
					rtd.namespaceDecls = QueryDocument.createNsDecls(nsDeclsObj, "recordToDocument");
			}
			if (idc.first("addHeader"))
			{
				// get addHeader
				rtd.addHeader = IDataUtil.getBoolean(idc);
			}
			// The output stream is only checked to be present; the serializer reads it from the
			// input when it is initialised.
			if (idc.first("outputStream"))
			{
				//Not required for getting the pipeline value
			}
			else
				throw new Exception("missing required parameter 'outputStream'");
			if (idc.first("recordName"))
			{
				//get recordName
				rtd.recordName = IDataUtil.getString(idc);
			}
			if (idc.first("generateRequiredTags"))
			{
				//get generateTags
				rtd.generateTags = IDataUtil.getBoolean(idc);
			}
			if (idc.first("enforceLegalXML"))
			{
				//get enforceLegalXML
				rtd.enforceLegalXML = IDataUtil.getBoolean(idc);
			}
			if (idc.first("useNamespacesOfDocumentType"))
			{
				//get useNamespacesOfDocumentType
				rtd.useNamespacesOfDocumentType = IDataUtil.getBoolean(idc);
			}
			if (idc.first("dtdHeaderInfo"))
			{
				//get dtdHeaderInfo
				IData documentType = IDataUtil.getIData(idc);
				IDataCursor idt = documentType.getCursor();
				if (idt.first("systemID"))
					rtd.systemID = IDataUtil.getString(idt);
				if (idt.first("publicID"))
					rtd.publicID = IDataUtil.getString(idt);
				if (idt.first("rootNSPrefix"))
					rtd.rootNSPrefix = IDataUtil.getString(idt);
				if (idt.first("rootLocalName"))
					rtd.rootLocalName = IDataUtil.getString(idt);
				idt.destroy();
			}

			rtd.xmlSerializer = new ISDocumentToXMLStringSerializer();
			rtd.xmlSerializer.init(in);
			rtd.getDocument();
		}
		else
			throw new Exception("missing required parameter 'boundNode'");
	}

	/**
	 * This method is used to initiate the conversion of the data in an IData
	 * to an XML document. recursiveToDocument method is then invoked.
	 * 
	 * @throws Exception
	 */
	private void getDocument() throws Exception
	{
		// The attrPrefix input can be given with a null value, so the default prefix is applied
		// again here.
		if (attrPrefix == null)
			attrPrefix = REC_TO_DOC_DEFAULT_PREFIX;

		if (record == null)
		{
			JournalLogger.logDebug(CORSVC0018, 62);
			throw new LocalizedException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.SERVICE_ARGUMENT_NULL, "");
		}

		NSRecord nsRecord = null;
		String nsRecordName = null;
		if (recordName != null)
		{
			if (recordName instanceof String)
			{
				Namespace ns;
				if (altNs != null)
					ns = altNs;
				else
					ns = com.wm.app.b2b.server.ns.Namespace.current();
				nsRecord = (NSRecord) ns.getNode(NSName.create((String) recordName));
				nsRecordName = (String) recordName;
			}
			else if (recordName instanceof NSRecord)
			{
				nsRecord = (NSRecord) recordName;
				nsRecordName = nsRecord.getName();
			}

			if (nsRecord == null)
			{
				String[] sArray =
					{ nsRecordName };
				throw new LocalizedException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.RECORD_NOT_FOUND, "", sArray);
			}

		}

		// The root context holds the nsDecls bindings. It stays at index 0 of the stack, and later
		// code reads it from there to write those declarations.
		NamespaceContext currentNamespaceContext = new NamespaceContext(null);

		if (namespaceDecls != null)
		{
			IDataCursor idcDecls = namespaceDecls.getCursor();
			while (idcDecls.next())
			{
				String nsPrefix = idcDecls.getKey();
				String nsURI = idcDecls.getValue().toString();
				// The prefix bound to the 2001 schema-instance namespace is remembered so xsi
				// attributes reuse it instead of declaring "xsi".
				if ("http://www.w3.org/2001/XMLSchema-instance".equals(nsURI))
					instance2001Prefix = nsPrefix;
				currentNamespaceContext.addNamespace(nsPrefix, nsURI);
			}
		}
		namespaceContextStack.push(currentNamespaceContext);
		recursiveToDocument(record, nsRecord, new ArrayList(), namespaceDecls);
		xmlSerializer.close();
	}

	/**
	 * Generates an AXIOM document from an IData.
	 * 
	 * @param in
	 * @param isDeprecated
	 * @param isInvokedFromWSCoder
	 * @param isInvokedFromProviderSideWSCoder
	 * @param isInvokedForWSDLFirstProvider
	 * @param soapVersion
	 * @param altNs
	 * @return
	 * @throws Exception
	 */
	public static OMDocument getAxiomDocument(IData in, boolean isDeprecated, boolean isInvokedFromWSCoder, boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider, String soapVersion, Namespace altNs) throws Exception
	{
		return (OMDocument) getDocumentObject(in, isDeprecated, isInvokedFromWSCoder, isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider, new ISDocumentToAXIOMSerializer(soapVersion), altNs);
	}

	/**
	 * Generates an XML document string from an IData.
	 * 
	 * @param in
	 * @param isDeprecated
	 * @param isInvokedFromWSCoder
	 * @param isInvokedFromProviderSideWSCoder
	 * @param isInvokedForWSDLFirstProvider
	 * @param altNs
	 * @return
	 * @throws Exception
	 */
	public static String getDocument(IData in, boolean isDeprecated, boolean isInvokedFromWSCoder, boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider, Namespace altNs) throws Exception
	{
		return (String) getDocumentObject(in, isDeprecated, isInvokedFromWSCoder, isInvokedFromProviderSideWSCoder, isInvokedForWSDLFirstProvider, new ISDocumentToXMLStringSerializer(), altNs);
	}

	/**
	 * Generates an XML document string from an IData.
	 * 
	 * @param in
	 * @param isDeprecated
	 * @return
	 * @throws Exception
	 */
	public static String getDocument(IData in, boolean isDeprecated) throws Exception
	{
		return getDocument(in, isDeprecated, false, false, false, null);
	}
	
	/**
	 * Generates an XML document string from an IData.
	 * 
	 * @param in
	 * @param isDeprecated
	 * @param altNs
	 * @return
	 * @throws Exception
	 */
	public static String getDocument(IData in, boolean isDeprecated, Namespace altNs) throws Exception
	{
		return getDocument(in, isDeprecated, false, false, false, altNs);
	}

	/**
	 * Returns document object. 
	 * 
	 * @param in
	 * @param isDeprecated
	 * @param isInvokedFromWSCoder
	 * @param isInvokedFromProviderSideWSCoder
	 * @param isInvokedForWSDLFirstProvider
	 * @param xmlSerializer
	 * @param altNs
	 * @return
	 * @throws Exception
	 */
	private static Object getDocumentObject(IData in, boolean isDeprecated, boolean isInvokedFromWSCoder, boolean isInvokedFromProviderSideWSCoder, boolean isInvokedForWSDLFirstProvider, ISDocumentToXMLSerializer xmlSerializer, Namespace altNs) throws Exception
	{
		RecordToDocumentService rtd = new RecordToDocumentService();
		rtd.isInvokedFromWSCoder = isInvokedFromWSCoder;
		rtd.isInvokedFromProviderSideWSCoder = isInvokedFromProviderSideWSCoder;
		rtd.isInvokedForWSDLFirstProvider = isInvokedForWSDLFirstProvider;
		rtd.attrPrefix = REC_TO_DOC_DEFAULT_PREFIX;

		IDataCursor idc = in.getCursor();
		if (idc.first("attrPrefix"))
			rtd.attrPrefix = IDataUtil.getString(idc, "attrPrefix");

		rtd.altNs = altNs;

		if (isDeprecated)
		{
			rtd.record = (IData) IDataUtil.get(idc, "boundNode");
			if (rtd.record == null)
				throw new Exception("missing required parameter 'boundNode'");
		}
		else
		{
			rtd.record = (IData) IDataUtil.get(idc, "document");
			if (rtd.record == null)
				throw new Exception("missing required parameter 'document'");
		}
		Object nsDeclsObj = IDataUtil.get(idc, "nsDecls");
		// The header is added by default when addHeader is not given.
		rtd.addHeader = IDataUtil.getBoolean(idc, "addHeader", true);

		if (isDeprecated)
			rtd.recordName = IDataUtil.get(idc, "recordName");
		else
			rtd.recordName = IDataUtil.get(idc, "documentTypeName");

		rtd.generateTags = IDataUtil.getBoolean(idc, "generateRequiredTags");
		rtd.generateNilTags = IDataUtil.getBoolean(idc, "generateNilTags");
		rtd.enforceLegalXML = IDataUtil.getBoolean(idc, "enforceLegalXML", false);
		rtd.useNamespacesOfDocumentType = IDataUtil.getBoolean(idc, "useNamespacesOfDocumentType", false);
		rtd.encodeQName = IDataUtil.getBoolean(idc, "encodeQName", false);
		String encodeQNameSysProp = Config.getProperty("watt.server.SOAP.encodeQName");
		if ("true".equals(encodeQNameSysProp))
			rtd.encodeQNameSysProp = true;

		if (idc.first("dtdHeaderInfo"))
		{
			IData documentType = IDataUtil.getIData(idc);
			IDataCursor idt = documentType.getCursor();
			rtd.systemID = IDataUtil.getString(idt, "systemID");
			rtd.publicID = IDataUtil.getString(idt, "publicID");
			rtd.rootNSPrefix = IDataUtil.getString(idt, "rootNSPrefix");
			rtd.rootLocalName = IDataUtil.getString(idt, "rootLocalName");
			idt.destroy();
		}

		if (nsDeclsObj != null)
			rtd.namespaceDecls = QueryDocument.createNsDecls(nsDeclsObj, "recordToDocument");

		rtd.xmlSerializer = xmlSerializer;
		rtd.xmlSerializer.init(in);
		rtd.getDocument();
		return (rtd.xmlSerializer.getResult());
	}

	/**
	 * This method traverses the structure of an IData element, recursively adding
	 * elements, attributes and values to the XML document in a depth-first fashion.
	 * 
	 * @param record
	 * @param nsField
	 * @param alreadyVisitedFields
	 * @param nsDecls
	 * @throws Exception
	 */
	private void recursiveToDocument(IData record, NSField nsField, ArrayList<NSField> alreadyVisitedFields, IData nsDecls) throws Exception
	{
		// The level starts at -1, so the first call brings it to 0; the root header and the
		// root-only branches below depend on that value.
		level++;

		// check for leaf
		if (record == null)
			return;

		// Each element gets a child namespace context that inherits from its parent; it is popped
		// again before this method returns, including on the early DTD return below.
		namespaceContextStack.push(new NamespaceContext(namespaceContextStack.peek()));

		// Check if record has *doctype and use it
		IDataCursor idc = record.getCursor();
		QName xsiType = null;
		NSRecord starDocumentTypeField = getStarDocumentTypeField(idc, nsField);
		// A *doctype value replaces the schema field for this element, so everything below
		// (attributes, namespaces, children) follows the named record, and the element also gets
		// an xsi:type naming that record's schema type.
		if (starDocumentTypeField != null)
		{
			com.wm.util.QName xsitype = starDocumentTypeField.getSchemaTypeName();
			xsiType = new QName(xsitype.getNamespace(), xsitype.getNCName());
			nsField = starDocumentTypeField;
		}

		// Attributes and xmlns declarations must be collected before the start tag is closed,
		// because the serializer only accepts them between startElement and startElementEnd.
		collectAttributesAndNamespaces(idc);
		addFieldNamespaceToCurrentNamespaceContext(nsField);

		boolean xsiTypeAdded = false;
		boolean nilAttrRequired = false;
		if (nsField instanceof NSRecord)
		{
			nilAttrRequired = checkNilAttrRequired(record, (NSRecord) nsField);
			if (nilAttrRequired)
				addXSINilAttribute();
		}

		if (xsiType != null)
		{
			addXsiTypeAttribute(xsiType);
			xsiTypeAdded = true;
		}
		// add header if addHeaderIsSet and at level 0
		if (addHeader && level == 0)
		{
			addHeader(record, nsField, idc, nilAttrRequired, xsiTypeAdded);
			// only want to add the header once
			addHeader = false;
		}
		else if (!addHeader && level != 0)
		{
			processAttributes(nsField, nilAttrRequired, xsiTypeAdded);
			addNamespaces(namespaceContextStack.peek());
		}
		// clear attribute map as there may be more attributes for more records
		attributes.clear();
		// Root-level declarations from nsDecls are written once, on the first non-root element
		// that reaches here, and the local copy is then nulled so they are not repeated further
		// down this branch.
		if (nsDecls != null && level != 0)
		{
			addNamespaces(namespaceContextStack.get(0));
			nsDecls=null;
		}
		// end the start tag
		startElementEnd();

		if (systemID != null)
		{
			int temp = addDTDHeader(rootLocalName, rootNSPrefix, publicID, systemID);
			// A result of 0 from the serializer ends processing of this record: no child elements
			// are written.
			if (temp == 0)
			{
				namespaceContextStack.pop();
				return;
			}
			// The DTD header is written only once; clearing systemID keeps nested calls from
			// adding it again.
			systemID = null;
		}

		processElements(record, nsField, alreadyVisitedFields, idc, nilAttrRequired, nsDecls);
		namespaceContextStack.pop();
		idc.destroy();
	}

	/**
	 * Add Field's namespace to current namespace context.
	 * 
	 * @param nsField
	 */
	private void addFieldNamespaceToCurrentNamespaceContext(NSField nsField)
	{
		if ((isInvokedFromWSCoder || useNamespacesOfDocumentType) && nsField != null)
		{
			namespaceContextStack.peek().addNamespace(nsField,attrPrefix);
		}
	}

	/**
	 * Add XSI type attribute
	 * 
	 * @param xsiType
	 */
	private void addXsiTypeAttribute(QName xsiType)
	{
		if (xsiType == null)
			return;
		String xsiTypePrefix = null;

		//This boolean indicates if prefix is not already defined in current namespace context
		boolean addNamespaceForXSITypePrefix = false;

		// get prefix for xsiType from namespace 
		NamespaceContext currentNC = namespaceContextStack.peek();
		xsiTypePrefix = currentNC.getPrefix(xsiType.getNamespaceURI());

		//Not existing, find a prefix ns<n> where n is least integer and not used.
		if (xsiTypePrefix == null)
		{
			// No prefix is bound to the type's namespace, so the first unused ns<n> is taken.
			// Example: if ns1 and ns2 are already bound, ns3 is chosen and declared below.
			int prefixCount = 1;
			while (xsiTypePrefix == null)
			{
				xsiTypePrefix = "ns" + prefixCount;
				if (currentNC.containsPrefix(xsiTypePrefix))
				{
					prefixCount++;
					xsiTypePrefix = null;
				}
				else
				{
					//Found unused prefix which is not already defined.
					addNamespaceForXSITypePrefix = true;
					break;
				}
			}
		}

		// create a new QName in which prefix is set
		xsiType = new QName(xsiType.getNamespaceURI(), xsiType.getLocalPart(), xsiTypePrefix);

		String xsiTypeValue = xsiType.getLocalPart();
		if (xsiType.getPrefix() != null && xsiType.getPrefix().length() != 0)
			xsiTypeValue = xsiType.getPrefix() + ":" + xsiType.getLocalPart();
		String xsiPrefix = getXSIPrefix(instance2001Prefix);

		// add xsi type field to LinkedHashMap containing the attributes of this element
		attributes.put(this.attrPrefix + xsiPrefix + "type", xsiTypeValue);
		//Add Definition for xsi namespace		
		if (instance2001Prefix == null)
			namespaceContextStack.peek().addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		//Declare the namespace for the newly chosen prefix.
		if (addNamespaceForXSITypePrefix)
		{
			String namespacePrefix = xsiType.getPrefix() != null && xsiType.getPrefix().length() != 0 ? xsiType.getPrefix() : "";
			namespaceContextStack.peek().addNamespace(namespacePrefix, xsiType.getNamespaceURI());
		}
	}

	/**
	 *  Holds prefixed attributes of an element
	 */
	private LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();

	/**
	 * Collects all prefixed keys from IDataIn as attributes of this element.
	 * 
	 * @param idc
	 * @throws WattReferenceException
	 * @throws LocalizedException
	 */
	private void collectAttributesAndNamespaces(IDataCursor idc) throws WattReferenceException, LocalizedException
	{
		idc.home();
		while (idc.next())
		{
			if (idc.getKey().startsWith(attrPrefix))
			{
				// The attribute prefix is removed before the name is checked. "@xmlns:p" declares
				// prefix "p", while a bare "@xmlns" declares the default namespace with prefix "".
				String attrName = idc.getKey().substring(attrPrefix.length());
				validateAttributeName(attrName);
				// A null attribute value is written as an empty string.
				Object attrValue = idc.getValue() != null ? idc.getValue() : "";

				if (isNamespaceAttr(attrName))
				{
					//Check XMLNS Prefix
					if(attrName.startsWith("xmlns:"))
						attrName = attrName.substring("xmlns:".length());
					else
						attrName = attrName.substring("xmlns".length());
					//Add to NS context
					namespaceContextStack.peek().addNamespace(attrName, attrValue.toString());
				}
				else
					attributes.put(idc.getKey(), attrValue);
			}
		}
	}
	
	private boolean isNamespaceAttr(String key)
	{
		return key.equals("xmlns") || key.startsWith("xmlns:");
	}

	/**
	 * Starts the header, writes the attributes of the root element and ends the header.
	 * 
	 * @param record
	 * @param nsField
	 * @param idc
	 * @param nilAttrRequired
	 * @param xsiTypeAdded
	 * @throws Exception
	 */
	private void addHeader(IData record, NSField nsField, IDataCursor idc, boolean nilAttrRequired, boolean xsiTypeAdded) throws Exception
	{
		boolean fullHeader;

		// use full header if "@version" is not found in idc
		fullHeader = !idc.first(this.attrPrefix + "version");

		startHeader(fullHeader);
		int numberAttrs = processAttributes(nsField, nilAttrRequired, xsiTypeAdded);
		IDataCursor idcCount = record.getCursor();
		int numberKeys = IDataUtil.size(idcCount);
		idcCount.destroy();

		// Everything except the attributes should be one root element. Example: 3 keys and 1
		// attribute gives 3 > 2, so more than one root is present. That is an error under
		// enforceLegalXML and is only logged otherwise.
		if (numberKeys > (numberAttrs + 1))
		{
			if (this.enforceLegalXML)
			{
				String[] sArray =
					{ String.valueOf(numberKeys), String.valueOf(numberAttrs) };
				throw new LocalizedException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.TOO_MANY_ROOTS, "", sArray);
			}
			// log message if two or more roots are found and enforceLegalXML is false
			Object[] o =
				{ new Integer(numberKeys).toString(), new Integer(numberAttrs).toString() };
			JournalLogger.logDebugPlus(3, CORSVC0033, 62, o);
		}
		endHeader();
	}

	/**
	 * Add elements and values for each key in the record
	 * 
	 * @param record
	 * @param nsField
	 * @param alreadyVisitedFields
	 * @param idc
	 * @param nilAttrRequired
	 * @param nsDecls 
	 * @throws Exception
	 */
	private void processElements(IData record, NSField nsField, ArrayList<NSField> alreadyVisitedFields, IDataCursor idc, boolean nilAttrRequired, IData nsDecls) throws Exception
	{
		if (nsField != null)
		{
			String name = nsField.getName();
			if (nsField instanceof NSRecord)
			{
				NSRecord nsRecord = (NSRecord) nsField;
				// Model type 0 means the record's children are written in field order. Any other
				// model type follows the order of the data keys through the navigator.
				if (nsRecord.modelType() == 0)
				{
					processUnorderedElements(record, nsRecord, alreadyVisitedFields, idc, nilAttrRequired, nsDecls);
				}
				else
					processOrderedElements(record, nsRecord, alreadyVisitedFields, idc, nilAttrRequired, nsDecls);
			}
			else if (idc.first(name))
				addElementValue(record, nsField, name, idc, alreadyVisitedFields, null, nsDecls);
			else if (nsField.getType() == 3 && nsField.getJavaWrapperType() == 0)
			{
				idc.home();
				while (idc.next())
				{
					String key = idc.getKey();
					addElementValue(record, nsField, key, idc, alreadyVisitedFields, null, nsDecls);
				}
			}
			else if (!nsField.isOptional() && this.generateTags)
				addElementValue(record, nsField, name, null, alreadyVisitedFields, null, nsDecls);
		}
		else
		{
			idc.home();
			while (idc.next())
			{
				String key = idc.getKey();
				addElementValue(record, nsField, key, idc, alreadyVisitedFields, null, nsDecls);
			}
		}
	}

	/**
	 *  process unordered elements 
	 *
	 * @param record
	 * @param nsRecord
	 * @param alreadyVisitedFields
	 * @param idc
	 * @param nilAttrRequired
	 * @param nsDecls 
	 * @throws Exception
	 */
	private void processUnorderedElements(IData record, NSRecord nsRecord, ArrayList<NSField> alreadyVisitedFields, IDataCursor idc, boolean nilAttrRequired, IData nsDecls) throws Exception
	{
		NSField[] fieldArray = nsRecord.getFieldNodes();
		Map<String, Integer[]> alreadyProcessedFields = new HashMap<String, Integer[]>();
		if (fieldArray != null)
		for (int i = 0; i < fieldArray.length; i++)
		{
			// Unordered records may declare the same field name several times. Each entry holds
			// {total declared, still unprocessed}, so the cursor can be moved to the matching
			// occurrence instead of always reading the first value.
			String key = fieldArray[i].getName();
			// if key has duplicates, need to find it's index - otherwise you'll pick up the first value
			if (!alreadyProcessedFields.containsKey(key))
			{
				// store number of duplicates and number remaining to be processed
				alreadyProcessedFields.put(key, new Integer[]
					{ new Integer(nsRecord.getFieldsByName(key).length), new Integer(nsRecord.getFieldsByName(key).length) });
			}

			if (idc.first(key))
			{
				// if there are duplicates, find the appropriate index
				Integer[] tempVals = alreadyProcessedFields.get(key);
				if (tempVals[1].intValue() > 0)
				{
					// Example: a name declared 3 times gives {3,3}. The first pass skips 0 values,
					// the second skips 1 and the third skips 2, so each declaration gets its own
					// occurrence in the data.
					for (int count = 0; count < tempVals[0].intValue() - tempVals[1].intValue(); count++)
						idc.next(key);
				}
				// decrement the entry in alreadyProcessedFields
				tempVals[1] = new Integer(tempVals[1].intValue() - 1);
				alreadyProcessedFields.put(key, tempVals);

				addElementValue(record, fieldArray[i], key, idc, alreadyVisitedFields, null, nsDecls);
			}
			else if (!nilAttrRequired && !fieldArray[i].isOptional() && this.generateTags)
				addElementValue(record, fieldArray[i], key, null, alreadyVisitedFields, null, nsDecls);
		}
		// get the underlying record if nsRecord is a NSRecordRef
		NSRecordRef refNode = null;
		NSNode nsRecordFound = null;
		if (nsRecord instanceof NSRecordRef)
		{
			refNode = ((NSRecordRef) nsRecord);
			nsRecordFound = (NSNode) com.wm.app.b2b.server.ns.Namespace.current().getNode(refNode.getTargetName());
		}
		// if the record is open, output the keys that are not defined in it
		if (((nsRecordFound == null || !nsRecord.isClosed())) && (!nsRecord.isClosed()))
		{
			idc.home();
			while (idc.next())
			{
				String key = idc.getKey();
				NSField isField = nsRecord.getFieldByName(key);
				if (isField == null)
				{
					addElementValue(record, null, key, idc, alreadyVisitedFields, null, nsDecls);
				}
			}
		}
	}

	/**
	 *  process ordered elements 
	 * 
	 * @param record
	 * @param nsRecord
	 * @param alreadyVisitedFields
	 * @param idc
	 * @param nilAttrRequired
	 * @param nsDecls 
	 * @throws Exception
	 */
	private void processOrderedElements(IData record, NSRecord nsRecord, ArrayList<NSField> alreadyVisitedFields, IDataCursor idc, boolean nilAttrRequired, IData nsDecls) throws Exception
	{
		EnhancedNavigator en = new EnhancedNavigator(nsRecord, null);
		if (!idc.first())
		{
		}
		idc.home();
		String name = null;
		while (idc.next())
		{
			name = idc.getKey();
			// Attribute keys are skipped here and written later through processAttributes.
			if (name.startsWith(attrPrefix))
				// do attributes later
				continue;
			// skip over the doctype
			if (en.hasStarDoctype() && name.equals(STAR_DOC_TYPE))
				continue;
			// *body keys hold mixed-content text. Depending on the leading or trailing text state
			// of the navigator, they are either buffered to be written next to a matched element
			// or written at once through the text field.
			if (name.startsWith(OUT_STAR_BODY))
			{
				// we need the last cell of subsequent *bodies for this technique to work
				if (nsRecord.isPreserveText() && (!en.isTrailingText() || en.firstStarBody))
				{
					if (nsRecord.isLeadingText())
						en.setTextData(idc.getValue());
				}
				else
				{
					NSField child = en.getTextField();
					if (child != null)
					{
						// if there is a *body, then this will be part
						// of a X[*body] field group.
						addElementValue(record, child, name, idc, alreadyVisitedFields, null, nsDecls);
					}
					en.firstStarBody = true;
				}
				continue;
			}

			NSField child = en.matchElement(name);
			if (child != null)
			{
				// For trailing text, the value of a *body key that comes right after the element
				// is buffered first. The cursor is then moved back so the main loop still visits
				// that key.
				if (en.isTrailingText())
				{
					if (idc.next())
					{
						String nextName = idc.getKey();
						if (nextName.startsWith(OUT_STAR_BODY))
							en.setTextData(idc.getValue());
						idc.previous();
					}
				}
				addElementValue(record, child, name, idc, alreadyVisitedFields, en, nsDecls);
			}
		}

		// Text that is still buffered after the last key is written at the end of the element.
		if (en.getTextData() != null)
		{
			addBody(en.getTextData(), null);
			en.setTextData(null);
		}
	}

	/**
	 * Add Attributes. Process attributes if element is xsd:any
	 * 
	 * @param nsField
	 * @param nilAttrRequired
	 * @param xsiTypeAdded
	 * @return the number of attributes written
	 * @throws Exception
	 */
	private int processAttributes(NSField nsField, boolean nilAttrRequired, boolean xsiTypeAdded) throws Exception
	{

		Set<Map.Entry<String, Object>> attrEntrySet = attributes.entrySet();
		int numberAttrs = 0;
		if (nsField != null)
		{
			if (nsField instanceof NSRecord)
			{
				NSRecord nsRecord = (NSRecord) nsField;

				NSField[] fieldArray = nsRecord.getFields();

				if (fieldArray != null)
				for (int i = 0; i < fieldArray.length; i++)
				{
					String key = fieldArray[i].getName();

					if (this.attributes.containsKey(key))
					{
						boolean flag = addElementAttribute(fieldArray[i], key, this.attributes.get(key), false);
						if (flag)
							numberAttrs++;
					}
					else if (this.generateTags && !fieldArray[i].isOptional())
					{
						// if not defined in Document, use null
						if (!key.startsWith("@xmlns") && !key.startsWith(this.attrPrefix + "xmlns")){
							addElementAttribute(fieldArray[i], key, null, false);
						}
					}
				}

				String xsiPrefix = getXSIPrefix(instance2001Prefix);
				// The xsi:nil and xsi:type entries were put into the map earlier; they are written
				// and then removed here so the open-content loop below does not write them a
				// second time.
				if (nilAttrRequired)
				{
					String xsiNilKey = this.attrPrefix + xsiPrefix + "nil";
					addElementAttribute(null, xsiNilKey, this.attributes.get(xsiNilKey), false);
					this.attributes.remove(xsiNilKey);
				}

				if (xsiTypeAdded)
				{
					String xsiTypeKey = this.attrPrefix + xsiPrefix + "type";
					addElementAttribute(null, xsiTypeKey, this.attributes.get(xsiTypeKey), false);
					this.attributes.remove(xsiTypeKey);
				}

				// check for extra attributes resulting from open content models
				if (!nsRecord.isClosed())
				{
					for (Map.Entry<String, Object> entry : attrEntrySet)
					{
						String key = entry.getKey();
						NSField isField = nsRecord.getFieldByName(key);
						if (isField == null)
						{
							boolean flag = addElementAttribute(null, key, entry.getValue(), false);
							if (flag)
								numberAttrs++;
						}
					}
				}
			}
			else if (nsField.getType() == 3 && nsField.getJavaWrapperType() == 0)
			{
				for (Map.Entry<String, Object> entry : attrEntrySet)
				{
					boolean flag = addElementAttribute(null, entry.getKey(), entry.getValue(), false);
					if (flag)
						numberAttrs++;

				}

			}
		}
		else
		{ // output all attributes since element is xsd:any
			for (Map.Entry<String, Object> entry : attrEntrySet)
			{
				boolean flag = addElementAttribute(null, entry.getKey(), entry.getValue(), false);
				if (flag)
					numberAttrs++;
			}
		}
		return numberAttrs;
	}

	/**
	 * Add namespace attributes
	 * 
	 * @param currentNC
	 * @throws Exception
	 */
	private void addNamespaces(NamespaceContext currentNC) throws Exception
	{
		List<NamespaceContext.Namespace> elementNamespaces = currentNC.getCurrentNamespaces();
		for (NamespaceContext.Namespace ns : elementNamespaces)
		{
			// Validate namespace declaration prefixes, if required
			if (ns.getPrefix().length() > 0)
			{
				validateNSDeclsPrefix(ns.getPrefix(), ns.getNamespaceURI());
			}
			addElementAttribute(null, this.attrPrefix + ns.getPrefix(), ns.getNamespaceURI(), true);
		}
	}

	private void addXSINilAttribute() throws Exception
	{
		String xsiPrefix = getXSIPrefix(this.instance2001Prefix);
		this.attributes.put(this.attrPrefix + xsiPrefix + "nil", "true");
		if (this.instance2001Prefix == null)
			namespaceContextStack.peek().addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	}

	/**
	 * Checks whether an xsi:nil attribute is required for the record.
	 *
	 * @param data
	 * @param nsRecord
	 * @return
	 */
	private boolean checkNilAttrRequired(IData data, NSRecord nsRecord)
	{

		// xsi:nil is added only when generateNilTags and generateRequiredTags are both on, the
		// record is nillable, the schema declares no nil/null attribute of its own, and the data
		// holds only attributes or a null *body.
		if (!(this.generateNilTags && this.generateTags))
		{
			return false;
		}

		boolean recordIsNillable = nsRecord.isNillable();

		if (recordIsNillable == false)
			return false;

		boolean isNillableAttrPresent = false;
		{
			// check to see if there is any nil attribute declared in record
			NSField fieldNodes[] = nsRecord.getFields();
			if (fieldNodes != null)
			for (int i = 0; i < fieldNodes.length; i++)
			{
				String name = fieldNodes[i].getName();
				Name xmlNS = fieldNodes[i].getXmlNamespace();

				if (("http://www.w3.org/2001/XMLSchema-instance".equals(xmlNS == null ? null : xmlNS.toString()) && name.startsWith(this.attrPrefix) && (name.equals("nil") || name.endsWith(":nil")))
					|| ("http://www.w3.org/2000/10/XMLSchema-instance".equals(xmlNS == null ? null : xmlNS.toString()) && name.startsWith(this.attrPrefix) && (name.equals("null") || name.endsWith(":null"))))
				{
					isNillableAttrPresent = true;
				}
			}
		}

		// An empty record, one with attributes only or one whose only element key is a null *body
		// counts as nil.
		boolean dataIsNillable = true;
		IDataCursor cursor = data.getCursor();
		while (cursor.next())
		{
			String key = cursor.getKey();
			// allow attributes to be present for nillable element
			if (key.startsWith(attrPrefix))
				continue;

			if (!key.equals("*body"))
			{
				dataIsNillable = false;
				break;
			}

			Object value = cursor.getValue();
			if (value != null)
			{
				dataIsNillable = false;
				break;
			}
		}

		if (dataIsNillable && !isNillableAttrPresent)
			return true;
		else
			return false;
	}

	/**
	 * Writes a prefixed key as a namespace declaration or as an attribute of the current element.
	 *
	 * @param attributeField
	 * @param key
	 * @param val
	 * @param isNsAttr 
	 * @return true if the key carried the attribute prefix and was written
	 * @throws Exception
	 */
	private boolean addElementAttribute(NSField attributeField, String key, Object val, boolean isNsAttr) throws Exception
	{

		String attrName = key; //To store the key without the attribute prefix
		String attrValue = null;

		// Keys without the attribute prefix are not attributes; returning false keeps them out of
		// the attribute count.
		if (key.startsWith(this.attrPrefix))
		{
			attrName = key.substring(attrPrefix.length());
		}
		else
			return false;

		// look for value
		if (val != null)
		{
			attrValue = serializeJavaWrapperType(attributeField, val, true).toString();
		}
		else
		{
			attrValue = "";
		}

		if (isNsAttr)
			addNamespace(attributeField, attrName, attrValue);
		else
			addAttribute(attributeField, attrName, attrValue);

		return true;
	}

	/**
	 * Add elements and values that have values
	 * 
	 * @param record
	 * @param nsField
	 * @param key
	 * @param dataCursor
	 * @param alreadyVisitedFields
	 * @param nav
	 * @param nsDecls 
	 * @throws Exception
	 */
	private void addElementValue(IData record, NSField nsField, String key, IDataCursor dataCursor, ArrayList<NSField> alreadyVisitedFields, EnhancedNavigator nav, IData nsDecls) throws Exception
	{
		// get value
		Object val = dataCursor != null ? dataCursor.getValue() : null;

		// check for attributes
		if (key.startsWith(this.attrPrefix))
			return; // process later

		// Do additional processing if this field can occur only once
		if (nsField != null && val == null && nsField instanceof NSRecordRef && !nsField.isOptional())
		{
			if (alreadyVisitedFields.contains(nsField))
			{
				return;
			}
			else
				alreadyVisitedFields.add(nsField);
		}
		// unwrap list, codable and portable values
		if (val instanceof WmIDataList)
		{
			val = ((WmIDataList) val).getItems();
		}
		else if (val instanceof IDataCodable)
		{
			val = ((IDataCodable) val).getIData();
		}
		else if (val instanceof IDataPortable)
		{
			val = ((IDataPortable) val).getAsData();
		}
		else if (val instanceof byte[] && this.isInvokedFromWSCoder)
		{
			byte[] objValues = (byte[]) val;
			String[] strValues = new String[objValues.length];
			for (int i = 0; i < objValues.length; i++)
				strValues[i] = java.lang.Byte.toString(objValues[i]);
			val = strValues;
		}
		else if (val instanceof IDataCodable[])
		{
			IDataCodable valArr[] = (IDataCodable[]) val;
			IData iDataArr[] = new IData[valArr.length];
			for (int i = 0; i < valArr.length; i++)
				iDataArr[i] = valArr[i].getIData();
			val = iDataArr;
		}
		else if (val instanceof IDataPortable[])
		{
			IDataPortable valArr[] = (IDataPortable[]) val;
			IData iDataArr[] = new IData[valArr.length];
			for (int i = 0; i < valArr.length; i++)
				iDataArr[i] = valArr[i].getAsData();
			val = iDataArr;
		}

		// Check for Idata and process accordingly
		if (val instanceof IData)
			handleIData(nsField, key, alreadyVisitedFields, (IData) val, nav, nsDecls);
		else if (val instanceof IData[])
			handleIDataArray(record, nsField, key, alreadyVisitedFields, (IData[]) val, nav, nsDecls);
		else if (val instanceof Object[])
		{
			handleObjectArray(record, nsField, key, alreadyVisitedFields, (Object[]) val, nav, nsDecls);
		}
		else
			addObject(record, nsField, key, val, alreadyVisitedFields, nav, nsDecls);

		// remove from alreadyVisitedFields if it's required
		if (nsField != null && nsField instanceof NSRecordRef && !nsField.isOptional())
		{
			alreadyVisitedFields.remove(nsField);
		}
	}

	/**
	 * Process an array which contains java objects
	 *
	 * @param record
	 * @param nsField
	 * @param key
	 * @param alreadyVisitedFields
	 * @param objArray
	 * @param nav
	 * @param nsDecls
	 * @throws Exception
	 */
	private void handleObjectArray(IData record, NSField nsField, String key, ArrayList<NSField> alreadyVisitedFields, Object[] objArray, EnhancedNavigator nav, IData nsDecls) throws Exception
	{
		// Even if empty array, still record as an element if this generation
		// is enabled, and if this is not an optional field.
		if (objArray.length == 0 && nsField != null && !nsField.isOptional() && this.generateTags)
		{
			// array is empty
			addObject(record, nsField, key, null, alreadyVisitedFields, nav, nsDecls);

		}
		String[] saveArray = null;
		if (nav != null)
			saveArray = (String[]) nav.getTextData();
		for (int iCtr = 0; iCtr < objArray.length; iCtr++)
		{

			Object obj = objArray[iCtr];
			if (saveArray != null)
				nav.setTextData(saveArray[iCtr]);
			addObject(record, nsField, key, obj, alreadyVisitedFields, nav, nsDecls);
		}
	}

	/**
	 * Add elements and values for IData
	 * 
	 * @param nsField
	 * @param key
	 * @param alreadyVisitedFields
	 * @param val
	 * @param nav
	 * @param nsDecls 
	 * @throws Exception
	 */
	private void handleIData(NSField nsField, String key, ArrayList<NSField> alreadyVisitedFields, IData val, EnhancedNavigator nav, IData nsDecls) throws Exception
	{
		// check for valid XML name
		validateElementName(key);
		// A simple field given as an IData is written as a single value, taken from its *body or
		// passed whole, unless the IData has a *doctype, in which case it is handled as a complex
		// element.
		if (checkSimpleField(nsField) && IDataUtil.getString(val.getCursor(), "*doctype") == null)
		{
			//if passIDataToObject is true, pass the IData itself unless the field is of type 1; otherwise pass its *body
			if (this.passIDataToObject)
				addObject(record, nsField, key, nsField.getType() == 1 ? getStarBodyValue(val) : val, alreadyVisitedFields, nav, nsDecls);
			else
				addObject(record, nsField, key, getStarBodyValue(val), alreadyVisitedFields, nav, nsDecls);
		}
		else
		{
			// output text if nav is in leading text state
			if (nav != null && nav.isLeadingText())
			{
				addBody(nav.getTextData(), null);
				nav.setTextData(null);
			}
			startElement(nsField, key); //Add namespace prefix for element
			recursiveToDocument(val, nsField, alreadyVisitedFields, nsDecls);
			endElement(nsField, key); //Add namespace prefix for element

			// output text if nav is in trailing text state
			if (nav != null && nav.isTrailingText())
			{
				addBody(nav.getTextData(), null);
				nav.setTextData(null);
			}
		}
	}

	/**
	 * Add elements and values for an IData array
	 * 
	 * @param record
	 * @param nsField
	 * @param key
	 * @param alreadyVisitedFields
	 * @param valArray
	 * @param nav
	 * @param nsDecls
	 * @throws Exception
	 */
	private void handleIDataArray(IData record, NSField nsField, String key, ArrayList<NSField> alreadyVisitedFields, IData[] valArray, EnhancedNavigator nav, IData nsDecls) throws Exception
	{
		// An empty array of a required field gives one empty element, written with the shared
		// empty IData.
		if (valArray.length == 0 && this.generateTags && nsField != null && !nsField.isOptional())
		{
			// the array is empty
			// generate an empty record
			handleIData(nsField, key, alreadyVisitedFields, DUMMY_IDATA, nav, nsDecls);
		}

		String[] saveArray = null;
		if (nav != null)
			saveArray = (String[]) nav.getTextData();
		for (int iCtr = 0; iCtr < valArray.length; iCtr++)
		{

			if (saveArray != null)
				nav.setTextData(saveArray[iCtr]);
			if (valArray[iCtr] == null)
				addObject(record, nsField, key, null, alreadyVisitedFields, nav, nsDecls);
			else
			{
				String tName = null;
				if (valArray[iCtr] != null)
					tName = ValuesEmulator.getString(valArray[iCtr], OUT_STAR_NAME);
				if (tName == null)
					tName = key;
				handleIData(nsField, tName, alreadyVisitedFields, valArray[iCtr], nav, nsDecls);
			}
		}
	}

	/**
	 * validate element names
	 * 
	 * @param key
	 * @throws WattReferenceException
	 * @throws LocalizedException
	 */
	private void validateElementName(String key) throws WattReferenceException, LocalizedException
	{
		if (this.enforceLegalXML && !ParseName.isValidLongName(key))
		{
			// since keys come from Idata alone, using key as the record name
			String[] sArray =
				{ key };
			throw new LocalizedException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.ILLEGAL_ELEMENT_NAME, "", sArray);
		}
	}

	/**
	 * validate attribute names
	 * 
	 * @param attrName
	 * @throws WattReferenceException
	 * @throws LocalizedException
	 */
	private void validateAttributeName(String attrName) throws WattReferenceException, LocalizedException
	{
		if (this.enforceLegalXML && !ParseName.isValidLongName(attrName))
		{
			// attribute names are derived from keys in Idata alone
			String[] sArray =
				{ attrName };
			throw new LocalizedException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.ILLEGAL_ATTRIBUTE_NAME, "", sArray);
		}
	}

	/* **
	 * validate Namespace declaration prefix
	 * 
	 * @param nsPrefix
	 * @param nsURI
	 * @throws LocalizedException
	 */
	private void validateNSDeclsPrefix(String nsPrefix, String nsURI) throws LocalizedException
	{
		if (this.enforceLegalXML && !ParseName.isValidName(nsPrefix))
		{
			// namespace prefix (nsDecls) names have to be valid XML names
			String[] sArray =
				{ nsPrefix, nsURI };
			throw new LocalizedException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.ILLEGAL_XML_NAME, "", sArray);
		}
	}

	/**
	 * Add element or body with value
	 * 
	 * @param record
	 * @param nsField
	 * @param key
	 * @param val
	 * @param alreadyVisitedFields
	 * @param nav
	 * @param nsDecls 
	 * @throws Exception
	 */
	private void addObject(IData record, NSField nsField, String key, Object val, ArrayList<NSField> alreadyVisitedFields, EnhancedNavigator nav, IData nsDecls) throws Exception
	{
		// get value
		Object bodyValue = null;
		boolean nillableAttrRequired = false;

		if (val != null)
			bodyValue = serializeJavaWrapperType(nsField, val, false);
		else
		{
			// A null value gives an empty element with no text, and may get xsi:nil below.
			nillableAttrRequired = true;
			bodyValue = "";
		}

		// ignore the following keys
		if (key.startsWith(attrPrefix) || key.equals(OUT_STAR_NAME) || key.startsWith(STAR_DOC_TYPE))
			return;

		// process element
		// add text data
		if (key.startsWith(OUT_STAR_BODY))
		{
			if (val != null)
				addBody(bodyValue, nsField);
		}
		// add node
		else
		{
			// check for valid XML name
			validateElementName(key);
			// output text if nav is in leading text state
			if (nav != null && nav.isLeadingText())
			{
				addBody(nav.getTextData(), null);
				nav.setTextData(null);
			}
			startElement(nsField, key); //Add namespace prefix for element
			if (nsDecls != null)
			{
				addNamespaces(namespaceContextStack.get(0));
				nsDecls = null;
			}
			// A record field with simple content is written through recursiveToDocument with an
			// empty IData, so its attributes and namespaces are written, and then the text is
			// added.
			if (nsField instanceof NSRecord) //Complex Type element with simple content. For example, <a><b attr="val">value</b></a>
			{
				recursiveToDocument(DUMMY_IDATA, nsField, alreadyVisitedFields, nsDecls);
				if (val != null)
					addBody(bodyValue, nsField);
				endElement(nsField, key); //Add namespace prefix for element
			}
			// Pass IData pipelines directly if nsField is of type any and passIDataToObject is set to true
			else if (nsField != null && nsField.getType() == 3 && val instanceof IData && this.passIDataToObject)
			{
				recursiveToDocument((IData) val, null, alreadyVisitedFields, nsDecls);
				endElement(nsField, key);
			}
			else
			{
				//Element with simple content. For example, <a attr="val">value</a>
				namespaceContextStack.push(new NamespaceContext(namespaceContextStack.peek()));
				addFieldNamespaceToCurrentNamespaceContext(nsField);
				if (nsField != null && this.generateTags && this.generateNilTags && nsField.isNillable() && nillableAttrRequired)
				{
					addXSINilAttribute();
					processAttributes(null, true, false);
					attributes.clear();
				}
				addNamespaces(namespaceContextStack.peek());
				startElementEnd();
				if (val != null)
					addBody(bodyValue, nsField);
				endElement(nsField, key);
				// output text if nav is in trailing text state
				if (nav != null && nav.isTrailingText())
				{
					addBody(nav.getTextData(), null);
					nav.setTextData(null);
				}
				namespaceContextStack.pop();
			}
		}
	}

	/**
	 * The value must not be null. Dates and XOP objects get special handling only for web service
	 * callers; an XOP object used as an attribute is written as base64 text.
	 */
	private Object serializeJavaWrapperType(NSField field, Object value, boolean isAttribute) throws Exception
	{
		if (this.isInvokedFromWSCoder)
		{
			if (field != null && field.getJavaWrapperType() == 9 && value instanceof Date)
			{
				return dateTimeCoder.encode((Date) value);
			}
			else if (field != null && field.getJavaWrapperType() == 13 && value instanceof XOPObject)
			{
				if (isAttribute)
					return ((XOPObject) value).getAsBase64EncodedString();
				return value;
			}
		}
		if (value instanceof IData && this.passIDataToObject)
		{
			return value;
		}
		// Other values are written using their toString form.
		return value.toString();
	}

	/**
	 *  Checks if simple field or not
	 * 
	 * @param nsField
	 * @return
	 */
	private boolean checkSimpleField(NSField nsField)
	{
		return (nsField != null) && !(nsField instanceof NSRecord);
	}

	/**
	 * Get the value of *body star field from IData.
	 * 
	 * @param val
	 * @return
	 * @throws Exception
	 */
	private Object getStarBodyValue(IData val) throws Exception
	{
		if (val != null)
		{
			IDataCursor cursor = val.getCursor();
			return IDataUtil.get(cursor, "*body");
		}
		return null;
	}

	/**
	 * Get xsi prefix for instance prefix.
	 * 
	 * @param instance2001Prefix
	 * @return
	 */
	private String getXSIPrefix(String instance2001Prefix)
	{
		// Example results: null gives "xsi:", "" gives "" (the default namespace), and "x" gives
		// "x:".
		if (instance2001Prefix != null)
		{
			if (instance2001Prefix.length() > 0)
				return instance2001Prefix + ":";
			else
				return "";
		}

		return "xsi:";

	}

	/**
	 * Encodes the qualified name for the field when QName encoding is enabled.
	 * 
	 * @param currentField
	 * @param qName
	 * @return
	 */
	private String encodeQName(NSField currentField, String qName)
	{
		// QName encoding is applied only when the encodeQName input is set, or when a web service
		// caller runs with the encodeQName server property set to true.
		if ((this.isInvokedFromWSCoder && this.encodeQNameSysProp) || (this.encodeQName))
			return XMLUtils.encodeQName(currentField, qName);
		return qName;
	}

	/**
	 * Returns a NSRecordRef pointing to the record named by the *doctype value, if applicable.
	 * 
	 * @param cur
	 * @param nsField
	 * @return
	 */
	private NSRecord getStarDocumentTypeField(IDataCursor cur, NSField nsField)
	{
		//Return if field is not NSRecord
		if (!(nsField instanceof NSRecord))
			return null;

		// If a reference, use the referenced record; otherwise use the field itself
		NSRecord docTypeDomainRecord = (nsField instanceof NSRecordRef) ? ((NSRecordRef) nsField).getNSRecord() : (NSRecord) nsField;
		String doctype = IDataUtil.getString(cur, STAR_DOC_TYPE);
		if (doctype != null && docTypeDomainRecord != null)
		{
			if (docTypeDomainRecord.getFieldByName(STAR_DOC_TYPE) != null)
			{
				Namespace ns = docTypeDomainRecord.getNamespace();
				NSNode tmp = ns.getNode(NSName.create(doctype));
				if (tmp != null && (tmp.getNodeTypeObj()).equals(NSRecord.TYPE))
				{
					// The new reference keeps the original element's name, dimensions, namespace,
					// optional and nillable settings. Only the record content is replaced by the
					// one named in *doctype.
					NSRecordRef starDocTypeField = new NSRecordRef(ns, nsField.getName(), (NSRecord) tmp, nsField.getDimensions());
					starDocTypeField.setXmlNamespace(nsField.getXmlNamespace());
					starDocTypeField.setOptional(nsField.isOptional());
					starDocTypeField.setNillable(nsField.isNillable());
					if (nsField.getType() == 2 || nsField.getType() == 4)
					{
						starDocTypeField.setClosed(((NSRecord) nsField).isClosed());
					}

					return starDocTypeField;
				}
			}
		}

		return null;
	}

	/**
	 * Add document content.
	 * 
	 * @param bodyValue
	 * @param field
	 * @throws Exception
	 */
	private void addBody(Object bodyValue, NSField field) throws Exception
	{
		xmlSerializer.addBody(bodyValue, field);
	}

	/**
	 * Start an element with specified prefixed key.
	 * 
	 * @param currentField
	 * @param key
	 */
	private void startElement(NSField currentField, String key)
	{
		key = encodeQName(currentField, key);
		xmlSerializer.startElement(key);
	}

	/**
	 * Add attribute for an element.
	 * 
	 * @param attributeField
	 * @param attrName
	 * @param attrValue
	 */
	private void addAttribute(NSField attributeField, String attrName, String attrValue)
	{
		attrName = encodeQName(attributeField, attrName);
		xmlSerializer.addAttribute(attrName, attrValue);
	}

	/**
	 * Add element Namespace for an element.
	 * 
	 * @param currentField
	 * @param prefix
	 * @param uri
	 */
	private void addNamespace(NSField currentField, String prefix, String uri)
	{
		// Prefixes bound to the XML namespace are never encoded.
		if (!"http://www.w3.org/XML/1998/namespace".equals(uri))
		{
			prefix = encodeQName(currentField, prefix);
		}
		xmlSerializer.addNamespace(prefix, uri);
	}

	/**
	 * Add DTD header of an element.
	 * 
	 * @param rootLocalName
	 * @param rootNSPrefix
	 * @param publicID
	 * @param systemID
	 */
	private int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID)
	{
		return xmlSerializer.addDTDHeader(rootLocalName, rootNSPrefix, publicID, systemID);
	}

	/**
	 * End element with specified key.
	 * 
	 * @param currentField
	 * @param key
	 */
	private void endElement(NSField currentField, String key)
	{
		key = encodeQName(currentField, key);
		xmlSerializer.endElement(key);
	}

	/**
	 * Start element end.
	 */
	private void startElementEnd()
	{
		xmlSerializer.startElementEnd();
	}

	/**
	 * Start header.
	 * 
	 * @param fullHeader
	 */
	private void startHeader(boolean fullHeader)
	{
		xmlSerializer.startHeader(fullHeader);
	}

	/**
	 * End the header.
	 * 
	 * @throws LocalizedException
	 */
	private void endHeader() throws  LocalizedException
	{
		xmlSerializer.endHeader();
	}

	private int level = -1;

}
