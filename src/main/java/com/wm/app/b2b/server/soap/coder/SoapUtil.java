package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.w3c.dom.NodeList;

/**
 * Static utility methods shared by the SOAP coders.
 */
public class SoapUtil {

	private static final String ARRAY_OF_STRING = "ArrayOfstring";
	private static final String ITEM = "Item";

	/*
	 * Schema type names indexed by java wrapper type, used to build array item
	 * names for object fields
	 */
	private static final String[] objecttypes = { "anyType", "boolean", "byte", "string", "double", "float", "int", "long", "short", "dateTime", "byte", "decimal", "integer", "base64Binary" };
	private static final String ARRAY_OF = "ArrayOf";

	/**
	 * Wraps the array values of the document in the ArrayOf wrapper records
	 * that the metadata declares for array types.
	 * 
	 * @param document
	 *            document whose values are wrapped
	 * @param field
	 *            metadata describing the document
	 */
	public static void addWrappersForArrayTypes(IData document, NSField field) {

		if (document == null || field == null) {
			return;
		}
		if (!(field instanceof NSRecord)) {
			return;
		}
		NSField[] children = ((NSRecord) field).getFields();
		for (NSField child : children) {
			if (child instanceof NSRecord) {
				IDataCursor docCursor = document.getCursor();
				if (docCursor.first(child.getName())) {
					Object corrDocValue = docCursor.getValue();
					if (((NSRecord) child).getFieldCount() == 1) {
						if (((NSRecord) child).getField(0).getDimensions() != 0
								&& ((NSRecord) child).getField(0).getName().startsWith("ArrayOf")) {
							NSField arrayField = ((NSRecord) child).getField(0);
							// A string table becomes a wrapper record holding one IData per row,
							// and each row keeps its string array under the field name plus
							// "Item". For example, a 3x2 table becomes three IData entries, each
							// holding a two-element String[].
							if (corrDocValue instanceof String[][]) {
								String[][] stringtable = (String[][]) corrDocValue;
								IData[] temp = new IData[stringtable.length];
								for (int i = 0; i < stringtable.length; i++) {
									temp[i] = IDataFactory.create();
									String[] stringarray = stringtable[i];

									IDataUtil.put(temp[i].getCursor(), arrayField.getName() + "Item", stringarray);
								}
								IData tempwrapper = IDataFactory.create();
								IDataUtil.put(tempwrapper.getCursor(), arrayField.getName(), temp);
								corrDocValue = tempwrapper;
								docCursor.setValue(corrDocValue);
								// The table has now been replaced by its wrapper, so there is
								// nothing left to recurse into for this child.
								continue;
							} else {
								IData wrapperData = IDataFactory.create();
								IDataCursor wrapperDataCursor = wrapperData.getCursor();
								// The original value, whatever its type, is placed unchanged under
								// the ArrayOf field name inside a new wrapper. The cursor then
								// points the child key at that wrapper.
								wrapperDataCursor.insertAfter(((NSRecord) child).getField(0).getName(), corrDocValue);
								wrapperDataCursor.destroy();
								docCursor.setValue(wrapperData);

								// The recursion uses the elements of the original array, which are
								// now held inside the wrapper. Nested ArrayOf records inside each
								// element are wrapped as well.
								if (arrayField instanceof NSRecord
										&& corrDocValue instanceof IData[]) {
									IData[] elements = (IData[]) corrDocValue;
									for (IData eachElement : elements) {
										addWrappersForArrayTypes(eachElement, arrayField);
									}
								}
							}
						} else if (((NSRecord) child).getField(0) instanceof NSRecord
								&& corrDocValue instanceof IData[]) {
							IData[] elements = (IData[]) corrDocValue;
							for (IData eachElement : elements) {
								addWrappersForArrayTypes(eachElement, ((NSRecord) child).getField(0));
							}
						} else {
							// This cast assumes that a record field's value is a single IData. A
							// value of any other type makes the cast throw ClassCastException.
							addWrappersForArrayTypes((IData) corrDocValue, child);
						}
					} else {
						addWrappersForArrayTypes((IData) corrDocValue, child);
					}
				}
				// The cursor is destroyed only for record children. It is created only inside this
				// branch, so no other path leaks it.
				docCursor.destroy();
			}
		}
	}

	/**
	 * This method will return local name of an NSField
	 * 
	 * @param recordField
	 * @return String local name of an NSField
	 */
	private static String extractLocalName(NSField recordField) {
		if (recordField != null) {
			return extractLocalName(recordField.getName());
		}
		return null;
	}

	// Removes a namespace prefix from a field name.
	private static String extractLocalName(String fieldName) {
		// With no colon, the name is returned unchanged. A null name gives null.
		int indexOfColon = 0;
		if (fieldName != null) {
			indexOfColon = fieldName.indexOf(':');
			if (indexOfColon > -1) {
				return fieldName.substring(indexOfColon + 1);
			}
		}
		return fieldName;
	}

	/**
	 * Replaces the ArrayOf wrapper records in the document with the arrays
	 * they hold, recursing into nested documents.
	 * 
	 * @param document
	 *            document whose wrappers are removed
	 */

	public static void removeWrappersForArrayTypes(IData document) {

		if (document == null) {
			return;
		}

		IDataCursor documentCursor = document.getCursor();
		// This walk updates values in place through the cursor. Keys are never added or removed,
		// so the iteration stays valid.
		while (documentCursor.next()) {
			Object value = documentCursor.getValue();
			if (value instanceof IData[]) {
				IData[] wrongArray = (IData[]) value;
				// A one-element IData array is collapsed to its single element before unwrapping.
				// A true one-element array of records therefore comes out as a single IData.
				if (wrongArray.length == 1) {
					value = wrongArray[0];
					documentCursor.setValue(value);
				}
			}
			if (!(value instanceof IData)) {
				continue;
			}
			IDataCursor valueCursor = ((IData) value).getCursor();
			Object arrayValue = null;
			if (valueCursor.first()) {
				String childKey = valueCursor.getKey();
				// The first key decides the case. Only a wrapper whose first child is
				// ArrayOf...Item, or exactly ArrayOfstring, is replaced.
				if (childKey.startsWith(ARRAY_OF) && childKey.endsWith("Item")) {
					arrayValue = valueCursor.getValue();
					// Repeated item keys that appear one after another are gathered into one IData
					// array, in document order. Collection stops at the first differing key, so
					// items that are not adjacent to the run are dropped.
					if (arrayValue instanceof IData) {
						Vector<IData> tempV = new Vector<IData>();
						tempV.add((IData) arrayValue);
						while (valueCursor.next() && childKey.equals(valueCursor.getKey())) {
							childKey = valueCursor.getKey();
							Object o = valueCursor.getValue();
							if (o instanceof IData) {
								tempV.add((IData) o);
							}
						}

						IData[] vv = new IData[tempV.size()];
						tempV.copyInto(vv);
						arrayValue = vv;
					}
				} else if (childKey.equals(ARRAY_OF_STRING)) {
					arrayValue = valueCursor.getValue();
					// Only a string table is taken from an ArrayOfstring wrapper. Any other value
					// leaves the wrapper in place.
					if (!arrayValue.getClass().isArray() || !(arrayValue instanceof String[][])) {
						arrayValue = null;
					}
				}
			}
			valueCursor.destroy();

			// An item value that is a single string or other non-array falls through to the
			// recursive branch below, and the wrapper is kept.
			if (arrayValue != null && arrayValue.getClass().isArray()) {
				documentCursor.setValue(arrayValue);
				if (arrayValue instanceof IData[]) {
					for (IData eachArrayValue : (IData[]) arrayValue) {
						removeWrappersForArrayTypes(eachArrayValue);
					}
				}
			} else {
				// This is reached for a value that is not unwrapped, so nested documents are still
				// searched for wrappers.
				removeWrappersForArrayTypes((IData) value);// Recursive call
			}
		}
		documentCursor.destroy();
	}

	/**
	 * This rewrites the metadata tree in place. Every array field is replaced at the same index by
	 * a wrapper record, and the field itself is renamed to ArrayOf...Item. Full names of
	 * string-table fields are collected into stringTables when that list is given.
	 * alreadyVisitedFields stops endless descent into self-referencing record references and must
	 * not be null.
	 */
	public static void addWrappersForArrayTypes(NSField field, List<String> stringTables, IData nsDecls,
			ArrayList<NSName> alreadyVisitedFields) {

		if (field == null) {
			return;
		}

		if (field instanceof NSRecord) {
			NSField[] fields = ((NSRecord) field).getFields();

			for (int i = 0; i < fields.length; i++) {
				NSField oneField = fields[i];
				// Removal and insertion at index i keep the field order unchanged. fields is an
				// array copy taken before the loop, so the loop still visits the original field,
				// which is now inside the wrapper.
				if (oneField.getDimensions() != 0) {
					NSRecord wrapperRecord = null;
					// remove node from original record
					((NSRecord) field).removeField(oneField);

					// A two-dimensional string field (table) is wrapped as an
					// array of ArrayOf records holding string arrays
					if (oneField.getDimensions() == 2 && oneField.getType() == 1) {
						// Lowering the dimension to 1 means that, for the rest of this method, the
						// field stands for one row of the table. The outer dimension is expressed
						// by the ArrayOf wrapper record.
						oneField.setDimensions(1); // Now each row is an array of Strings

						// Create a record having name starting with ArrayOf
						if (oneField.getSchemaTypeName() != null) {
							// The wrapper name follows the same order of precedence as the item
							// name below: schema type, then content type through the field's local
							// name, then plain string.
							wrapperRecord = new NSRecord(Namespace.current(), ARRAY_OF + oneField.getSchemaTypeName().getNCName(), 1);

						} else if (oneField.getContentType() != null) {
							wrapperRecord = new NSRecord(Namespace.current(), ARRAY_OF + extractLocalName(oneField), 1);
						} else {
							wrapperRecord = new NSRecord(Namespace.current(), ARRAY_OF_STRING, 1);
						}
						wrapperRecord.addField(oneField);

						// tableWrapperRecord holds the table under the
						// original field name
						NSRecord tableWrapperRecord = new NSRecord(Namespace.current(), oneField.getName(), 0);

						// The outer record takes over the field's namespace and optionality,
						// because the field's own namespace is cleared below.
						tableWrapperRecord.setXmlNamespace(oneField.getXmlNamespace());
						tableWrapperRecord.setOptional(oneField.isOptional());
						tableWrapperRecord.addField(wrapperRecord);
						((NSRecord) field).insertFieldAt(tableWrapperRecord, i); // added the tableWrapperRecord to the original record

						if (stringTables != null) {
							// The name is recorded with its declared prefix, if any. This is the
							// form that buildPipelineForXMLToIDataService passes on as "tables".
							stringTables.add(getFullName(oneField, nsDecls));
						}

					} // end tables

					// Other arrays get a wrapper record named like the field
					else {
						// create and add a wrapper record
						wrapperRecord = new NSRecord(Namespace.current(), oneField.getName(), 0);
						wrapperRecord.setOptional(oneField.isOptional());
						wrapperRecord.setXmlNamespace(oneField.getXmlNamespace());

						// add old(original) field to wrapper
						wrapperRecord.addField(oneField);

						((NSRecord) field).insertFieldAt(wrapperRecord, i); // added wrapper to the original record
					}

					/*
					 * The array field itself is renamed to
					 * ArrayOf[typeName]Item, where the type name is taken from
					 * the schema type, the field name or the java wrapper type.
					 */
					String arrayItemName = null;
					// The types tested here are 1 for String, 2 for Record, 3 for Object and 4 for
					// Record reference. Any other type leaves arrayItemName null, and the field is
					// renamed to null.
					switch (oneField.getType()) {
					case 1: // String
						if (oneField.getSchemaTypeName() != null) {
							arrayItemName = ARRAY_OF + oneField.getSchemaTypeName().getLocalName().toString() + ITEM;
						} else if (oneField.getContentType() != null) {
							arrayItemName = ARRAY_OF + extractLocalName(oneField) + ITEM;
						} else {
							arrayItemName = ARRAY_OF_STRING + ITEM;
						}
						break;
					case 2: // Record
						// A record's schema type name is used only when it has a namespace.
						// Otherwise the field's own local name is used.
						if (oneField.getSchemaTypeName() != null && oneField.getSchemaTypeName().getNamespace() != null) {
							arrayItemName = ARRAY_OF + oneField.getSchemaTypeName().getNCName() + ITEM;
						} else {
							arrayItemName = ARRAY_OF + extractLocalName(oneField) + ITEM;
						}
						break;
					case 3: // Object
						switch (oneField.getJavaWrapperType()) {
						case 3:
							// Wrapper type 3 maps to "string" in objecttypes, so the field's local
							// name is used instead. For example, an object array "a:amount" of
							// wrapper type 6 becomes ArrayOfintItem.
							arrayItemName = ARRAY_OF + extractLocalName(oneField) + ITEM;
							break;
						default:
							// The objecttypes table covers wrapper types 0 to 13. A larger type
							// throws ArrayIndexOutOfBoundsException.
							arrayItemName = ARRAY_OF + objecttypes[oneField.getJavaWrapperType()] + ITEM;
							break;
						}
						break;
					case 4: // Record reference
						if (oneField.getSchemaTypeName() != null && oneField.getSchemaTypeName().getNamespace() != null) {
							arrayItemName = ARRAY_OF + oneField.getSchemaTypeName().getNCName() + ITEM;
						} else {
							// This assumes that a type-4 field is an NSRecordRef with a target
							// name. A null target throws NullPointerException.
							arrayItemName = ARRAY_OF + ((NSRecordRef) oneField).getTargetName().getNodeName().toString() + ITEM;
						}
					}
					oneField.setName(arrayItemName);
					// The item element takes no namespace of its own. Its namespace is carried by
					// the wrapper record instead.
					oneField.setXmlNamespace(null);
				}

				if (oneField instanceof NSRecordRef) {
					NSName nsr = ((NSRecordRef) oneField).getTargetName();
					if (nsr != null) {
						boolean isRecursive = isRecurive((NSRecord) oneField, nsr.getFullName());
						// A reference is skipped only when it has already been visited and also
						// points back to one of its own ancestors. A reference to the same type
						// elsewhere in the tree is still processed.
						if (alreadyVisitedFields.contains(nsr) && isRecursive) {
							continue;
						} else {
							alreadyVisitedFields.add(nsr);
						}
					}
				}
				addWrappersForArrayTypes(oneField, stringTables, nsDecls, alreadyVisitedFields);
			}
		}
	}

	/**
	 * This walks up through the parents and reports true as soon as any parent is a record
	 * reference whose full name equals docType.
	 */
	private static boolean isRecurive(NSRecord record, String docType) {
		NSRecord currentRecord = record;
		boolean isRecursive = false;
		while (currentRecord != null) {
			if (currentRecord.getParentRecord() instanceof NSRecordRef && ((NSRecordRef) currentRecord.getParentRecord()).getNSName() != null && ((NSRecordRef) currentRecord.getParentRecord()).getNSName().getFullName() != null
					&& ((NSRecordRef) currentRecord.getParentRecord()).getNSName().getFullName().equals(docType)) {
				isRecursive = true;
				break;
			}
			currentRecord = currentRecord.getParentRecord();
		}
		return isRecursive;
	}

	// get the full name of the field i.e either fieldName or namespacePrefix +
	// ":" + fieldName
	private static String getFullName(NSField node, IData nsDecls) {

		if (node == null) {
			return "";
		}

		// A name that already contains a prefix is returned as it is, without looking it up in
		// nsDecls.
		if (node.getName().indexOf(":") != -1) {
			return node.getName();
		}

		StringBuffer sb = new StringBuffer();

		Name nName = null;
		if (node.getXmlNamespace() != null) {
			// nsDecls maps a namespace URI to its prefix Name here, and it must be non-null
			// whenever the field has a namespace. For example, URI "urn:x" mapped to "p" turns
			// field "row" into "p:row".
			nName = (Name) IDataUtil.get(nsDecls.getCursor(), node.getXmlNamespace().toString());
		}

		if (nName != null) {
			sb.append(nName.toString());
			sb.append(':');
			sb.append(node.getName().toString());
		} else {
			sb.append(node.getName().toString());
		}

		return sb.toString();
	}

	/**
	 * Converts xml into the IData form used by the platform, without
	 * metadata.
	 * 
	 * @param xmlNode
	 * @return Data converted from the specified XML node
	 * @throws Exception
	 */
	public static IData convertXMLToIData(Object xmlNode) throws Exception {
		return convertXMLToIData(xmlNode, null, true, false, false, null, false, false);
	}

	public static IData convertXMLToIData(Object xmlNode, boolean isInvokedFromRPCCoder) throws Exception {
		return convertXMLToIData(xmlNode, null, true, false, false, null, isInvokedFromRPCCoder, false);
	}

	public static IData convertXMLToIData(Object xmlNode, NSRecord metadata) throws Exception {
		return convertXMLToIData(xmlNode, metadata, true, false, false, null, false, false);
	}

	/**
	 * Converts xml into IData using the given metadata.
	 * 
	 * @param xmlNode
	 * @param metadata
	 * @param isProviderSideCoder
	 * @param isWsdlFirstProvider
	 * @param is71xRuntime
	 * @return Data converted from the specified XML node
	 * @throws Exception
	 */
	public static IData convertXMLToIData(Object xmlNode, NSRecord metadata, boolean isProviderSideCoder, boolean isWsdlFirstProvider, boolean is71xRuntime, Vector<String> stringTables) throws Exception {
		return convertXMLToIData(xmlNode, metadata, true, isProviderSideCoder, isWsdlFirstProvider, stringTables, false, is71xRuntime);
	}

	/**
	 * Converts xml into IData using the given metadata.
	 * 
	 * @param xmlNode
	 *            node to be converted to IData
	 * @param metadata
	 *            metadata to be used for conversion
	 * @param isProviderSideCoder
	 *            defines if the conversion is done in provider side or not
	 * @param isWsdlFirstProvider
	 * @param stringTables
	 * @param isInvokedFromRPCCoder
	 * @return Data converted from the specified XML node
	 * @throws Exception
	 */
	public static IData convertXMLToIData(Object xmlNode, NSRecord metadata, boolean isProviderSideCoder, boolean isWsdlFirstProvider, Vector<String> stringTables, boolean isInvokedFromRPCCoder) throws Exception {
		return convertXMLToIData(xmlNode, metadata, true, isProviderSideCoder, isWsdlFirstProvider, stringTables, isInvokedFromRPCCoder, false);
	}

	/**
	 * Binds the xml to IData with a DocumentToRecordService. An empty IData is
	 * returned if nothing was bound.
	 * 
	 * @param xmlNode
	 *            - Any Object, XML element, String or Bytes
	 * @param metadata
	 * @param isWebServicesCoder
	 * @param isProviderSideCoder
	 * @param isWsdlFirstProvider
	 * @param stringTables
	 * @param isInvokedFromRPCCoder
	 * @param is71xRuntime
	 * @return Data converted from the specified XML node
	 * @throws Exception
	 */
	private static IData convertXMLToIData(Object xmlNode, NSRecord metadata, boolean isWebServicesCoder, boolean isProviderSideCoder, boolean isWsdlFirstProvider, Vector<String> stringTables,
			boolean isInvokedFromRPCCoder, boolean is71xRuntime) throws Exception {

		// The bound result is never null. When nothing was bound, callers get an empty IData.
		IData pipelineData = buildPipelineForXMLToIDataService(metadata, stringTables);
		DocumentToRecordService dtrs = null;
		if (isWebServicesCoder) {
			dtrs = new DocumentToRecordService(pipelineData, false, true, isProviderSideCoder, isWsdlFirstProvider, isInvokedFromRPCCoder, is71xRuntime);
		} else {
			dtrs = new DocumentToRecordService(pipelineData, false, isInvokedFromRPCCoder);
		}

		dtrs.setIsXTD(true);
		IData document = (IData) dtrs.bind(xmlNode);
		if (document == null) {
			return IDataFactory.create();
		}

		return document;
	}

	private static IData buildPipelineForXMLToIDataService(NSRecord metadata, Vector<String> stringTables) {
		IData pipelineData = IDataFactory.create();
		IDataCursor cursor = pipelineData.getCursor();

		IDataUtil.put(cursor, "mixedModel", "true");

		// Nil handling follows the watt.server.SOAP.treatNilAsNull setting, which defaults to
		// true.
		if (Boolean.parseBoolean(Config.getProperty("true", "watt.server.SOAP.treatNilAsNull"))) {
			IDataUtil.put(cursor, "treatXsiNilAsNull", "true");
		} else {
			IDataUtil.put(cursor, "treatXsiNilAsNull", "false");
		}

		if (stringTables != null && stringTables.size() > 0) {
			String[] tables = new String[stringTables.size()];
			stringTables.copyInto(tables);
			IDataUtil.put(cursor, "tables", tables);
		}

		if (metadata != null) {
			IDataUtil.put(cursor, "documentTypeName", metadata);
			// Array creation is driven by the metadata when metadata is given. Without metadata,
			// repeated elements are turned into arrays.
			IDataUtil.put(cursor, "makeArrays", "false");
		} else {
			IDataUtil.put(cursor, "makeArrays", "true");
		}

		IDataUtil.put(cursor, "useNamespacesOfDocumentType", "true");

		IDataUtil.put(cursor, "preserveUndeclaredNS", "true");

		return pipelineData;
	}

	public static ElementNode convertIDataToXMLNode(IData data, String encoding, boolean encodeQName) throws Exception {
		return convertIDataToXMLNodeInternal(data, null, true, false, false, encoding, encodeQName);
	}

	public static ElementNode convertIDataToXMLNode(IData data, NSRecord metadata, String encoding, boolean encodeQName) throws Exception {
		return convertIDataToXMLNodeInternal(data, metadata, true, false, false, encoding, encodeQName);
	}

	/**
	 * Converts IData to an xml node, using the given metadata if present.
	 * 
	 * @param data
	 *            - data to be converted to xml
	 * @param metadata
	 * @param isProviderSideCoder
	 * @param isWsdlFirstProvider
	 * @param encoding
	 *            - encoding used to parse the xml, or null for the file
	 *            encoding
	 * @return Data converted to an xml node
	 * @throws Exception
	 */
	public static ElementNode convertIDataToXMLNode(IData data, NSRecord metadata, boolean isProviderSideCoder, boolean isWsdlFirstProvider, String encoding, boolean encodeQName) throws Exception {
		return convertIDataToXMLNodeInternal(data, metadata, true, isProviderSideCoder, isWsdlFirstProvider, encoding, encodeQName);
	}

	private static ElementNode convertIDataToXMLNodeInternal(IData data, NSRecord metadata, boolean isWebServicesCoder, boolean isProviderSideCoder, boolean isWsdlFirstProvider, String encoding,
			boolean encodeQName) throws Exception {

		IData pipelineForIDataToXMLService = buildPipelineForIDataToXMLService(data, metadata, encodeQName);

		String xmlData = convertIDataToXMLString(pipelineForIDataToXMLService, isWebServicesCoder, isProviderSideCoder,
				isWsdlFirstProvider);

		return xmlStringToXMLNode(xmlData, encoding);
	}

	private static String convertIDataToXMLString(IData pipelineForIDataToXMLService, boolean isWebServicesCoder, boolean isProviderSideCoder, boolean isWsdlFirstProvider) throws Exception {

		if (isWebServicesCoder) {
			return RecordToDocumentService.getDocument(pipelineForIDataToXMLService, false, true, isProviderSideCoder, isWsdlFirstProvider, null);
		} else {
			return RecordToDocumentService.getDocument(pipelineForIDataToXMLService, false);
		}

	}

	private static ElementNode xmlStringToXMLNode(String xmldata, String encoding) throws WMDocumentException, Exception {

		Document node = null;
		if (encoding == null) {
			// Without an explicit encoding, the file encoding is used, mapped to its IANA name for
			// the parser.
			encoding = EncUtil.getFileEncoding();
		}
		node = new Document(xmldata, null, EncodingNames.getIANAName(encoding), false, true);
		node.completeLoad();
		// The cast assumes that the serialized document has a root element.
		return (ElementNode) node.getFirstElement();
	}

	public static OMElement convertIDataToAxiomNode(IData data, boolean encodeQName) throws Exception {
		return convertIDataToAxiomNode(data, null, true, false, false, null, encodeQName);
	}

	public static OMElement convertIDataToAxiomNode(IData data, NSRecord metadata, boolean encodeQName) throws Exception {
		return convertIDataToAxiomNode(data, metadata, true, false, false, null, encodeQName);
	}

	/**
	 * Converts IData to the root element of an Axiom document, or null if no
	 * document was produced.
	 */
	public static OMElement convertIDataToAxiomNode(IData data, NSRecord metadata, boolean isProviderSideCoder, boolean isWsdlFirstProvider, String soapVersion, boolean encodeQName) throws Exception {
		return convertIDataToAxiomNode(data, metadata, true, isProviderSideCoder, isWsdlFirstProvider, soapVersion, encodeQName);
	}

	private static OMElement convertIDataToAxiomNode(IData data, NSRecord metadata, boolean isWebServicesCoder, boolean isProviderSideCoder, boolean isWsdlFirstProvider, String soapVersion,
			boolean encodeQName) throws Exception {

		IData pipelineForIDataToXMLService = buildPipelineForIDataToXMLService(data, metadata, encodeQName);

		OMDocument axiomDocument = null;
		if (isWebServicesCoder) {
			axiomDocument = RecordToDocumentService.getAxiomDocument(pipelineForIDataToXMLService, false, true, isProviderSideCoder, isWsdlFirstProvider, soapVersion, null);
		} else {
			axiomDocument = RecordToDocumentService.getAxiomDocument(pipelineForIDataToXMLService, false, false, false, false, soapVersion, null);
		}

		if (axiomDocument != null) {
			return axiomDocument.getOMDocumentElement();
		}
		return null;
	}

	private static IData buildPipelineForIDataToXMLService(IData data, NSRecord metadata, boolean encodeQName) {
		IData docToStr = IDataFactory.create();
		IDataCursor docToStrCursor = docToStr.getCursor();
		IDataUtil.put(docToStrCursor, "document", data);
		IDataUtil.put(docToStrCursor, "addHeader", "true");

		IDataUtil.put(docToStrCursor, "encode", "true");

		// Both tag settings default to true when the server property is not set.
		IDataUtil.put(docToStrCursor, "generateRequiredTags", Config.getProperty("true", "watt.server.SOAP.generateRequiredTags"));

		if (Boolean.parseBoolean(Config.getProperty("true", "watt.server.SOAP.generateNilTags"))) {
			IDataUtil.put(docToStrCursor, "generateNilTags", "true");

			// The xsi prefix must be declared so that generated xsi:nil attributes are bound to a
			// namespace.
			IData nsDeclsObj = IDataFactory.create();
			IDataCursor nsDeclsObjCur = nsDeclsObj.getCursor();

			IDataUtil.put(nsDeclsObjCur, "xsi", "http://www.w3.org/2001/XMLSchema-instance");

			IDataUtil.put(docToStrCursor, "nsDecls", nsDeclsObj);
		}

		IDataUtil.put(docToStrCursor, "useNamespacesOfDocumentType", "true");

		IDataUtil.put(docToStrCursor, "encodeQName", Boolean.toString(encodeQName));

		if (metadata != null) {
			if (metadata instanceof NSRecordRef) {
				// The serializer is given the referenced record itself rather than the reference.
				IDataUtil.put(docToStrCursor, "documentTypeName", ((NSRecordRef) metadata).getNSRecord());
			} else {
				IDataUtil.put(docToStrCursor, "documentTypeName", metadata);
			}
		}

		return docToStr;
	}

	/**
	 * Finds the full name of the NSRecord registered in the UIDRegistry for
	 * the given qualified name. If there is no match a null is returned.
	 * 
	 * @param qName
	 * @return the name of the matching NSRecord, or null
	 * @throws Exception
	 */
	public static String getNSRecordNameFromQName(QName qName) throws Exception {
		String nsRecordName = null;

		if (qName == null) {
			return null;
		}

		NSName nsName = UIDRegistry.find(qName);

		if (nsName == null) {
			return null;
		}

		// Only a node that is an NSRecord counts as a match. A qualified name registered for any
		// other node type gives null.
		NSNode node = Namespace.current().getNode(nsName);

		if (node != null && node instanceof NSRecord && node.getNSName() != null) {
			nsRecordName = node.getNSName().toString();
		} else {
			return null;
		}

		return nsRecordName;
	}	

	/**
	 * Returns a prefix that is not yet declared in namespaceDecls, appending
	 * "_n" suffixes as long as the prefix is taken.
	 * 
	 * @param namespaceDecls
	 * @param namespacePrefix
	 */
	public static String mungePrefix(IData namespaceDecls, String namespacePrefix) {
		if (namespacePrefix != null && namespaceDecls != null) {
			IDataCursor declsCursor = namespaceDecls.getCursor();

			int i = 1;
			// Suffixes build on each other rather than replacing the previous one. For example,
			// with "ns" and "ns_1" taken, the result is "ns_1_2", not "ns_2".
			while (declsCursor.first(namespacePrefix) == true) {
				namespacePrefix = namespacePrefix + "_" + i;
				i++;
			}
			return namespacePrefix;
		}
		return namespacePrefix;
	}

	public static final CoderConstants.STYLE_USE deriveStyleAndUse(String style, String use) {
		// The value is looked up as STYLE_USE constant "style_use", for example "document" and
		// "literal" give document_literal. An unknown pair throws IllegalArgumentException.
		return CoderConstants.STYLE_USE.valueOf(style + "_" + use);
	}

	public static final String[] extractStyleAndUse(CoderConstants.STYLE_USE styleAndUse) {
		StringTokenizer tokens = new StringTokenizer(styleAndUse.name(), "_");
		// This assumes that each constant name has exactly two parts separated by '_'.
		return new String[] { tokens.nextToken(), tokens.nextToken() };
	}

	/**
	 * Use this method to test the basic log switch (at level 5).
	 */
	public static final boolean isDebug() {
		return JournalLogger.isLogEnabled(0, 88, 5);
	}

	/**
	 * Use this method to test the trace/verbose switch (at level 10)
	 * 
	 * @see SoapUtil#isDebug()
	 */
	public static boolean isLogTraceEnabled() {
		return JournalLogger.isLogEnabled(0, 88, 10);
	}

	/*
	 * Wraps the record in a nillable record reference named localName.
	 */
	public static NSRecord wrapRecord(NSRecord recordTobeWrapped, String prefix, String localName, String namespaceURI) {
		return wrapRecord(recordTobeWrapped, prefix, localName, namespaceURI, true);
	}

	/**
	 * Wraps the record in a record reference named localName, placed in a new
	 * root record. If the record is in the same namespace and has a prefixed
	 * name, its prefix is used.
	 * 
	 * @param recordTobeWrapped
	 *            to be wrapped
	 * @param prefix
	 * @param localName
	 * @param namespaceURI
	 * @param isNillable
	 * @return the root record holding the wrapper
	 */
	public static NSRecord wrapRecord(NSRecord recordTobeWrapped, String prefix, String localName, String namespaceURI, boolean isNillable) {
		// The record's own prefix replaces the given prefix only when the record is in the same
		// namespace as namespaceURI. A name that starts with a colon is not treated as prefixed.
		if (recordTobeWrapped.getName() != null && namespaceURI != null && recordTobeWrapped.getXmlNamespace() != null
				&& namespaceURI.equals(recordTobeWrapped.getXmlNamespace().toString())) {
			String recordName = recordTobeWrapped.getName();
			if (recordName.indexOf(':') > 0) {
				prefix = recordName.substring(0, recordName.indexOf(':'));
			}
		}

		// A blank prefix gives an unprefixed wrapper name.
		String wrapperFieldName = (prefix == null || prefix.trim().length() == 0 ? localName : Strings.cat(prefix, ":", localName));
		NSRecordRef wrappedMetadata = new NSRecordRef(Namespace.current(), wrapperFieldName, recordTobeWrapped, 0);

		// An empty namespace URI leaves the wrapper without a namespace.
		if (namespaceURI != null && namespaceURI.equals("") == false) {
			wrappedMetadata.setXmlNamespace(Name.create(namespaceURI));
		}
		wrappedMetadata.setNillable(isNillable);
		NSRecord rootElementRecord = new NSRecord(Namespace.current());
		rootElementRecord.addField(wrappedMetadata);

		return rootElementRecord;
	}

	/**
	 * Returns the first child element of the wrapper element, after copying
	 * the wrapper's own namespace declarations onto its child elements.
	 */
	public static final ElementNode unwrapElement(ElementNode wrapperElement) {
		if (wrapperElement == null) {
			return null;
		}

		Node childNode;
		ElementNode firstChildElement = null;
		NodeList children = wrapperElement.getChildNodes();
		if (children != null && children.getLength() > 0) {
			childNode = (Node) children.item(0);
			while (childNode != null) {
				try {
					if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
						if (firstChildElement == null) {
							firstChildElement = (ElementNode) childNode;
						}
						// Reassigning the Namespaces to
						// their children before unwrapping them
						NamespaceDecl nextNSDecl = wrapperElement.getFirstNamespaceDecl();
						// Only the declarations owned by the wrapper are copied. The walk stops at
						// the first declaration inherited from an ancestor.
						while (nextNSDecl != null && nextNSDecl.getOwner() == wrapperElement) {
							((ElementNode) childNode).assignNamespaceDecl(nextNSDecl.getPrefixWm(), nextNSDecl.getUri());
							nextNSDecl = nextNSDecl.getNext();
						}
					}
					childNode = childNode.getNextSiblingWm();
				} catch (WMDocumentException e) {
					throw new SoapCoderRuntimeException(e);
				}
			}

			return firstChildElement;
		}

		return null;
	}

	/**
	 * Utility method to obtain the Soap Action from the "action" parameter of
	 * a content type.
	 */
	public static String getSoapAction(String cTypeStr) throws ParseException {
		// A malformed content type throws ParseException. A missing action parameter gives null.
		ContentType cType = new ContentType(cTypeStr);
		return cType.getParameter("action");
	}

	/**
	 * Utility method to remove the double quotes that appear around soap
	 * action values, and also to leave us with null if there was nothing
	 * apart from quotes or spaces.
	 * 
	 * @see SoapUtil#getSoapAction(String)
	 */
	public static String trimSoapAction(String soapAction) {
		if (soapAction == null) {
			return null;
		}

		// Each quote is removed on its own, so an unbalanced quote on either side is also
		// stripped. A value consisting of a single quote character becomes empty, and so null.
		if (soapAction.startsWith("\"")) {
			soapAction = soapAction.substring(1);
		}

		if (soapAction.endsWith("\"")) {
			soapAction = soapAction.substring(0, soapAction.length() - 1);
		}

		soapAction = soapAction.trim();

		return (soapAction.length() == 0 ? null : soapAction);
	}
}
