/*
 * Converts XML message bodies for REST resources between the bound document form and IData shaped
 * by the REST parameter and definition schemas, in both directions. For requests,
 * convertXMLToIData binds a parsed Document through DocumentToRecordService, picks out the element
 * for the parameter, and passes it to formatXMLData. formatXMLData walks the parameter map,
 * recursing through formatProperties for object and reference fields, to rename XML element keys
 * back to parameter names and to collapse wrapped or repeated elements into arrays. For responses,
 * processXMLResponse runs formatXMLDataForResponse the other way: it renames keys to prefixed XML
 * names, marks attributes with "@", adds wrapper elements, and writes the collected namespace
 * declarations as "@xmlns:" keys. One nsDecls map is passed through all calls of a conversion, and
 * documents are changed in place through cursors.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.SwaggerXMLProperty;
import com.wm.lang.widl.WattException;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public class RESTXMLHelper {

    public static final String XML_ATTRIBUTE_PREFIX = "@";

    private RESTXMLHelper() {

    }

    /**
     * Returns null for a null document, and also when a simple-typed field or wrapper is not
     * found. Otherwise the result takes one of several shapes: an IData, an IData[], a typed
     * array, or a single formatted value. The branch is chosen by whether the parameter points to
     * a definition, has inline nested properties, or is a simple type. Binding errors are logged
     * and rethrown as InvalidDatatypeException.
     */
    public static Object convertXMLToIData(Document doc, RESTParam restParam, RESTDescriptor radNode) {
        if (doc == null)
            return null;
        try {
            IData in = IDataFactory.create();
            Object xmlDoc;
            RESTDefinition definition = null;
            // When the parameter refers to a definition, the binder is given that definition's
            // document type name before binding.
            if (radNode.getRESTDefinitions() != null && restParam.getDefinitionName() != null) {
                definition = radNode.getRESTDefinitions().get(restParam.getReferenceDefinition());
                IDataUtil.put(in.getCursor(), "documentTypeName", definition.getNsName());
                IDataUtil.put(in.getCursor(), "makeArrays", "false");
            }
            IDataUtil.put(in.getCursor(), "attrPrefix", "");
            DocumentToRecordService dtrs = new DocumentToRecordService(in, false);
            dtrs.setHandleProInstructions(false);
            dtrs.setIsXTD(true);
            // bind returns the document as a CValues, and its IData root is what every branch
            // below reads and edits in place.
            xmlDoc = dtrs.bind(doc);
            Object bytes;
            IData idata = ((CValues) xmlDoc).getData();
            // Namespace declarations gathered while formatting; this method only fills the map.
            Map<String, String> nsDecls = new HashMap<>();
            // A wrapper name replaces the parameter name. The XML name and prefix are then
            // applied, so a parameter "pet" whose xml property has name "Pet" and prefix "ns" is
            // looked up as "ns:Pet".
            String fieldName = restParam.getName();
            if(!Strings.isEmpty(restParam.getWrapperName())){
                fieldName = restParam.getWrapperName();
            }
            SwaggerXMLProperty xmlProperty = restParam.getXmlProp();
            fieldName = getXMLNameWithPrefix(xmlProperty, fieldName);
            if (restParam.isArray()) {
                SwaggerXMLProperty arrayXmlProperty = restParam.getArrayXmlProp();
                if (arrayXmlProperty != null) {
                    // The array's XML name is used only when the item itself has no xml property
                    // or no XML name of its own.
                    if((xmlProperty == null || (Strings.isEmpty(xmlProperty.getName()) && !Strings.isEmpty(arrayXmlProperty.getName()))) ){
                        fieldName = getXMLNameWithPrefix(arrayXmlProperty, fieldName);                        
                    }
                    if (!Strings.isEmpty(arrayXmlProperty.getName()) && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                        fieldName = getXMLNameWithPrefix(arrayXmlProperty,fieldName);
                    }
                    // For a wrapped array, the items sit inside a wrapper element with this name,
                    // so the search moves one level down into that element's document.
                    if (Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                        idata = IDataUtil.getIData(idata.getCursor(), fieldName);
                    }
                }
            }
            if (definition != null) {
                
                IDataCursor idc = idata.getCursor();
                Map<String, RESTParam> inParameters = definition.getParameters();
                // A definition-level XML name overrides the field name. getXMLNameWithPrefix
                // replaces the name with any non-null XML name, even an empty one, so the
                // definition name is used as a fallback when the result is empty.
                fieldName = getXMLNameWithPrefix(definition.getXmlProp(), fieldName);
                if(Strings.isEmpty(fieldName)){
                    fieldName = restParam.getDefinitionName(); 
                }
                if (restParam.isArray()) {
                    List arrayElements = new ArrayList();
                    // Repeated XML elements appear as duplicate keys. next(fieldName) visits every
                    // entry with that key, and each one is formatted in place before it is
                    // collected. When no element matches, an empty IData[] is returned.
                    while (idc.next(fieldName)) {
                        Object val = idc.getValue();
                        formatXMLData((IData) val, inParameters, radNode.getRESTDefinitions(), nsDecls);
                        arrayElements.add(val);
                    }
                    return arrayElements.toArray(new IData[0]);
                } else if (idc.first(fieldName)) {
                    bytes = IDataUtil.getIData(idata.getCursor(), fieldName);
                    if (bytes == null){
                        return IDataFactory.create();
                    }
                    formatXMLData((IData) bytes, inParameters, radNode.getRESTDefinitions(), nsDecls);
                } else if (idc.first("$rootArray")) {
                    Object values = idc.getValue();
                    if(values instanceof IData[]){
                        for (IData data : ((IData[]) values)) {
                            formatXMLData(data, inParameters, radNode.getRESTDefinitions(), nsDecls);
                        } 
                    }
                    bytes = idata; 
                }else{
                    formatXMLData((IData) idc.getValue(), inParameters, radNode.getRESTDefinitions(), nsDecls);
                    bytes = idata;
                }
            } else if (restParam.getNestedProperties() != null) {
                IDataCursor idc = idata.getCursor();
                if (idc.first("$rootArray")) {
                    Object values = idc.getValue();
                    if(values instanceof IData[]){
                        for (IData data : ((IData[]) values)) {
                            formatXMLData(data, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls);
                        } 
                    }
                    bytes = idata;
                } else if (restParam.isArray() ) {
                	// If the binder already produced an IData[] under the key, its elements are
                	// formatted in place and the array is returned. Otherwise each duplicate-key
                	// entry is gathered into a new IData[].
                	Object values = IDataUtil.get(idata.getCursor(), fieldName);
                    if(values instanceof IData[]){
                        for (IData data : ((IData[]) values)) {
                            formatXMLData(data, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls);
                        }
                        bytes = values;
                    }else{
                    	List arrayElements = new ArrayList();
                        while (idc.next(fieldName)) {
                            Object val = idc.getValue();
                            formatXMLData((IData) val, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls);
                            arrayElements.add(val);
                        }
                        return arrayElements.toArray(new IData[0]);
                    }
                }else {
                    bytes = IDataUtil.getIData(idata.getCursor(), fieldName);
                    formatXMLData((IData) bytes, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls);
                }
            } else {
                // Simple-typed parameter: values are converted by RADHandler.formatRootData rather
                // than by walking a parameter map.
                bytes = idata;
                if (restParam.isArray()) {
                    SwaggerXMLProperty arrayXMLProp = restParam.getArrayXmlProp();
                    if (arrayXMLProp != null) {
                        // The wrapper element is looked up by the array XML name, or by the
                        // parameter name when there is none, without a namespace prefix.
                        if (Boolean.TRUE.equals(arrayXMLProp.isWrapped())) {
                            String arrayWrappedName = restParam.getName();
                            if (!Strings.isEmpty(arrayXMLProp.getName())) {
                                arrayWrappedName = arrayXMLProp.getName();
                            }
                            bytes = IDataUtil.get(idata.getCursor(), arrayWrappedName);
                        } else {
                            bytes = idata;
                        }
                    }
                    // Each child of the document is formatted and collected. If a child value is
                    // already an array, it is formatted as a whole and returned at once. With no
                    // children, bytes stays the IData and an empty IData[] is returned. Otherwise
                    // the kind of the last formatted value picks between IData[] and the array
                    // type from getTypedArray.
                    if (bytes instanceof IData) {
                        List arrayElements = new ArrayList();
                        IDataCursor idc = ((IData) bytes).getCursor();
                        while (idc.next()) {
                            bytes = idc.getValue();
                            if (bytes.getClass().isArray()) {
                                bytes = RADHandler.formatRootData(bytes, restParam, true);
                                return bytes;
                            }
                            bytes = RADHandler.formatRootData(bytes, restParam, true);
                            arrayElements.add(bytes);
                        }
                        if (bytes instanceof IData) {
                            return arrayElements.toArray(new IData[0]);
                        }
                        // toArray with a typed target requires every collected value to be an
                        // instance of that element type; a mismatch throws ArrayStoreException.
                        return arrayElements.toArray(getTypedArray(restParam.getType()));
                    } else {
                        return null;
                    }
                } else {
                    if (bytes instanceof IData) {
                        IDataCursor idc = idata.getCursor();
                        // The formatted value replaces the raw one inside the bound document and
                        // is also returned on its own; a missing field yields null.
                        if (idc.first(fieldName)) {
                            Object formattedValue = RADHandler.formatRootData(idc.getValue(), restParam, true);
                            idc.setValue(formattedValue);
                            bytes = formattedValue;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
            return bytes;
        } catch (WMDocumentException | WattReferenceException e) {
            JournalLogger.logError(9998, 1, e);
            throw new InvalidDatatypeException(((WattException) e).toString());
        }
    }


    /**
     * Any non-null XML name replaces fieldName, and a non-empty prefix is then joined with a
     * colon. For example, with name "Pet" and prefix "ns", "pet" becomes "ns:Pet". With prefix
     * "ns" and no name, it becomes "ns:pet". A null property returns fieldName unchanged.
     */
    private static String getXMLNameWithPrefix(SwaggerXMLProperty xmlProp, String fieldName) {
        String xmlName = fieldName;
        if (xmlProp != null) {
            if (xmlProp.getName() != null) {
                xmlName = xmlProp.getName();
            }

            if (!Strings.isEmpty(xmlProp.getPrefix())) {
                xmlName = xmlProp.getPrefix() + ":" + xmlName;
            }
        }
        return xmlName;
    }

    /**
     * Request direction: for each parameter, it works out the XML key the binder produced, unwraps
     * wrapped arrays, renames the key back to the parameter name, and formats the value, recursing
     * into objects and references. The document is edited in place. A null document is ignored,
     * but the parameter map must not be null. Parameters whose key is absent are left alone.
     */
    public static void formatXMLData(IData out, Map<String, RESTParam> parameters, Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        if (out == null)
            return;
        for (Map.Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
            String fieldName = paramEntry.getKey();
            SwaggerXMLProperty xmlProperty = paramEntry.getValue().getXmlProp();
            // Namespaces are recorded from the item, array and referenced-definition xml
            // properties as they are met, so the map ends up covering the whole tree.
            addNamespaceDecl(nsDecls, xmlProperty);
            fieldName = getXMLNameWithPrefix(xmlProperty, fieldName);

            SwaggerXMLProperty arrayXmlProperty = paramEntry.getValue().getArrayXmlProp();
            addNamespaceDecl(nsDecls, arrayXmlProperty);
            if (arrayXmlProperty != null) {
                if(!Strings.isEmpty(arrayXmlProperty.getName())){
                    fieldName = getXMLNameWithPrefix(arrayXmlProperty, fieldName);
                }
                // A wrapped array arrives as one wrapper element whose children are the items. The
                // wrapper entry takes the first child's key, and its value is replaced by the
                // items. If the first child's value is already an array, that array is used. If it
                // is a document, an IData[] of all children is built. Otherwise an Object[] is
                // built from every child with the first child's key. For example, tags {tag:"a",
                // tag:"b"} becomes tag ["a","b"].
                if (Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                    
                    IData temp = IDataUtil.getIData(out.getCursor(), fieldName);
                    if (temp != null) {
                        IDataCursor tempCur = temp.getCursor();
                        tempCur.first();
                        String key = tempCur.getKey();
                        Object value = tempCur.getValue();
                        // The cursor over the wrapper is released here, once only the first
                        // child's key and value are needed; later passes open fresh cursors.
                        tempCur.destroy();
                        IDataCursor idc = out.getCursor();
                        if (idc.first(fieldName)) {
                            idc.setKey(key);
                        }
                        if (value.getClass().isArray()) {
                            idc.setValue(value);
                        } else if (value instanceof IData) {
                            List<IData> arrayElements = new ArrayList<>();
                            IDataCursor idc1 = temp.getCursor();
                            while (idc1.next()) {
                                IData x = (IData) idc1.getValue();
                                arrayElements.add(x);
                            }
                            IData[] newIData = arrayElements.toArray(new IData[0]);
                            idc.setValue(newIData);
                        } else {
                            List arr = new java.util.ArrayList();
                            IDataCursor tempidc = temp.getCursor();
                            while (tempidc.next(key)) {
                                arr.add(tempidc.getValue());
                            }
                            idc.setValue(arr.toArray());
                        }
                    }
                }
            }

            if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
                Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();
                formatProperties(fieldName, out, paramEntry, nestedProperties, definitions, nsDecls);
            } else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
                // A reference field takes its nested parameters from the named definition. The
                // definition's XML name and prefix also override the key searched for, so the
                // lookup map must contain that reference.
                RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
                addNamespaceDecl(nsDecls, nestedRef.getXmlProp());
                fieldName = getXMLNameWithPrefix(nestedRef.getXmlProp(), fieldName);
                Map<String, RESTParam> nestedProperties = nestedRef.getParameters();
                formatProperties(fieldName, out, paramEntry, nestedProperties, definitions, nsDecls);
            } else {
                IDataCursor idc = out.getCursor();
                // Only the first match is renamed to the parameter key, and later duplicates keep
                // the XML key.
                if (idc.first(fieldName)) {
                    idc.setKey(paramEntry.getKey());
                    // For an array parameter whose value is not yet an array, every duplicate
                    // entry is formatted, deleted, and the cursor is reset to home so
                    // next(fieldName) finds the next one. One entry holding a typed array then
                    // takes their place. For example, three "ns:age" entries become one "age"
                    // entry with three elements.
                    if (paramEntry.getValue().isArray() && !idc.getValue().getClass().isArray()) {
                        List<Object> arrayElements = new ArrayList<>();
                        do {
                            Object val = idc.getValue();
                            arrayElements.add(RADHandler.formatRootData(val, paramEntry.getValue(), true));
                            idc.delete();
                            idc.home();
                        } while (idc.next(fieldName));
                        idc.insertAfter(paramEntry.getKey(), arrayElements.toArray(getTypedArray(paramEntry.getValue().getType())));
                    } else {
                        // The call comes after the rename, so formatParameterData sees the entry
                        // under the parameter's own key.
                        RADHandler.formatParameterData(out, paramEntry.getValue(), true);
                    }
                }
                idc.destroy();
            }
        }
    }


    /**
     * Shared by object and reference fields in the request direction. The found entry is renamed
     * to the parameter key and its value is formatted with the nested parameters. Nothing happens
     * when the key is absent. The cursor is always destroyed at the end.
     */
    private static void formatProperties(String fieldName, IData out, Map.Entry<String, RESTParam> paramEntry, Map<String, RESTParam> nestedProperties, Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        IDataCursor idc = out.getCursor();
        if (idc.first(fieldName)) {
            idc.setKey(paramEntry.getKey());
            Object values = idc.getValue();
            if (paramEntry.getValue().isArray()) {
                // A single document under an array parameter means the items came as repeated
                // elements. Each one is formatted, deleted, and the cursor is reset, as in
                // formatXMLData, and the items are then inserted again as one IData[].
                if(values instanceof IData){
                    List<IData> arrayElements = new ArrayList<>();
                    do {
                        Object val = idc.getValue();
                        formatXMLData((IData) val, nestedProperties, definitions, nsDecls);
                        arrayElements.add((IData) val);
                        idc.delete();
                        idc.home();
                    } while (idc.next(fieldName));
                    idc.insertAfter(paramEntry.getKey(), arrayElements.toArray(new IData[0]));
                }else if(values instanceof IData[]){
                    formatXMLDataArray((IData[])values, nestedProperties, definitions, nsDecls);
                }
            } else if(values instanceof IData){
                formatXMLData((IData)values, nestedProperties, definitions, nsDecls);
            }else if(values instanceof IData[]){            
                formatXMLDataArray((IData[])values, nestedProperties, definitions, nsDecls);
            } else {
                // Any value that is not a document or an array of documents is set to null under
                // the object's key.
                idc.setValue(null);
            }
        }
        idc.destroy();
    }


    /**
     * Response direction: the inverse of formatXMLData. Each parameter-named key is renamed to its
     * XML name and namespace prefix, attribute fields get "@", and wrapped arrays get an extra
     * wrapper element. Recursion follows object and reference fields. Fields missing from the
     * document are skipped, and declarations for every prefix met are added to nsDecls.
     */
    public static void formatXMLDataForResponse(IData out, Map<String, RESTParam> parameters, Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        if (out == null)
            return;
        for (Map.Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
            String fieldName = paramEntry.getKey();
            String xmlName = null;
            SwaggerXMLProperty xmlProperty = paramEntry.getValue().getXmlProp();
            addNamespaceDecl(nsDecls, xmlProperty);
            SwaggerXMLProperty arrayXmlProperty = paramEntry.getValue().getArrayXmlProp();
            addNamespaceDecl(nsDecls, arrayXmlProperty);
            // xmlName holds only a non-empty item XML name and decides which naming rule applies
            // below.
            if (xmlProperty != null && !Strings.isEmpty(xmlProperty.getName())) {
                xmlName = xmlProperty.getName();
            }
            if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
                Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();
                IDataCursor idc = out.getCursor();
                boolean found = idc.first(fieldName);
                if (found) {
                    String fieldKey = fieldName;
                    // An item XML name takes priority; otherwise the array xml property supplies
                    // the name and prefix, and a null property leaves the parameter name as is.
                    if(!Strings.isEmpty(xmlName)){
                        fieldKey = getXMLNameWithPrefix(xmlProperty, fieldKey);
                    }
                    else{
                        fieldKey = getXMLNameWithPrefix(arrayXmlProperty, fieldKey);
                    }
                    idc.setKey(fieldKey);
                    Object values = idc.getValue();
                    if(values instanceof IData ){
                        formatXMLDataForResponse((IData)values, nestedProperties, definitions, nsDecls);
                    }
                    else if(values instanceof IData[]){
                        formatXMLDataArrayForResponse((IData[] )values , nestedProperties, definitions, nsDecls);
                    }
                }
                // For a wrapped array, the renamed entry is moved inside a new document under the
                // same key, and the outer key becomes the array XML name with its prefix. For
                // example, items with item name "item", array name "list" and prefix "ns" becomes
                // {"ns:list": {"item": [...]}}.
                if(found && paramEntry.getValue().isArray() && arrayXmlProperty != null && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())){
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), idc.getKey(), idc.getValue());
                    idc.setValue(wrappedOut);
                    idc.setKey(prependNamespacePrefix(arrayXmlProperty, arrayXmlProperty.getName()));
                }
                idc.destroy();
            } else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
                // The item prefix is added to the parameter name only when the item has an XML
                // name. The referenced definition's own name and prefix then override the key and
                // can set xmlName.
                RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
                String fieldKey = fieldName;
                if(!Strings.isEmpty(xmlName)){
                    fieldKey = prependNamespacePrefix(xmlProperty,fieldKey);
                }
                SwaggerXMLProperty nestedRefXmlProp = nestedRef.getXmlProp();
                if(nestedRefXmlProp != null){
                    addNamespaceDecl(nsDecls, nestedRefXmlProp);
                    if(!Strings.isEmpty(nestedRefXmlProp.getName())){
                        xmlName = nestedRefXmlProp.getName();
                    }
                    fieldKey = getXMLNameWithPrefix(nestedRefXmlProp, fieldKey);
                }
                Map<String, RESTParam> nestedParameters = nestedRef.getParameters();
                IDataCursor idc = out.getCursor();
                if (idc.first(fieldName)) {
                    // The array's prefix is added only when neither the item nor the definition
                    // gave an XML name, but the array has one.
                    if(paramEntry.getValue().isArray() &&  arrayXmlProperty!=null && Strings.isEmpty(xmlName) && !Strings.isEmpty(arrayXmlProperty.getName())){
                        fieldKey = prependNamespacePrefix(arrayXmlProperty, fieldKey);
                    }
                    idc.setKey(fieldKey);
                    Object values = idc.getValue();
                    if(paramEntry.getValue().isArray()){
                        // A single document under an array field is treated as a container whose
                        // children are the items. Every child must be an IData, and each is
                        // formatted and collected into an IData[] that replaces the container.
                        if(values instanceof IData){
                            List<IData> arrayElements = new ArrayList<>();
                            IDataCursor idc1 = ((IData) values).getCursor();
                            while (idc1.next()) {
                                IData x = (IData) idc1.getValue();
                                formatXMLDataForResponse(x , nestedParameters, definitions, nsDecls);
                                arrayElements.add(x);
                            }
                            idc.setValue(arrayElements.toArray(new IData[0]));
                        }else if(values instanceof IData[]){
                            formatXMLDataArrayForResponse((IData[])values , nestedParameters, definitions, nsDecls);
                        }
                        if(arrayXmlProperty!= null && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())){
                            // The array is read back through the same cursor under the new key and
                            // nested as {fieldKey: array}. The outer key is the array's XML name,
                            // or the item key when it has none, with the array prefix added.
                            Object arrayVal = IDataUtil.get(idc, fieldKey);                            
                            IData wrapperData = IDataFactory.create(new Object[][]{{fieldKey, arrayVal}});
                            idc.setValue(wrapperData);
                            String outerWrapper = arrayXmlProperty.getName();
                            if(Strings.isEmpty(outerWrapper)){
                                outerWrapper = fieldKey;
                            }
                            outerWrapper = prependNamespacePrefix(arrayXmlProperty, outerWrapper);
                            idc.setKey(outerWrapper);
                        }
                    }else {
                        if(values instanceof IData){
                            formatXMLDataForResponse((IData)values, nestedParameters, definitions, nsDecls);
                        }
                    }
                }
                idc.destroy();
            } else {
                IDataCursor idc = out.getCursor();
                String fieldKey = fieldName;
                if (!Strings.isEmpty(xmlName)) {
                    fieldKey = xmlName;
                }
                // The item prefix is always applied here, to either the XML name or the parameter
                // name, before the attribute and array rules adjust it.
                fieldKey = prependNamespacePrefix(xmlProperty, fieldKey);
                boolean isAttr = false;
                if(xmlProperty!= null && Boolean.TRUE == xmlProperty.isAttribute()){
                    isAttr = Boolean.TRUE;
                }
                if (idc.first(fieldName)) {
                    // The array XML name is used only when the item has none. getXMLNameWithPrefix
                    // replaces the whole key, so an already prefixed key loses its item prefix.
                    if (paramEntry.getValue().isArray() && arrayXmlProperty!=null && Strings.isEmpty(xmlName) && !Strings.isEmpty(arrayXmlProperty.getName())) {
                        xmlName = arrayXmlProperty.getName();
                        fieldKey = getXMLNameWithPrefix(arrayXmlProperty,fieldKey);
                    }
                    // Attribute marking is skipped for arrays, so only a single value becomes an
                    // "@" key. For example, "id" with prefix "ns" becomes "@ns:id".
                    if (isAttr && !paramEntry.getValue().isArray() ) {
                        fieldKey = addAttributePrefix(Boolean.TRUE, fieldKey);
                    }
                    // The value is formatted before the rename, while it still sits under the
                    // parameter name.
                    RADHandler.formatParameterData(out, paramEntry.getValue(), false);
                    idc.setKey(fieldKey);
                    if(paramEntry.getValue().isArray() &&  arrayXmlProperty!= null && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())){
                        Object arrayVal = IDataUtil.get(idc, fieldKey);                        
                        IData wrapperData = IDataFactory.create(new Object[][]{{fieldKey, arrayVal}});
                        idc.setValue(wrapperData);
                        String outerWrapper = arrayXmlProperty.getName();
                        if(Strings.isEmpty(outerWrapper)){
                            outerWrapper = fieldKey;
                        }
                        outerWrapper = prependNamespacePrefix(arrayXmlProperty, outerWrapper);
                        idc.setKey(outerWrapper);
                    }                    
                }
                idc.destroy();
            }
        }
    }

    /**
     * Applies formatXMLDataForResponse to each element; null elements are skipped by the callee's
     * null check.
     */
    private static void formatXMLDataArrayForResponse(IData[] values, Map<String, RESTParam> nestedParameters, Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        for (IData data : values) {
            formatXMLDataForResponse(data, nestedParameters, definitions, nsDecls);
        }
    }


    /**
     * Applies formatXMLData to each element of an array that already holds documents; null
     * elements are skipped by the callee.
     */
    private static void formatXMLDataArray(IData[] values, Map<String, RESTParam> nestedParameters, Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        for (IData data : values) {
            formatXMLData(data, nestedParameters, definitions, nsDecls);
        }
    }

    /**
     * Unlike getXMLNameWithPrefix, this keeps the given name and only adds the prefix, so "id"
     * with prefix "ns" becomes "ns:id". A null property or empty prefix leaves it unchanged.
     */
    public static String prependNamespacePrefix(SwaggerXMLProperty xmlProperty, String fieldName) {
        if (xmlProperty != null && !Strings.isEmpty(xmlProperty.getPrefix())) {
            fieldName = xmlProperty.getPrefix() + ":" + fieldName;
        }
        return fieldName;
    }

    /**
     * Gives a zero-length array used only as the toArray target, so the result has a concrete
     * element type. String-like types map to String[], DATE and DATE_TIME to Date[], INTEGER to
     * Integer[], INT to BigInteger[], and any other type to Object[].
     */
    private static Object[] getTypedArray(RESTParamType restParamType) {
        if (restParamType == RESTParamType.STRING || restParamType == RESTParamType.URI || restParamType == RESTParamType.URL
                || restParamType == RESTParamType.EMAIL || restParamType == RESTParamType.PASSWORD) {
            return new String[0];
        } else if (restParamType == RESTParamType.DATE || restParamType == RESTParamType.DATE_TIME) {
            return new Date[0];
        } else if (restParamType == RESTParamType.BOOLEAN) {
            return new Boolean[0];
        } else if (restParamType == RESTParamType.FLOAT) {
            return new Float[0];
        } else if (restParamType == RESTParamType.DOUBLE) {
            return new Double[0];
        } else if (restParamType == RESTParamType.DECIMAL) {
            return new BigDecimal[0];
        } else if (restParamType == RESTParamType.INTEGER) {
            return new Integer[0];
        } else if (restParamType == RESTParamType.LONG) {
            return new Long[0];
        } else if (restParamType == RESTParamType.INT) {
            return new BigInteger[0];
        } else {
            return new Object[0];
        }
    }


    /**
     * Records a prefix only when both the prefix and the namespace are non-empty. The first
     * namespace seen for a prefix is kept, and later ones for the same prefix are ignored. The map
     * must not be null.
     */
    public static void addNamespaceDecl(Map<String, String> nsDecl, SwaggerXMLProperty xmlProp) {
        if (xmlProp != null) {
            String prefix = xmlProp.getPrefix();
            if (!Strings.isEmpty(prefix) && !nsDecl.containsKey(prefix)) {
                if (!Strings.isEmpty(xmlProp.getNamespace())) {
                    nsDecl.put(xmlProp.getPrefix() , xmlProp.getNamespace());
                }
            }
        }

    }

    public static void addNsDeclsToIData(Map<String, String> nsDecls, IData body) {
        if (!nsDecls.isEmpty()) {
            for (Map.Entry<String, String> entry : nsDecls.entrySet()) {
                IDataUtil.put(body.getCursor(), "@xmlns:"+entry.getKey() , entry.getValue());
            }
        }
    }
    

    /**
     * Response entry point with three cases: a response that refers to a definition, one with
     * inline nested properties, and a simple value. It may return a new Values that wraps out
     * rather than out itself. The response parameter's own namespaces are recorded first, so every
     * path can declare them.
     */
    public static Values processXMLResponse(Values out, RESTParam responseParam, RESTDescriptor rad, NSName svcName) {
        Map<String, String> nsDecls = new HashMap<>();
        addNamespaceDecl(nsDecls, responseParam.getXmlProp());
        addNamespaceDecl(nsDecls, responseParam.getArrayXmlProp());
        if (!Strings.isEmpty(responseParam.getReferenceDefinition())) {
            RESTDefinition responseDef = rad.getRESTDefinitions().get(responseParam.getReferenceDefinition());
            addNamespaceDecl(nsDecls, responseDef.getXmlProp());
            Map<String, RESTParam> parameters = responseDef.getParameters();

            // Wrapper element name: the wrapper name, else the definition name, then the
            // definition's XML name and prefix. For example, an empty wrapper name, definition
            // "Pet", XML name "pet" and prefix "ns" give "ns:pet".
            String wrapperString = responseParam.getWrapperName();
            if (Strings.isEmpty(wrapperString)) {
                wrapperString = responseDef.getName();
            }
            wrapperString = getXMLNameWithPrefix(responseDef.getXmlProp() , wrapperString);

            IDataCursor outCur = out.getCursor();
            // Root array: each element is formatted, and the array key is renamed. The
            // definition's XML name wins, then the response parameter's unprefixed XML name, then
            // the computed wrapper name.
            if (outCur.first("$rootArray")) {
                Object values = outCur.getValue();
                if (values instanceof IData[]) {
                    for (IData data : ((IData[]) values)) {
                        formatXMLDataForResponse(data, parameters, rad.getRESTDefinitions(), nsDecls);
                    }
                }
                if (responseDef.getXmlProp() != null && !Strings.isEmpty(responseDef.getXmlProp().getName() )) {
                        outCur.setKey(wrapperString);
                } else if (responseParam.getXmlProp() != null && !Strings.isEmpty(responseParam.getXmlProp().getName())) {
                    wrapperString = responseParam.getXmlProp().getName();
                    outCur.setKey(wrapperString);
                } else {
                    outCur.setKey(wrapperString);
                }
                wrapperString = getXMLNameWithPrefix(responseParam.getXmlProp(), wrapperString);
                // Declarations are added to out before any wrapping, so they stay on the inner
                // document and not on the outer wrapper.
                addNsDeclsToIData(nsDecls, out);
                    if(responseParam.getArrayXmlProp()!= null ){
                        wrapperString = getXMLNameWithPrefix(responseParam.getArrayXmlProp(), wrapperString);
                        // Only a wrapped array gets the extra outer element, keyed by the name
                        // after the parameter and array xml properties are applied.
                        if (Boolean.TRUE.equals(responseParam.getArrayXmlProp().isWrapped())) {
                            out = Values.use(IDataFactory.create(new Object[][] { { wrapperString, out } }));
                        }
                    }
            }else {
                formatXMLDataForResponse(out, parameters, rad.getRESTDefinitions(), nsDecls);
                addNsDeclsToIData(nsDecls, out);
                boolean doWrap = true;
                if(rad.getSwaggerUrl() == null && rad instanceof NSRESTV2Descriptor && svcName != null && !((NSRESTV2Descriptor) rad).isAddRootElementToResponse() &&
                        !RESTHandlerV2.isRootElementAutoGenerated(svcName)){
                    doWrap = false;
                }
                if(doWrap){
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), wrapperString, out);
                    out = Values.use(wrappedOut);
                }
            }
        } else if (responseParam.getNestedProperties() != null) {
            addNamespaceDecl(nsDecls, responseParam.getXmlProp());
            addNamespaceDecl(nsDecls, responseParam.getArrayXmlProp());
            IDataCursor outCur = out.getCursor();
            // Declarations are added per element here. The map is shared, so each element gets
            // every prefix collected up to and including its own formatting.
            if (outCur.first("$rootArray")) {
                Object values = outCur.getValue();
                if (values instanceof IData[]) {
                    for (IData data : ((IData[]) values)) {
                        formatXMLDataForResponse(data, responseParam.getNestedProperties(), rad.getRESTDefinitions(), nsDecls);
                        addNsDeclsToIData(nsDecls, data);
                    }
                }
                // The key starts from the wrapper name with the parameter's XML name and prefix.
                // The array XML name replaces it only when the parameter has no XML name.
                String fieldKey = getXMLNameWithPrefix(responseParam.getXmlProp(), responseParam.getWrapperName());
                if ((responseParam.getXmlProp() == null || Strings.isEmpty(responseParam.getXmlProp().getName()))
                        && (responseParam.getArrayXmlProp() != null) && !Strings.isEmpty(responseParam.getArrayXmlProp().getName())) {
                    fieldKey = getXMLNameWithPrefix(responseParam.getArrayXmlProp(), fieldKey);
                }
                outCur.setKey(fieldKey);
                // The outer wrapper needs a non-empty array XML name as well as the wrapped flag,
                // and it carries that name with the array prefix.
                if (responseParam.getArrayXmlProp() != null && !Strings.isEmpty(responseParam.getArrayXmlProp().getName()) && Boolean.TRUE.equals(responseParam.getArrayXmlProp().isWrapped())) {
                    addNsDeclsToIData(nsDecls, out);
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), prependNamespacePrefix(responseParam.getArrayXmlProp(), responseParam.getArrayXmlProp().getName()), out);
                    out = Values.use(wrappedOut);
                }
            }else {
                formatXMLDataForResponse(out, responseParam.getNestedProperties(), rad.getRESTDefinitions(), nsDecls);
                addNsDeclsToIData(nsDecls, out);
                // A single inline object is wrapped only when the parameter has its own XML name;
                // otherwise its fields stay at the root.
                if (responseParam.getXmlProp() != null && !Strings.isEmpty(responseParam.getXmlProp().getName())) {
                    String wrapperString = responseParam.getXmlProp().getName();
                    wrapperString = prependNamespacePrefix(responseParam.getXmlProp(), wrapperString);
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), wrapperString , out);
                    out = Values.use(wrappedOut);
                }
            }
        } else {
            // Simple value: the key is the wrapper name or parameter name, then the XML name and
            // prefix, then "@" when the property marks an attribute.
            String wrapperString = responseParam.getWrapperName();
            String xmlFieldName = responseParam.getName();
            if (!Strings.isEmpty(wrapperString)) {
                xmlFieldName = wrapperString;
            }
            SwaggerXMLProperty xmlProperty = responseParam.getXmlProp();
            xmlFieldName = getXMLNameWithPrefix(xmlProperty, xmlFieldName);
            if(xmlProperty!= null){
                xmlFieldName = addAttributePrefix(xmlProperty.isAttribute(), xmlFieldName);
            }
            IDataCursor outCur = out.getCursor();
            if (outCur.first("$rootArray")) {
                if (Strings.isEmpty(xmlFieldName)) {
                    xmlFieldName = getXMLNameWithPrefix(responseParam.getArrayXmlProp(), xmlFieldName);
                }
                // The root array value must be an Object[], or the cast throws. With no
                // namespaces, each formatted element is turned into a string. With namespaces,
                // each becomes a document holding the text under "*body" plus the "@xmlns:"
                // declarations.
                Object[] values = (Object[]) outCur.getValue();
                if (nsDecls.isEmpty()) {
                    String[] formattedArray = new String[values.length];
                    int i = 0;
                    for (Object data : values) {
                        Object formattedData = RADHandler.formatRootData(data, responseParam, false);
                        formattedArray[i] = formattedData.toString();
                        i++;
                    }
                    outCur.setValue(formattedArray);
                    outCur.setKey(xmlFieldName);
                } else {
                    IData[] formattedArray = new IData[values.length];
                    int i = 0;
                    for (Object data : values) {
                        Object formattedData = RADHandler.formatRootData(data, responseParam, false);
                        IData newOut = IDataFactory.create(new Object[][] { { "*body", formattedData.toString() } });
                        addNsDeclsToIData(nsDecls, newOut);
                        formattedArray[i] = newOut;
                        i++;
                    }
                    outCur.setValue(formattedArray);
                    outCur.setKey(xmlFieldName);
                }
            } else if (outCur.first("$rootValue")) {
                outCur.setValue(RADHandler.formatRootData(outCur.getValue(), responseParam, false));
                outCur.setKey(xmlFieldName);
                if (!nsDecls.isEmpty()) {
                    IData newOut = IDataFactory.create(new Object[][] { { "*body", outCur.getValue() } });
                    addNsDeclsToIData(nsDecls, newOut);
                    IData wrappper = IDataFactory.create();
                    IDataUtil.put(wrappper.getCursor(), xmlFieldName, newOut);
                    out = Values.use(wrappper);
                }
            }

        }
        return out;
    }

    private static String addAttributePrefix(Boolean attribute , String xmlFieldName) {
        if (Boolean.TRUE == attribute) {
            return XML_ATTRIBUTE_PREFIX + xmlFieldName;
        }
        return xmlFieldName;
    }

}
