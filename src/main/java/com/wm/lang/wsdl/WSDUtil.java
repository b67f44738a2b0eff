package com.wm.lang.wsdl;

import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSOperation;
import com.wm.util.Values;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/** Helpers for the WSDL side of web service descriptors. */
public class WSDUtil
{
    /** Descriptor type of a provider made from a WSDL. */
    public static final int WSDL_FIRST_PROVIDER = 2;

    /**
     * Whether the descriptor is a provider made from a WSDL that this server generated: its
     * body then keeps the name of the document type it was generated from.
     */
    public static boolean isWSDCreatedFromISGeneratedWSDL(NSWSDescriptor wsd, WSBody body)
    {
        return wsd != null && body != null && wsd.getWSDType() == WSDL_FIRST_PROVIDER
                && body.getOriginalDocName() != null && body.getOriginalDocName().length() > 0;
    }

    /**
     * The default WS-Addressing action of a fault: [target namespace][delimiter][port type]
     * [delimiter][operation][delimiter]Fault[delimiter][fault name], the delimiter being ":" for
     * a URN namespace and "/" otherwise.
     */
    public static String generateFaultWSAAction(NSWSDescriptor wsd, WSOperation operation, WSFault fault, String portTypeName)
    {
        String ns = wsd == null || wsd.getTargetNamespace() == null ? "" : wsd.getTargetNamespace();
        String d = ns.toLowerCase().startsWith("urn:") ? ":" : "/";
        StringBuilder sb = new StringBuilder(ns);
        if (ns.length() > 0 && !ns.endsWith(d)) sb.append(d);
        sb.append(portTypeName).append(d).append(operation == null ? "" : operation.getOperationName());
        sb.append(d).append("Fault").append(d).append(fault == null ? "" : fault.getName());
        return sb.toString();
    }

    private final NSSchema[] schemas;
    private final Vector nodesPersisted;
    private final Vector errors = new Vector();
    private final Vector warnings = new Vector();
    private final IData usedPairs = IDataFactory.create();
    private IData userPairs;
    private XmlSchemaCollection collection;

    /**
     * Generates the document types of WSDL messages from the compiled schemas; each record it
     * saves is added to nodesPersisted (ahead of the earlier ones) so that a failed build can
     * delete it again.
     */
    public WSDUtil(NSSchema[] schemas, Vector nodesPersisted, String schemaDomain, String docTypeDomain,
            boolean genAllTypes, boolean registerDoc, String nsWsd)
    {
        this.schemas = schemas == null ? new NSSchema[0] : schemas;
        this.nodesPersisted = nodesPersisted;
    }

    /** Prefixes (namespace URI to prefix) that win over the schemas' own ones. */
    public void setUserDefinedURIReferencePrefixPairs(IData pairs)
    {
        userPairs = pairs;
    }

    /**
     * Saves the record recordName ("folder:name") for the message: a field for each part that parts
     * names (all when null), built from the part's schema element or type. Returns the record's
     * name, or null when a record of that name exists or a part can't be resolved (see getErrors).
     */
    public String genRecords(String recordName, Message msg, String[] parts, Namespace ns, NSPackage pkg, String ifc,
            String unused, boolean b, Locale locale, String universalName, boolean cmCompliant, boolean cmLax,
            boolean cmPreserve, boolean optimizeBase64, String originURI) throws Exception
    {
        if (NSFacade.getNSNode(recordName) != null) {
            return null;
        }
        NSRecord record = new NSRecord(ns, null, NSField.DIM_SCALAR);
        record.setNSName(NSName.create(recordName));
        record.setPackage(pkg);
        List<Values> errs = new ArrayList<Values>();
        for (Part part : msg.getParts()) {
            if (parts != null && !java.util.Arrays.asList(parts).contains(part.getName())) {
                continue;
            }
            if (part.getElement() != null) {
                XmlSchemaElement el = collection().getElementByQName(qname(part.getElement()));
                if (el == null) {
                    errs.add(error(recordName, "Element " + part.getElement() + " of part " + part.getName() + " is not declared"));
                } else {
                    addElement(record, el, 0);
                }
            } else if (part.getType() != null) {
                addTyped(record, part.getName(), NSField.DIM_SCALAR, collection().getTypeByQName(qname(part.getType())), 0);
            } else {
                errs.add(error(recordName, "Part " + part.getName() + " has neither element nor type"));
            }
        }
        if (!errs.isEmpty()) {
            errors.add(errs.toArray(new Values[0]));
            return null;
        }
        NSFacade.saveNewNSNode(record);
        if (nodesPersisted != null) {
            nodesPersisted.insertElementAt(record, 0);
        }
        return recordName;
    }

    public Vector getErrors()
    {
        return errors;
    }

    public Vector getWarnings()
    {
        return warnings;
    }

    /** The prefixes that the generated field names use, each prefix keyed to its namespace URI. */
    public IData getUsedURIPrefixPairs()
    {
        return usedPairs;
    }

    private XmlSchemaCollection collection()
    {
        if (collection == null) {
            collection = new XmlSchemaCollection();
            for (NSSchema s : schemas) {
                String source = s.getValues().getString("source");
                if (source != null) {
                    collection.read(new StringReader(source), null);
                }
            }
        }
        return collection;
    }

    private void addElement(NSRecord parent, XmlSchemaElement el, int depth)
    {
        long maxOccurs = el.getMaxOccurs();
        if (el.getRefName() != null && collection().getElementByQName(el.getRefName()) != null) {
            el = collection().getElementByQName(el.getRefName());
        }
        XmlSchemaType type = el.getSchemaType();
        if (type == null && el.getSchemaTypeName() != null) {
            type = collection().getTypeByQName(el.getSchemaTypeName());
        }
        javax.xml.namespace.QName qn = el.getQName() != null ? el.getQName() : new javax.xml.namespace.QName(el.getName());
        addTyped(parent, fieldName(qn), maxOccurs > 1 ? NSField.DIM_ARRAY : NSField.DIM_SCALAR, type, depth);
        if (qn.getNamespaceURI().length() > 0) {
            parent.getField(parent.getFieldCount() - 1).setXmlNamespace(com.wm.util.Name.create(qn.getNamespaceURI()));
        }
    }

    /** A string field for a simple type, a record of its child elements for a complex one. */
    private void addTyped(NSRecord parent, String name, int dims, XmlSchemaType type, int depth)
    {
        if (!(type instanceof XmlSchemaComplexType) || depth > 32) {
            parent.addField(name, NSField.FIELD_STRING, dims);
            return;
        }
        NSRecord rec = (NSRecord) parent.addField(name, NSField.FIELD_RECORD, dims);
        addParticle(rec, ((XmlSchemaComplexType) type).getParticle(), depth + 1);
    }

    private void addParticle(NSRecord rec, XmlSchemaParticle particle, int depth)
    {
        XmlSchemaObjectCollection items = particle instanceof XmlSchemaSequence ? ((XmlSchemaSequence) particle).getItems()
                : particle instanceof XmlSchemaChoice ? ((XmlSchemaChoice) particle).getItems()
                : particle instanceof XmlSchemaAll ? ((XmlSchemaAll) particle).getItems() : null;
        for (int i = 0; items != null && i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof XmlSchemaElement) {
                addElement(rec, (XmlSchemaElement) item, depth);
            } else if (item instanceof XmlSchemaParticle) {
                addParticle(rec, (XmlSchemaParticle) item, depth);
            }
        }
    }

    /** "prefix:local" for a namespace-qualified name, the local name alone otherwise. */
    private String fieldName(javax.xml.namespace.QName qn)
    {
        String uri = qn.getNamespaceURI();
        if (uri == null || uri.length() == 0) {
            return qn.getLocalPart();
        }
        String prefix = userPairs == null ? null : IDataUtil.getString(userPairs.getCursor(), uri);
        for (int i = 0; prefix == null && i < schemas.length; i++) {
            prefix = IDataUtil.getString(schemas[i].getURIReferencePrefixPairs().getCursor(), uri);
        }
        if (prefix == null) {
            prefix = "ns" + (IDataUtil.size(usedPairs.getCursor()) + 1);
        }
        IDataCursor c = usedPairs.getCursor();
        IDataUtil.put(c, prefix, uri);
        c.destroy();
        return prefix + ":" + qn.getLocalPart();
    }

    private static javax.xml.namespace.QName qname(com.wm.util.QName qn)
    {
        return new javax.xml.namespace.QName(qn.getNamespace() == null ? "" : qn.getNamespace(), qn.getNCName());
    }

    private static Values error(String source, String message)
    {
        Values v = new Values();
        v.put("errorCode", "XSD");
        v.put("source", source);
        v.put("errorMessage", message);
        return v;
    }
}
