package com.wm.app.b2b.services;

import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.XOPObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;

/**
 * Implementation of ISDocumentToXMLSerializer interface using Axiom API.
 *
 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer
 * @see com.wm.app.b2b.services.RecordToDocumentService
 *
 */

public class ISDocumentToAXIOMSerializer implements ISDocumentToXMLSerializer {

	/**
	 * The name of the Integration Server server configuration parameter/watt server property
	 * that indicates if CDATA should be preserved.
	 */
	public static final String WATT_SOAP_PRESERVE_CDATA = "watt.server.SOAP.preserveCDATA";

	/**
	 * The Axiom object factory used to generate Axiom objects.
	 */

	private OMFactory omFactory;

	/**
	 * The Axiom OMDocument.
	 */
	private OMDocument document;

	/**
	 * The current Element that we are working on.  If this is null it means that
	 * we have not yet processed the root element of the document.
	 */
	private OMElement currentElement = null;

	/**
	 * Indicates whether or not to add the doc header.
	 */
	private boolean addHeader;

	/**
	 * The map of namespace declarations given in the nsDecls input parameter,
	 * used to resolve prefixes of the root element.
	 */
	private LinkedHashMap<String, OMNamespace> nsDeclsMap;

	/**
	 * The list of non-namespace declaration attributes to be added.
	 */
	private ArrayList<OMAttribute> attrList;

	/**
	 * The list of namespace declarations to be added.
	 */
	private ArrayList<OMNamespace> namespaceAttrList;

	/**
	 * The map of attributes (including namespace declarations) to be added.
	 */
	private LinkedHashMap<String, String> attrMap;

	/**
	 * The map of namespaces (prefix and namespace)
	 */
	private Map<String, OMNamespace> allNamespaces;

	/**
	 * The new element name to be added to the document.
	 */
	private String newElementName = null;

	/**
	 * The size in bytes a binary value must exceed to be added as
	 * an optimized (MTOM) text node.
	 */
	long threshold = 0;

	/**
	 * The SOAP version in use.
	 */
	private String soapVersion = null;

	/**
	 * Creates the serializer.
	 * @param soapVersion the soapVersion of the SOAP message, or null if not a SOAP message
	 */
	public ISDocumentToAXIOMSerializer(String soapVersion) {
		// One factory and one document per instance, so each serializer instance builds a single
		// document.
		omFactory = OMAbstractFactory.getOMFactory();
		document = omFactory.createOMDocument();
		nsDeclsMap = new LinkedHashMap<String, OMNamespace>();
		attrList = new ArrayList<OMAttribute>();
		namespaceAttrList = new ArrayList<OMNamespace>();
		attrMap = new LinkedHashMap<String, String>();
		allNamespaces = new HashMap<String, OMNamespace>();
		this.soapVersion = soapVersion;
	}

	/**
	 * Records the specified attribute; it is added to the next element
	 * when <code>startElementEnd()</code> is called.
	 * @param attrName  the attribute name
	 * @param attrValue	  the attribute value
	 */
	public void addAttribute(String attrName, String attrValue) {
		// A later value for the same name replaces the earlier one, and insertion order is kept,
		// so attributes reach the element in the order first given.
		attrMap.put(attrName, attrValue);
	}

	/**
	 * Adds the specified body to the current element.
	 * @param bodyValue is either a Java object or xml document
	 * @param field the NSField for the body element
	 * @throws IOException if an I/O exception occurs while processing the document
	 */
	public void addBody(Object bodyValue, NSField field) throws IOException {
		String stringValue = null;
		String contentType = null;
		// The base64 content of an XOPObject may be null. That case falls through to the
		// data-handler branch below.
		if (bodyValue instanceof XOPObject) {
			stringValue = ((XOPObject) bodyValue).getBase64EncodedContent();
			contentType = ((XOPObject) bodyValue).getContentType();
		} else {
			stringValue = bodyValue.toString();
		}

		OMText body = null;
		if (stringValue != null) {
			// see if a binary field should be optimized if necessary
			if (field != null && AttachmentsUtil.isBinaryField(field)
				&& stringValue.getBytes().length > threshold) {
				// A non-canonical base64 value is not optimized. A warning is logged and the value
				// is added as ordinary text below.
				if (AttachmentsUtil.isCanonical(stringValue)) {
					body = omFactory.createOMText(stringValue, contentType, true);

				} else {
					JournalLogger.logWarning(9321, 88);
				}
			}

			// body is still null here when the field is not binary, is below the threshold, or was
			// not canonical.
			if (body == null) {	// not optimized
				// if watt.server.SOAP.preserveCDATA is set (the default), CDATA markers in
				// the value become CDATA sections; otherwise the value is added as is
				boolean preserveCDATA = Config.getBooleanProperty(true, WATT_SOAP_PRESERVE_CDATA);
				if (preserveCDATA) {
					// Return here because addStringBody attaches its own text and CDATA nodes to
					// currentElement.
					addStringBody(stringValue, 0);
					return;
				}
				body = omFactory.createOMText(stringValue);
			}

		} else {
			//bodyValue is an XOPObject 
			body = omFactory.createOMText(((XOPObject)bodyValue).getContentDataHandler(), true);
		}

		// currentElement must already exist, so addBody is only valid after startElementEnd has
		// created an element.
		currentElement.addChild(body);
	}

	/**
	 * Recursive method helper that handles CDATA marker in a string
	 * @param stringValue String
	 * @param index int
	 */
	private void addStringBody(String stringValue, int index) {
		OMText body = null;
		// For example, "a<![CDATA[b]]>c" becomes text "a", CDATA "b" and text "c". An opening
		// marker with no "]]>" after it leaves the rest as plain text.
		int i = stringValue.indexOf("<![CDATA[", index);
		if (i > -1 && stringValue.indexOf("]]>", i) > i) {
			if (i > 0) { //Added regular text
				String regularText = stringValue.substring(index, i);
				body = omFactory.createOMText(regularText);
				currentElement.addChild(body);
			}
			// Retrieve the CDATA text
			String cdataVal = stringValue.substring(i+9, stringValue.indexOf("]]>", i));
			// Add cdata block
			body = omFactory.createOMText(cdataVal, OMNode.CDATA_SECTION_NODE);
			currentElement.addChild(body);

			// 3 is the length of "]]>", so i moves past the closing marker.
			i = stringValue.indexOf("]]>", i)+3;
			if (i == stringValue.length()) {
				return; //no trailing text after cdatablock
			}
			// Handle successive Text after cdatablock
			// Recurrsive call after end of CDATA
			addStringBody(stringValue, i);
		} else {
			body = omFactory.createOMText(stringValue.substring(index));
			currentElement.addChild(body);
		}
	}

	/**
	 * DO NOTHING. DOCTYPE headers are not added to the Axiom document.
	 * @param rootLocalName	the document root.
	 * @param rootNSPrefix	the namespace prefix for the document root.
	 * @param publicID		the public identifier for a DTD.
	 * @param systemID		the system identifier for a DTD.
	 *
	 * @return always 0
	 *
	 * @see com.wm.app.b2b.services.ISDocumentToXMLSerializer#addDTDHeader(String, String, String, String)
	 */
	public int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID) {
		return 0;
	}

	public void close() throws IOException { }

	/**
	 * Ends the element.
	 *
	 * @param key The element key.
	 */
	public void endElement(String key) {
		// The root's parent is the OMDocument, not an OMElement, so at the root currentElement
		// stays on the root element.
		OMContainer parent = currentElement.getParent();
		if (parent instanceof OMElement) {
			currentElement = (OMElement)parent;
		}
	}

	/**
	 * DO NOTHING.
	 */
	public void endHeader() throws LocalizedException { }

	/**
	 * Returns an object containing the results of the
	 * serialization process.
	 *
	 * @return Object The serialized IData document object.
	 */
	public Object getResult() throws Exception {
		//if RecordToDocumentService.setNamespaceURIsToRoot is true, all of the namespaces should exist on the root
		if (RecordToDocumentService.setNamespaceURIsToRoot && allNamespaces != null) {
			// This requires a root element to exist. It gathers the namespaces from every
			// addNamespace call onto the root element.
			OMElement omDocumentElement = document.getOMDocumentElement();
			Set<Map.Entry<String, OMNamespace>> namespaceSet = allNamespaces.entrySet();
			Iterator<Map.Entry<String, OMNamespace>> iterator = namespaceSet.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, OMNamespace> oneNamespace = iterator.next();
				// Only the first URI recorded per prefix is declared here (see addNamespace).
				omDocumentElement.declareNamespace(oneNamespace.getValue());
			}
		}
		return document;
	}

	/**
	 * Initializes the ISDocumentToXMLSerializer serializer.
	 *
	 * @param in Input parameters (parameters named addHeader and nsDecls)
	 */
	public void init(IData in) {
		IDataCursor idc = in.getCursor();

		if (idc.first("addHeader")) {
			addHeader = IDataUtil.getBoolean(idc);
		}

		if (idc.first("nsDecls")) {
			Object nsDeclsObj = idc.getValue();
			if (nsDeclsObj != null) {
				// nsDecls is normalized into prefix-to-URI pairs before being turned into
				// OMNamespace objects.
				Values nsDecls = QueryDocument.createNsDecls(nsDeclsObj, "recordToDocument");

				IDataCursor nsDeclsCursor = nsDecls.getCursor();
				while (nsDeclsCursor.next()) {
					String prefix = nsDeclsCursor.getKey();
					String namespaceURI = nsDeclsCursor.getValue().toString();
					// These declarations are consulted only while no root element exists (see
					// findNamespaceURI).
					nsDeclsMap.put(prefix, omFactory.createOMNamespace(namespaceURI, prefix));
				}
			}

		}
		idc.destroy();
		// The property is in kilobytes, so a value of 2 gives 2048 bytes. A non-numeric value
		// throws NumberFormatException.
		threshold = 1024 * Integer.parseInt(Config.getProperty("0", "watt.server.SOAP.MTOMThreshold"));
	}

	/**
	 * Records the name of the element to be created by <code>startElementEnd()</code>.
	 *
	 * @param elementName The element name.
	 */
	public void startElement(String elementName) {
		newElementName = elementName;
	}

	/**
	 * Per the javadoc, this must be called after startElement or startHeader.
	 */
	public void startElementEnd() {
		//this indicates that we have completed adding the attributes...now we can set up the
		//header attributes.
		if (newElementName == null) {
			// A call with no pending element name ends the XML declaration. Its pending version,
			// encoding and standalone attributes become document properties instead of element
			// attributes.
			addDocumentAttributes();
			newElementName = null;
			attrList.clear();
			namespaceAttrList.clear();
			attrMap.clear();
			return;
		}

		// Namespaces are extracted first so that the element name can use a prefix declared on the
		// element itself.
		extractNamespaces();
		String prefix = "";
		String localPart = newElementName;
		int colonIndex = newElementName.indexOf(':');
		// The index must be greater than 0, so a name with a leading colon keeps the whole name as
		// its local part.
		if (colonIndex > 0) {
			prefix = newElementName.substring(0, colonIndex);
			localPart = newElementName.substring(colonIndex+1);
		}

		// An unknown prefix yields a null namespace, and the element is created unqualified.
		OMNamespace omNamespace = findNamespaceURI(prefix);
		OMElement childElement = omFactory.createOMElement(localPart, omNamespace);
		addAttributes(childElement);
		// The first element created becomes the document root. Later elements are nested under the
		// current element.
		if (currentElement == null) {
			currentElement = childElement;
			document.addChild(currentElement);
		} else {
			currentElement.addChild(childElement);
			currentElement = childElement;
		}

		// Pending state is cleared so the next element does not inherit these attributes or
		// declarations.
		newElementName = null;
		attrList.clear();
		namespaceAttrList.clear();
		attrMap.clear();
	}

	/**
	 * Add the document attributes if present.
	 */
	private void addDocumentAttributes() {
		for (int i=0; i<attrList.size(); i++) {
			OMAttribute omAttribute = attrList.get(i);

			String attrName = omAttribute.getLocalName();
			String attrValue = omAttribute.getAttributeValue();
			if ("version".equals(attrName)) {
				document.setXMLVersion(attrValue);
			} else if ("encoding".equals(attrName)) {
				document.setCharsetEncoding(attrValue);
			} else if ("standalone".equals(attrName)) {
				document.setStandalone(attrValue);
			}
		}
	}

	/**
	 * Extracts all namespace declarations and sets up the attribute lists.
	 */
	private void extractNamespaces() {
		Set<Map.Entry<String, String>> attrSet = attrMap.entrySet();
		Iterator<Map.Entry<String, String>> attrEntries = attrSet.iterator();
		while (attrEntries.hasNext()) {
			Map.Entry<String, String> attr = attrEntries.next();

			// Get the full name and decompose it into prefix and local part
			String attrName = attr.getKey();
			String[] qNameParts = parseName(attrName);
			String prefix = qNameParts[0];
			String localName = qNameParts[1];

			// The first pass collects declarations so that the second pass can resolve attribute
			// prefixes declared on the same element.
			if ("xmlns".equals(prefix)) {
				// A bare "xmlns" has a null local name, so it becomes the default namespace with
				// an empty prefix.
				namespaceAttrList.add(omFactory.createOMNamespace(attr.getValue(), localName == null ? "" : localName));
			}
		}

		attrEntries = attrSet.iterator();
		while (attrEntries.hasNext()) {
			Map.Entry<String, String> attr = attrEntries.next();

			// Get the full name and decompose it into prefix and suffix
			String attrName = attr.getKey();
			String[] qNameParts = parseName(attrName);
			String prefix = qNameParts[0];
			String localName = qNameParts[1];

			OMNamespace omNamespace = null;
			// An unprefixed attribute has a null prefix, so findNamespaceURI returns null and the
			// attribute has no namespace.
			if (!"xmlns".equals(prefix)) {
				omNamespace = findNamespaceURI(prefix);

				// If the attribute has a prefix, but the prefix has no namespace declaration,
				// use the xsi schema portion. This prefix is sometimes used for XML schema elements.
				if (prefix != null && omNamespace == null) {
					if ("type".equals(localName) || "nil".equals(localName) || 
							"schemalLocation".equals(localName) || "noNamespace-SchemaLocation".equals(localName)) {
							// This falls back to the "xsi" prefix, which can still resolve to null
							// if "xsi" is not declared.
							omNamespace = findNamespaceURI("xsi");
					}
				}

				attrList.add(omFactory.createOMAttribute(localName, omNamespace, attr.getValue()));
			}
		}
	}

	/**
	 * Given a QName, we will break it into prefix and local name.
	 * For example, lets say that the qName is hello:World.
	 * Array element 0 will be hello and array element 1 will be World.
	 * Array element 0 will be null if there is no colon in the QName,
	 * unless the name is xmlns, in which case element 0 is xmlns and element 1 is null.
	 *
	 * @param name the name to extract pieces fromn
	 * @return array element 0 is the namespace prefix and array element 1 is the local name
	 */
	private String[] parseName(String name) {
		// Get the full name and decompose it into prefix and suffix
		String[] qNameParts = new String[2];
		qNameParts[0] = null;
		qNameParts[1] = name;
		int colonIndex = name.indexOf(':');
		if (colonIndex > 0) {
			qNameParts[0] = name.substring(0, colonIndex);
			qNameParts[1] = name.substring(colonIndex+1);
		} else if ("xmlns".equals(name)) {
			qNameParts[0] = "xmlns";
			qNameParts[1] = null;
		}
		return qNameParts;
	}

	/**
	 * Adds the attributes with their corresponding namespaces to the element.
	 * @param childElement the OMElement we are setting the attributes into.
	 */
	private void addAttributes(OMElement childElement) {
		for (int i=0; i<namespaceAttrList.size(); i++) {
			OMNamespace omNamespace = namespaceAttrList.get(i);
			// Declarations are added before attributes so that attribute namespaces are already
			// declared on the element.
			childElement.declareNamespace(omNamespace);
		}

		for (int i=0; i<attrList.size(); i++) {
			OMAttribute omAttribute = attrList.get(i);
			childElement.addAttribute(omAttribute);
		}
	}

	/**
	 * Returns the OMNamespace with the specified prefix.  The lookup is done first
	 * against the namespace declarations being added to this element, then against
	 * the namespaces in scope of the current element.  If there is no current element
	 * yet, the namespace declarations present in the nsDecls input parameter are searched.
	 *
	 * @param prefix the namespace prefix to search for
	 * @return the namspace or null if one was not found
	 */
	private OMNamespace findNamespaceURI(String prefix) {
		if (prefix == null) {
			return null;
		}

		//search only the attributes we are adding to this element first
		if (namespaceAttrList != null) {
			for (int i=0; i<namespaceAttrList.size(); i++) {
				OMNamespace omNamespace = namespaceAttrList.get(i);
				if (prefix.equals(omNamespace.getPrefix())) {
					return omNamespace;
				}
			}
		}

		//next search on this element to see if we can find the prefix
		if (currentElement != null) {
			// Before the new element is attached, this searches the namespaces in scope at its
			// parent.
			OMNamespace omNamespace = currentElement.findNamespaceURI(prefix);
			if (omNamespace != null) {
				return omNamespace;
			}
		} else {
			//try and find it in the nsDecls
			OMNamespace omNamespace = nsDeclsMap.get(prefix);
			if (omNamespace != null) {
				return omNamespace;
			}
		}

		//we need to return null now if we have some unqualified elements coming in...
		return null;
	}

	/**
	 * DO NOTHING.
	 *
	 * @param fullHeader if true, the complete header is output; if false, just a fragment is output
	 */
	public void startHeader(boolean fullHeader) { }

	/**
	 * Adds the namespace to the declarations of the next element, and remembers it
	 * for the root if RecordToDocumentService.setNamespaceURIsToRoot is set to true.
	 *
	 * @param prefix Namespace prefix
	 * @param uri Namespace URI
	 */
	public void addNamespace(String prefix, String uri) {
		OMNamespace givenOMNamespace = omFactory.createOMNamespace(uri, prefix);
		if (RecordToDocumentService.setNamespaceURIsToRoot && allNamespaces != null) {
			// The first URI for a prefix wins. Later redeclarations affect only their own element.
			if (!allNamespaces.containsKey(prefix)) {//First NS with this prefix
				allNamespaces.put(prefix, givenOMNamespace);
			}
		}

		// The namespace is always declared on the next element, whether or not it is also
		// collected for the root.
		namespaceAttrList.add(givenOMNamespace);
	}

	/**
	 * Returns the string representation of the document created from the IData.
	 * @throws XMLStreamException
	 * @throws UnsupportedEncodingException
	 */
	public String getString() throws XMLStreamException, UnsupportedEncodingException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		OMOutputFormat omOutputFormat = new OMOutputFormat();
		// The XML declaration is written only when addHeader is true.
		omOutputFormat.setIgnoreXMLDeclaration(!addHeader);
		// serializeAndConsume consumes the tree, so the document can be serialized only once.
		document.serializeAndConsume(bao, omOutputFormat);
		// The written bytes are decoded as UTF-8.
		return new String(bao.toByteArray(), "UTF-8");
	}
}
