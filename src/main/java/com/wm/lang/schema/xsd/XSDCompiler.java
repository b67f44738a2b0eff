/*
 * Reads every input schema into one Apache XmlSchema collection, then builds and saves one schema
 * node per schema. There are two passes: if any schema fails to read, nothing is saved and
 * schemaArray is empty. Each node's values hold the target namespace, the local names of the
 * schema's simple types, its source text, the schema domain and a map from namespace URI to
 * prefix.
 */
package com.wm.lang.schema.xsd;

import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.utils.NamespacePrefixList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.xml.namespace.QName;

/**
 * Compiles XML schemas ("url", "source") into schema nodes of a package, named after the given
 * name (a suffix _1, _2... for the second schema on). Each node keeps the schema's target
 * namespace, the simple types it declares, its source and the namespace prefixes it declares.
 */
public class XSDCompiler
{
    /**
     * Returns Values with "isSuccessful", "errors" (Values with errorCode, source, errorMessage) and
     * "schemaArray" (the saved schema nodes).
     */
    public static Values compile(Namespace ns, NSPackage pkg, NSName name, IData[] xsdArray, boolean b1, boolean b2,
            boolean b3, Locale locale, String schemaDomain, boolean b4, String originURI, boolean validateUsingXerces)
            throws Exception
    {
        Values result = new Values();
        List<Values> errors = new ArrayList<Values>();
        List<NSSchema> schemas = new ArrayList<NSSchema>();
        XmlSchemaCollection collection = new XmlSchemaCollection();
        List<String> sources = new ArrayList<String>();
        List<XmlSchema> read = new ArrayList<XmlSchema>();
        for (IData xsd : xsdArray) {
            IDataCursor c = xsd.getCursor();
            String url = IDataUtil.getString(c, "url");
            String source = IDataUtil.getString(c, "source");
            c.destroy();
            try {
                if (url != null) {
                    // Relative imports and includes resolve against this URL; the base stays set
                    // for later entries that have no url.
                    collection.setBaseUri(url);
                }
                // A null source also fails here, since StringReader rejects null, and is recorded
                // as an error for that entry.
                read.add(collection.read(new StringReader(source), null));
                // Added only after a successful read, so sources and read stay in step by index.
                sources.add(source);
            } catch (Exception e) {
                Values err = new Values();
                err.put("errorCode", "XSD");
                err.put("source", url);
                // Uses toString when the exception has no message, so errorMessage is never null.
                err.put("errorMessage", e.getMessage() == null ? e.toString() : e.getMessage());
                errors.add(err);
            }
        }
        // All or nothing: one read error prevents every schema node from being created.
        if (errors.isEmpty()) {
            for (int i = 0; i < read.size(); i++) {
                XmlSchema xs = read.get(i);
                List<String> simpleTypes = new ArrayList<String>();
                for (java.util.Iterator<?> it = xs.getSchemaTypes().getNames(); it.hasNext();) {
                    QName qn = (QName) it.next();
                    // Only simple types are listed, by local name; complex types are left out.
                    if (xs.getSchemaTypes().getItem(qn) instanceof XmlSchemaSimpleType) {
                        simpleTypes.add(qn.getLocalPart());
                    }
                }
                Values prefixes = new Values();
                NamespacePrefixList nsc = xs.getNamespaceContext();
                for (String p : nsc == null ? new String[0] : nsc.getDeclaredPrefixes()) {
                    String uri = nsc.getNamespaceURI(p);
                    // The default (empty) prefix is skipped, and for a URI declared under several
                    // prefixes the first one kept wins.
                    if (p.length() > 0 && uri != null && !prefixes.containsKey(uri)) {
                        prefixes.put(uri, p);
                    }
                }
                Values v = new Values();
                v.put("targetNamespace", xs.getTargetNamespace());
                v.put("simpleTypes", simpleTypes.toArray(new String[0]));
                v.put("source", sources.get(i));
                v.put("schemaDomain", schemaDomain);
                v.put("uriReferencePrefixPairs", prefixes);
                // Example: for name "f:s" and three schemas, the nodes are named "f:s", "f:s_1"
                // and "f:s_2".
                NSSchema schema = new NSSchema(ns, i == 0 ? name : NSName.create(name.getFullName() + "_" + i));
                schema.setPackage(pkg);
                schema.setValues(v);
                // Nodes are saved one at a time; nothing here catches an exception from saving, so
                // it leaves compile with earlier nodes already saved.
                NSFacade.saveNewNSNode(schema);
                schemas.add(schema);
            }
        }
        // Stored as a Boolean; true exactly when every schema was read without error.
        result.put("isSuccessful", errors.isEmpty());
        result.put("errors", errors.toArray(new Values[0]));
        result.put("schemaArray", schemas.toArray(new NSSchema[0]));
        return result;
    }
}
