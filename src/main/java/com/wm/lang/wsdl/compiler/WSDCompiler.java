/*
 * Turns a packed WSDL 1.1 document into a WSD model. compile reads the packed url and source,
 * parses them into a DOM, then walks the definitions element in four passes: messages, port types,
 * bindings and services. Each pass resolves its references against maps filled by the earlier
 * passes. Every broken reference is recorded in the errors list and the item that holds it is
 * dropped or left with a null, so the caller always gets a result record rather than an exception.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.Namespace;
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
import com.wm.util.QName;
import com.wm.util.Values;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Compiles a packed WSDL 1.1 ("url", "source") into the WSD model: its messages, port types,
 * bindings (with their extensibility elements) and services. A reference to a message, port type
 * or binding that the WSDL does not define is an error of the result, not an exception.
 */
public class WSDCompiler
{
    static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Keys have the form "{namespace}local", as built by key(). LinkedHashMap keeps document order
     * for the result arrays. A duplicate name replaces the earlier value but keeps the position
     * where that name first appeared.
     */
    private final Map<String, Message> messages = new LinkedHashMap<String, Message>();
    private final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
    private final Map<String, Binding> bindings = new LinkedHashMap<String, Binding>();
    private final List<Values> errors = new ArrayList<Values>();
    /**
     * Set from the definitions element and used as the namespace of every message, port type,
     * binding and service that is defined.
     */
    private String tns;
    /**
     * Used as the error source whenever error() gets a null source.
     */
    private String url;

    /**
     * Returns "wsdObj" (the WSD), "source" (the packed WSDL), "isSuccessful" ("true" or "false"),
     * "errors" and "warnings" (Values with errorCode, source and errorMessage).
     */
    public static IData compile(Namespace ns, IData wsd, Locale locale, Boolean wsi) throws Exception
    {
        IDataCursor c = wsd.getCursor();
        String url = IDataUtil.getString(c, "url");
        String source = IDataUtil.getString(c, "source");
        c.destroy();
        WSDCompiler compiler = new WSDCompiler();
        // Must be set before compiling, because error() falls back to it.
        compiler.url = url;
        WSD compiled = null;
        // Any exception, including a null source or a parse failure, becomes one "WSDL" error, and
        // wsdObj then stays null.
        try {
            compiled = compiler.compile(parse(source, url));
        } catch (Exception e) {
            compiler.error("WSDL", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        IData result = IDataFactory.create();
        IDataCursor rc = result.getCursor();
        IDataUtil.put(rc, "wsdObj", compiled);
        IDataUtil.put(rc, "source", wsd);
        // A WSD is still returned when errors were recorded; only this flag and the errors array
        // show that references were dropped.
        IDataUtil.put(rc, "isSuccessful", compiler.errors.isEmpty() ? "true" : "false");
        IDataUtil.put(rc, "errors", compiler.errors.toArray(new Values[0]));
        // Warnings are always an empty array here.
        IDataUtil.put(rc, "warnings", new Values[0]);
        rc.destroy();
        return result;
    }

    private static Element parse(String source, String url) throws Exception
    {
        if (source == null) {
            throw new IllegalArgumentException("no WSDL source");
        }
        return com.wm.lang.wsdl.WSDSourcePackager.parse(source, url);
    }

    private WSD compile(Element defs)
    {
        if (!isWsdl(defs, "definitions")) {
            error("definitions", "Not a WSDL 1.1 document: root element " + defs.getNodeName());
            return null;
        }
        // DOM getAttribute yields an empty string when the attribute is absent. key() treats an
        // empty and a null namespace alike, so references without a prefix and without a default
        // namespace still match.
        tns = defs.getAttribute("targetNamespace");
        // Messages are compiled first because both port types and bindings look them up through
        // message().
        for (Element e : children(defs, "message")) {
            List<Part> parts = new ArrayList<Part>();
            for (Element p : children(e, "part")) {
                parts.add(Part.create(p.getAttribute("name"), qnameAttr(p, "element"), qnameAttr(p, "type")));
            }
            QName qn = QName.create(tns, e.getAttribute("name"));
            messages.put(key(qn), Message.create(qn, parts.toArray(new Part[0])));
        }
        for (Element e : children(defs, "portType")) {
            List<Operation> ops = new ArrayList<Operation>();
            for (Element op : children(e, "operation")) {
                // Port-type operations get no headers and no extensibility elements. A missing or
                // undefined message here is an error.
                ops.add(Operation.create(op.getAttribute("name"), signature(op, "input", Signature.INPUT, false),
                        signature(op, "output", Signature.OUTPUT, false), faults(op, false), null, null));
            }
            QName qn = QName.create(tns, e.getAttribute("name"));
            folders.put(key(qn), Folder.create(qn, ops.toArray(new Operation[0])));
        }
        for (Element e : children(defs, "binding")) {
            QName type = qnameAttr(e, "type");
            // A binding whose port type is unknown is skipped entirely. It is then absent from the
            // bindings map, so every port naming it also reports an error.
            Folder portType = type == null ? null : folders.get(key(type));
            if (portType == null) {
                error(e.getAttribute("name"), "Binding " + e.getAttribute("name") + " names an undefined port type " + e.getAttribute("type"));
                continue;
            }
            List<OperationBindingInfo> infos = new ArrayList<OperationBindingInfo>();
            for (Element op : children(e, "operation")) {
                // Binding operations may omit the message attribute without an error.
                // extensions(op) keeps child elements such as the operation's SOAP element.
                infos.add(OperationBindingInfo.create(op.getAttribute("name"), signature(op, "input", Signature.INPUT, true),
                        signature(op, "output", Signature.OUTPUT, true), faults(op, true), null, extensions(op)));
            }
            QName qn = QName.create(tns, e.getAttribute("name"));
            bindings.put(key(qn), Binding.create(qn, portType, infos.toArray(new OperationBindingInfo[0]), extensions(e)));
        }
        List<Service> services = new ArrayList<Service>();
        for (Element e : children(defs, "service")) {
            String name = e.getAttribute("name");
            List<Port> ports = new ArrayList<Port>();
            for (Element p : children(e, "port")) {
                QName b = qnameAttr(p, "binding");
                Binding binding = b == null ? null : bindings.get(key(b));
                // The port is dropped, but its service is still created, possibly with no ports at
                // all.
                if (binding == null) {
                    error(p.getAttribute("name"), "Port " + p.getAttribute("name") + " names an undefined binding " + p.getAttribute("binding"));
                    continue;
                }
                // Port takes a Vector, so the array is copied into one.
                Vector<ExtendedElement> ext = new Vector<ExtendedElement>();
                for (ExtendedElement x : extensions(p)) {
                    ext.add(x);
                }
                ports.add(Port.create(p.getAttribute("name"), binding, ext, name));
            }
            services.add(Service.create(QName.create(tns, name), ports.toArray(new Port[0]), extensions(e)));
        }
        return WSD.create(services.toArray(new Service[0]), bindings.values().toArray(new Binding[0]),
                messages.values().toArray(new Message[0]), folders.values().toArray(new Folder[0]),
                extensions(defs), defs.getAttribute("name"), tns);
    }

    /** The input or output of an operation; in a port type its message must be defined. */
    private Signature signature(Element op, String which, int type, boolean inBinding)
    {
        // Only the first matching child is used; any later ones are ignored.
        List<Element> l = children(op, which);
        if (l.isEmpty()) {
            return null;
        }
        Element e = l.get(0);
        // The name is null when the attribute is absent, unlike in faults(), where getAttribute
        // gives an empty string for an absent name.
        return Signature.create(message(e, op, inBinding), extensions(e), type, e.hasAttribute("name") ? e.getAttribute("name") : null);
    }

    private Signature[] faults(Element op, boolean inBinding)
    {
        List<Signature> l = new ArrayList<Signature>();
        for (Element f : children(op, "fault")) {
            l.add(Signature.create(message(f, op, inBinding), extensions(f), Signature.FAULT, f.getAttribute("name")));
        }
        return l.toArray(new Signature[0]);
    }

    private Message message(Element sig, Element op, boolean inBinding)
    {
        QName m = qnameAttr(sig, "message");
        if (m == null) {
            // An empty message reference is an error only in a port type; in a binding it silently
            // yields null.
            if (!inBinding) {
                error(op.getAttribute("name"), "Operation " + op.getAttribute("name") + " has an " + sig.getLocalName() + " without a message");
            }
            return null;
        }
        Message msg = messages.get(key(m));
        // The signature is still built around a null message, so callers must allow getMessage()
        // to return null.
        if (msg == null) {
            error(op.getAttribute("name"), "Operation " + op.getAttribute("name") + " names an undefined message " + sig.getAttribute("message"));
        }
        return msg;
    }

    /** The child elements outside the WSDL namespace, as extensibility elements. */
    private static ExtendedElement[] extensions(Element parent)
    {
        List<ExtendedElement> l = new ArrayList<ExtendedElement>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // This includes elements in no namespace, since a null namespace never equals the WSDL
            // one. Text and comment nodes are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE && !WSDL_NS.equals(n.getNamespaceURI())) {
                l.add(extension((Element) n));
            }
        }
        return l.toArray(new ExtendedElement[0]);
    }

    private static ExtendedElement extension(Element e)
    {
        List<ExtendedAttribute> attrs = new ArrayList<ExtendedAttribute>();
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); i++) {
            Attr a = (Attr) m.item(i);
            // Namespace declarations are dropped, so they never become extended attributes.
            if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                // Falls back to the full attribute name when the node has no local name.
                String local = a.getLocalName() == null ? a.getName() : a.getLocalName();
                attrs.add(ExtendedAttribute.create(QName.create(a.getNamespaceURI(), local), a.getValue()));
            }
        }
        List<ExtendedElement> kids = new ArrayList<ExtendedElement>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Nested children are kept recursively whatever their namespace.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                kids.add(extension((Element) n));
            }
        }
        return ExtendedElement.create(QName.create(e.getNamespaceURI(), e.getLocalName()),
                attrs.toArray(new ExtendedAttribute[0]), kids.toArray(new ExtendedElement[0]));
    }

    private static List<Element> children(Element parent, String localName)
    {
        List<Element> l = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children in the WSDL namespace are returned; deeper elements are not
            // searched.
            if (isWsdl(n, localName)) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static boolean isWsdl(Node n, String localName)
    {
        return n.getNodeType() == Node.ELEMENT_NODE && WSDL_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
    }

    /** A prefixed name in an attribute, resolved against the element's namespace declarations. */
    private static QName qnameAttr(Element e, String attr)
    {
        // Returns null for an absent attribute, which callers read as "no reference".
        if (!e.hasAttribute(attr)) {
            return null;
        }
        String v = e.getAttribute(attr).trim();
        // For "tns:Foo", i is 3, the prefix is "tns" and the local part is "Foo". For "Foo", i is
        // -1, substring(0) keeps "Foo", and a null prefix looks up the default namespace. An
        // unbound prefix resolves to null, giving the key "{}Foo".
        int i = v.indexOf(':');
        String prefix = i < 0 ? null : v.substring(0, i);
        return QName.create(e.lookupNamespaceURI(prefix), v.substring(i + 1));
    }

    private static String key(QName qn)
    {
        // For example, namespace "urn:x" and name "Foo" give "{urn:x}Foo".
        return "{" + (qn.getNamespace() == null ? "" : qn.getNamespace()) + "}" + qn.getNCName();
    }

    private void error(String source, String message)
    {
        Values v = new Values();
        v.put("errorCode", "WSDL");
        // Each error is a Values with errorCode "WSDL", a source and a message, the same shape
        // that compile() returns.
        v.put("source", source == null ? url : source);
        v.put("errorMessage", message);
        errors.add(v);
    }
}
