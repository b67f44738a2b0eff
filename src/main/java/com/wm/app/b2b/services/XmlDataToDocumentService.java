/*
 * Walks an IData tree that describes XML and drives a serializer through start tags, namespace
 * declarations, attributes, text and end tags, then hands back the serializer's result.
 * convertItem recurses: for each IData it gathers the "*namespace" and "*instance" metadata that
 * come before the first ordinary key, then emits one element for each value of each later key,
 * with arrays becoming repeated sibling elements. A NamespaceContext shared across the recursion
 * is pushed with each element's declarations and popped after its end tag, so prefix lookups see
 * the enclosing scopes. The id counter and tempList are instance fields shared by every nested
 * call, so one instance carries state for the whole conversion.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.XmlDataHelper;
import com.wm.util.xform.StringDT;
import com.wm.xmldata.util.NamespaceContext;

import java.util.ArrayList;

public class XmlDataToDocumentService {
    /**
     * Receives every event produced by convertItem; getResult is read once the whole tree has been
     * walked.
     */
    XmlDataToXmlInfosetSerializer serializer;

    /**
     * When true, text content goes through StringDT.HTMLEncode and attribute values go through
     * attributeXMLEncode before they reach the serializer.
     */
    boolean encode = false;

    public XmlDataToDocumentService(XmlDataToXmlInfosetSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Exceptions from convertItem propagate to the caller, but any exception thrown by getResult
     * is turned into a null return.
     */
    public Object convert(IData xmlData) {
        convertItem((Object) (xmlData));

        try {
            return (serializer.getResult());
        }
        catch (Exception e) {
            return null;
        }
    }

    public Object convert(IData xnldata, XmlDataToXmlInfosetSerializer xmlInfosetSerializer) {
        return null;
    }

    public void setEncode(boolean e) {
        encode = e;
    }

    /**
     * Incremented once per element and passed to push and pop as the scope token, so each pop
     * matches the push made for the same element.
     */
    int id = 0;
    /**
     * Scratch list of namespace URIs that still need a declaration on the element being opened; it
     * is cleared and fully used before the nested convertItem call, which lets the recursion reuse
     * it.
     */
    ArrayList<String> tempList = new ArrayList<String>();
    NamespaceContext nscxt = new NamespaceContext();

    static final String XML_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";


    /**
     * Dispatches on type: an IData yields elements, a String yields text, null yields nothing, and
     * anything else is reported through serializer.error.
     */
    public void convertItem(Object data) {
        if (data instanceof IData) {
            Object namespaceMeta = null;
            Object instanceMeta = null;
            IData xmlData = (IData) data;
            IDataCursor c = xmlData.getCursor();

            // Look for some special items first.
            // put off processing of normal keys until all meta has been gathered.
            boolean hasMore = false;
            // Only keys that come before the first ordinary key count as metadata; the break
            // leaves the cursor on that ordinary key for the loop below. "*simple" emits text and
            // returns at once, so keys after it in the same IData produce no output.
            while (c.next()) {
                if (c.getKey().equals("*namespace")) {
                    namespaceMeta = c.getValue();
                }
                else if (c.getKey().equals("*instance")) {
                    instanceMeta = c.getValue();
                }
                else if (c.getKey().equals("*attributes")) {
                    // attributes are handled with their element
                }
                else if (c.getKey().equals("*simple")) {
                    if (encode) {
                        serializer.addSimpleContent(StringDT.HTMLEncode((String) c
                                .getValue()));
                    }
                    else {
                        serializer.addSimpleContent((String) c.getValue());
                    }
                    return;
                }
                else {
                    hasMore = true;
                    break;
                }
            }
            // Each pass handles the key under the cursor, and the final c.next() moves to the
            // following key.
            while (hasMore) {
                ++id;
                // Captured locally because the nested convertItem call keeps incrementing id,
                // while push and pop must use the same value.
                int thisId = id;
                String fullName = c.getKey();
                Object v = c.getValue();
                String ncName = XmlDataHelper.getNCName(fullName);
                String nsName = XmlDataHelper.getXmlNamespace(fullName);
                Object[] valueList = null;
                // A single value such as "x" becomes {"x"}, so one code path serves both cases; an
                // Object[] holding three IData yields three sibling elements with the same name.
                if (!(v instanceof Object[])) {
                    valueList = new Object[1];
                    valueList[0] = v;
                }
                else {
                    valueList = (Object[]) v;
                }
                for (int k = 0; k < valueList.length; ++k) {
                    Object value = valueList[k];
                    // Get namespace meta info
                    IData nsData = null;
                    // Metadata is keyed by the same full name as the element. A lone IData applies
                    // only at k = 0, while an Object[] gives entry k to the k-th repeat; repeats
                    // beyond the array length get none.
                    if (namespaceMeta != null) {
                        IDataCursor mc = ((IData) namespaceMeta).getCursor();
                        if (mc.first(fullName)) {
                            Object temp = mc.getValue();
                            if (temp instanceof IData) {
                                if (k < 1) { // a single entry applies to the first element only
                                    nsData = (IData) temp;
                                }
                            }
                            else if (temp instanceof Object[]) {
                                Object[] tempa = (Object[]) temp;
                                if (k < tempa.length) {
                                    nsData = (IData) (tempa[k]);
                                }
                            }
                        }
                    }
                    // Get instance meta info
                    IData isData = null;
                    if (instanceMeta != null) {
                        IDataCursor ic = ((IData) instanceMeta).getCursor();
                        if (ic.first(fullName)) {
                            Object temp = ic.getValue();
                            if (temp instanceof IData) {
                                if (k < 1) { // a single entry applies to the first element only
                                    isData = (IData) temp;
                                }
                            }
                            else if (temp instanceof Object[]) {
                                Object[] tempa = (Object[]) temp;
                                if (k < tempa.length) {
                                    isData = (IData) (tempa[k]);
                                }
                            }
                        }
                    }
                    // Set default ncName and nsName
                    String tNCName = ncName;
                    String tNSName = nsName;
                    // Handle *any
                    if (ncName.startsWith("*any")) {
                        IData id = (IData) value;
                        IDataCursor idc = id.getCursor();
                        if (idc.first("*ncName")) {
                            tNCName = (String) idc.getValue();
                        }
                        if (idc.first("*namespace")) {
                            tNSName = (String) idc.getValue();
                            if (tNSName == null)
                                tNSName = "";
                        }
                        if (idc.first("*content") || idc.first("*value")) {
                            value = idc.getValue();
                        }
                        idc.destroy();
                    }

                    // From here on, we use tNCName and tNSName to refer to the xsi:any
                    // adjusted ncName and nsName

                    // Collect attribute namespaces
                    tempList.clear();
                    // Queues the namespaces of this element's attribute names that the context
                    // cannot resolve yet.
                    preProcessAttributes(value, tempList);

                    // Collect type namespaces
                    if (isData != null) {
                        IDataCursor ic = isData.getCursor();
                        // The schema-instance namespace is queued because the type attributes
                        // written below need a prefix for it.
                        String px = nscxt.getPrefixForNS(XML_INSTANCE_URI, false);
                        if (px==null && !tempList.contains(XML_INSTANCE_URI))
                            tempList.add(XML_INSTANCE_URI);
                        while (ic.next()) {
                            String nkey = ic.getKey();
                            String nvalue = (String) ic.getValue();
                            // A type value has the form name#namespaceURI; for "int#urn:x" the
                            // part after '#', "urn:x", is queued unless the context or this
                            // element's namespace metadata (empty prefix allowed) already binds
                            // it.
                            if (nkey.equals("type")) { // only thing we handle so far
                                // Look for namespace that needs processing
                                int x = nvalue.indexOf("#");
                                if (x > 0) {
                                    String ns = nvalue.substring(x + 1);
                                    String pxx = nscxt.getPrefixForNS(ns, true);
                                    if (pxx == null) {
                                        px = findKeyForValue(ns, nsData, true);
                                        if (px == null)
                                            if (!tempList.contains(ns))
                                                tempList.add(ns);
                                    }
                                }
                            }
                        }
                    }

                    // Process namespaces and decls
                    // Make sure that the element namespace is in the declaration set
                    boolean mustDeclareNS = false;
                    int elementLoc = -1;
                    // Only named elements (not "*…") with a non-empty namespace that the context
                    // cannot resolve need a declaration. Putting the URI at index 0 and recording
                    // elementLoc lets the empty default prefix be accepted for the element's URI
                    // and for no other queued URI.
                    if (!tNCName.startsWith("*") && tNSName != null
                            && !tNSName.isEmpty()) {
                        String p = nscxt.getPrefixForNS(tNSName, true);
                        if (p == null) {
                            mustDeclareNS = true;
                            if (!tempList.contains(tNSName)) {
                                tempList.add(0, tNSName);
                                elementLoc = 0;
                            }
                        }
                    }
                    // Process attribute, type and element namespaces into decls
                    IData oldNsData = nsData;
                    nsData = null;
                    int i = -1;
                    // Each queued URI reuses a prefix from the metadata if one exists; otherwise
                    // it gets the lowest nsJ that is bound neither in the context nor in the
                    // current declaration set. For example, with ns0 bound in the context and ns1
                    // used in the metadata, the URI gets ns2. Once a clone exists, chk checks it,
                    // so two new URIs on one element get different prefixes.
                    for (String s : tempList) {
                        ++i;
                        String px = findKeyForValue(s, oldNsData, i == elementLoc);
                        if (px != null)
                            continue;
                        // Generate ns0...nsX prefix
                        int j;
                        for (j = 0; j < 100; ++j) {
                            IData chk = nsData != null ? nsData : oldNsData;
                            if (nscxt.getNSForPrefix("ns" + String.valueOf(j)) == null
                                    && (chk == null || !chk.getCursor().first("ns" + String.valueOf(j))))
                                break;
                        }
                        if (nsData == null)
                            nsData = IDataUtil.clone(oldNsData);
                        IDataCursor idc = nsData.getCursor();
                        idc.last();
                        // Appended as prefix → URI, so it is emitted after the declarations that
                        // were already in the metadata.
                        idc.insertAfter("ns" + String.valueOf(j), s); 
                    }
                    if (nsData == null)
                        nsData = oldNsData;

                    // Pushed before any prefix lookup for this element, so its own tag, attributes
                    // and type values resolve against its new declarations.
                    nscxt.push(nsData, thisId);

                    String px = nscxt.getPrefixForNS(tNSName, true);
                    serializer.beginStartTag(px, tNCName, tNSName, mustDeclareNS);

                    // Each prefix → URI entry becomes one declaration on the start tag. A String[]
                    // entry gives per-repeat URIs: with {"urn:a","urn:b"}, the repeat at k = 1
                    // declares urn:b.
                    if (nsData != null) {
                        IDataCursor ic = nsData.getCursor();
                        while (ic.next()) {
                            String nkey = ic.getKey();
                            String nvalue = null;
                            Object val = ic.getValue();
                            if (val instanceof String) {
                                nvalue = (String) val;
                            }
                            else if (val instanceof String[]) {
                                String[] vala = (String[]) val;
                                // For a String[] entry, only an index below length with
                                // a non-null value gives a URI. Otherwise the key is blanked and
                                // the value is null.
                                if (k < vala.length && vala[k] != null) {
                                    nvalue = vala[k];
                                }
                                else
                                    nkey = "";
                            }
                            serializer.addNamespaceDecl(nkey, nvalue);
                        }
                    }
                    // Attributes come after the declarations, and their prefixes are resolved
                    // against the context that was just pushed.
                    processAttributes(value);
                    if (isData != null) {
                        IDataCursor ic = isData.getCursor();
                        // Each instance-metadata entry becomes an attribute in the schema-instance
                        // namespace. A type value has its namespace replaced by a prefix:
                        // "int#urn:x" with urn:x bound to ns0 becomes "ns0:int", and with no
                        // prefix or an empty one it becomes "int". Other keys pass through
                        // unchanged.
                        String tpx = nscxt.getPrefixForNS(XML_INSTANCE_URI, false);
                        while (ic.next()) {
                            String nkey = ic.getKey();
                            String nvalue = (String) ic.getValue();
                            if (nkey.equals("type")) { // only thing we handle so far
                                // Look for namespace that needs processing
                                int x = nvalue.indexOf("#");
                                if (x > 0) {
                                    String name = nvalue.substring(0, x);
                                    String ns = nvalue.substring(x + 1);
                                    String pxx = nscxt.getPrefixForNS(ns, false);
                                    if (pxx == null)
                                        pxx = nscxt.getPrefixForNS(ns,true);
                                    if (pxx != null && !pxx.isEmpty())
                                        nvalue =  pxx + ":" + name;
                                    else
                                        nvalue = name;
                                }
                            }
                            serializer
                                    .addAttribute(tpx, nkey, XML_INSTANCE_URI, nvalue);
                        }
                    }
                    serializer.finishStartTag(px, tNCName, tNSName, mustDeclareNS);
                    // Recursion produces the element's content: an IData gives child elements, a
                    // String gives text, and null gives an empty element.
                    convertItem(value);
                    // Names starting with "*" get no end tag.
                    if (!tNCName.startsWith("*"))
                        serializer.endTag(px, tNCName, tNSName);
                    // Removes this element's declarations so that later siblings do not see them.
                    nscxt.pop(thisId);
                }
                // Done with this item; get the next
                hasMore = c.next();
            }
        }
        else if (data instanceof String) {
            if (encode)
                serializer.addSimpleContent(StringDT.HTMLEncode((String) data));
            else
                serializer.addSimpleContent((String) data);
        }
        else if (data == null) {
            return;
        }
        else {
            // The problem is reported to the serializer and no exception is thrown here, so the
            // walk continues with the next item.
            serializer.error("!!Something totally unexpected: "
                    + data.getClass().getName());
        }
    }
    
    /**
     * Returns the first prefix bound to val in the declaration document. The empty default prefix
     * counts only if allowEmpty is set. Values that are not a String are skipped.
     */
    String findKeyForValue(String val, IData id, boolean allowEmpty) {
        // With no declaration document there is nothing to search, which callers treat as "no
        // existing prefix".
        if (id == null)
            return null;
        IDataCursor idc = id.getCursor();
        while (idc.next()) {
            Object v = idc.getValue();
            if (v instanceof String && ((String) v).equals(val) && (allowEmpty || !idc.getKey().isEmpty()))
                return idc.getKey();
        }
        return null;
    }

    /**
     * Collects, in attribute order, the URIs of namespaced attribute names under "*attributes"
     * that the context cannot resolve. The xml namespace is skipped because XML binds it to its
     * prefix without a declaration, and attributes without a namespace need no prefix.
     */
    void preProcessAttributes(Object o, ArrayList<String> items)
    {
        if (!(o instanceof IData))
          return;
        IData ida = (IData) o;
        IDataCursor idac = ida.getCursor();
        if (!idac.first("*attributes"))
          return;
        ida = (IData) (idac.getValue());
        if (ida == null)
          return;

        idac = ida.getCursor();
        while (idac.next()) {
            String fullName = idac.getKey();
            String nsName = XmlDataHelper.getXmlNamespace(fullName);
            if (nsName.isEmpty())
                continue;
            String px = nscxt.getPrefixForNS(nsName, false);
            if (px == null && !nsName.equals(XML_NAMESPACE_URI))
                items.add(nsName); 
        }
    }

    /**
     * Emits each entry of the value's "*attributes" IData as an attribute, with its prefix looked
     * up in the context pushed for this element; values are cast to String. It returns null when
     * there are no attributes and an empty string otherwise.
     */
    String processAttributes(Object o) {
        if (!(o instanceof IData))
            return null;
        String result = "";
        IData ida = (IData) o;
        IDataCursor idac = ida.getCursor();
        // The cursor is destroyed on every exit after it is created, including this early return.
        if (!idac.first("*attributes")) {
            idac.destroy();
            return null;
        }
        ida = (IData) (idac.getValue());
        idac.destroy();
        if (ida == null)
            return null;

        idac = ida.getCursor();
        while (idac.next()) {
            String fullName = idac.getKey();
            String ncName = XmlDataHelper.getNCName(fullName);
            String nsName = XmlDataHelper.getXmlNamespace(fullName);
            String px = null; 
            px = nscxt.getPrefixForNS(nsName, false);

            // With encoding on, quotes, angle brackets, ampersands and whitespace control
            // characters are escaped, as described on attributeXMLEncode.
            if (encode)
                serializer.addAttribute(px, ncName, nsName,
                        attributeXMLEncode((String) idac.getValue()));
            else
                serializer.addAttribute(px, ncName, nsName, (String) idac.getValue());
        }
        idac.destroy();
        return result;
    }

    /**
     * Escapes markup characters and both quote types. Tab, newline and carriage return become
     * character references, so attribute-value normalization keeps them. For example, "a<b\n"
     * becomes "a&lt;b&#xA;". A null input returns null.
     */
    public static String attributeXMLEncode(String inString) {
        if (inString == null) {
            return null;
        }
        // The initial capacity of 30 is only a starting size; the buffer grows as needed for
        // longer input.
        StringBuffer sb = new StringBuffer(30);
        int iLength = inString.length();
        for (int i = 0; i < iLength; i++) {
            char c = inString.charAt(i);
            if (c == '>') {
                sb.append("&gt;");
            }
            else if (c == '<') {
                sb.append("&lt;");
            }
            else if (c == '&') {
                sb.append("&amp;");
            }
            else if (c == '\"') {
                sb.append("&quot;");
            }
            else if (c == '\'') {
                sb.append("&#39;");
            }
            else if (c == '\t') {
                sb.append("&#x9;");
            }
            else if (c == '\n') {
                sb.append("&#xA;");
            }
            else if (c == '\r') {
                sb.append("&#xD;");
            }
            else
                sb.append(c);
        }
        return (sb.toString());
    }
}
