/*
 * Checks a value against a declaration and gathers the problems in one error list, which
 * validate() then turns into the result IData. The create factories choose a subclass from the
 * runtime types of the value and the node: pipeline IData goes to ValuesValidator, an XML node
 * with no node to EnvelopeValidator, with a document type to NodeValidator, and with a schema node
 * to SchemaValidator. Every subclass reports through error(), which stops adding entries once the
 * maximum is reached, and loops use full() to stop early. Settings must be made before validate(),
 * because check() reads them while it runs, and validate() clears the list first so one instance
 * can run again.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Checks a value against its declaration. The result is an IData with "isValid" ("true" or
 * "false") and "errors", a list of IData with "pathName", "errorCode" and "errorMessage".
 */
public abstract class Validator
{
    /**
     * Read only by SchemaValidator when it looks for sibling schema nodes; when this is null, the
     * schema's own namespace is searched instead.
     */
    protected Namespace namespace;
    /**
     * Passed to the JDK schema validator as the language of its messages; setLocale ignores null,
     * so this field is never null.
     */
    protected Locale locale = Locale.getDefault();
    /**
     * -1 means no limit; full() treats 0 and any negative value the same way, because it only
     * stops at a positive maximum.
     */
    protected int maximumErrors = -1;
    /**
     * When true, ValuesValidator skips the check of string values against the field's allowed
     * options.
     */
    protected boolean ignoreContent;
    protected boolean verbose;
    /**
     * Holds the errors of the current run only, since validate() empties it before calling
     * check().
     */
    private final List<IData> errors = new ArrayList<IData>();

    public static ValidatorOptions getDefaultOptions()
    {
        return new ValidatorOptions();
    }

    /**
     * Always a ValuesValidator, even for a null record; check() then reports nothing, so the
     * result is valid.
     */
    public static Validator create(IData data, NSRecord record)
    {
        return new ValuesValidator(data, record);
    }

    /**
     * A null options object keeps the defaults: no error limit, content checked, not verbose.
     */
    public static Validator create(IData data, NSRecord record, ValidatorOptions options)
    {
        Validator v = create(data, record);
        if (options != null) {
            v.setMaximumErrors(options.getMaximumErrors());
            v.setIgnoreContent(options.isIgnoreContent());
            v.setVerbose(options.isVerbose());
        }
        return v;
    }

    /**
     * Passes no schema domain, so the general factory decides: IData gives a ValuesValidator, a
     * Node a validator that fits the node, and anything else null.
     */
    public static Validator create(IData data, NSNode node)
    {
        return create(data, node, null);
    }

    /**
     * A validator of object against node: pipeline data or an XML document against a document
     * type or an XML schema, or an XML document against the SOAP envelope rules when node is null.
     * Null for other pairs.
     */
    public static Validator create(Object object, NSNode node, String schemaDomain)
    {
        // Casting a null node to NSRecord is legal, so IData with no node gets a ValuesValidator
        // that accepts everything.
        if (object instanceof IData && (node == null || node instanceof NSRecord)) {
            return new ValuesValidator((IData) object, (NSRecord) node);
        }
        // An XML node with no declaration is only checked as a possible SOAP envelope.
        if (object instanceof Node && node == null) {
            return new EnvelopeValidator((Node) object);
        }
        if (object instanceof Node && node instanceof NSRecord) {
            return new NodeValidator((Node) object, (NSRecord) node);
        }
        if (object instanceof Node && node instanceof NSSchema) {
            return new SchemaValidator((Node) object, (NSSchema) node);
        }
        // The caller must handle null, which comes back for a value that is neither IData nor
        // Node, or for a node of another type.
        return null;
    }

    public static Validator create(Document document, NSNode node)
    {
        return create((Object) document, node, null);
    }

    public void setNamespace(Namespace namespace)
    {
        this.namespace = namespace;
    }

    public void setLocale(Locale locale)
    {
        // Null is ignored, so SchemaValidator can always pass a locale to the JDK validator.
        if (locale != null) this.locale = locale;
    }

    /** The number of errors after which validation stops; -1 for no limit. */
    public void setMaximumErrors(int maximumErrors)
    {
        // Settings of 0 or below disable the limit, because full() only compares against a
        // positive maximum.
        this.maximumErrors = maximumErrors;
    }

    public void setIgnoreContent(boolean ignoreContent)
    {
        this.ignoreContent = ignoreContent;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    protected boolean full()
    {
        // Example: with maximum 3, full() becomes true once the third error is stored; error()
        // then drops later ones and the checking loops end.
        return maximumErrors > 0 && errors.size() >= maximumErrors;
    }

    protected void error(String path, String code, String message)
    {
        // Errors past the maximum are discarded silently, so the list never grows beyond a
        // positive maximum.
        if (full()) return;
        IData e = IDataFactory.create();
        IDataCursor c = e.getCursor();
        IDataUtil.put(c, "pathName", path);
        IDataUtil.put(c, "errorCode", code);
        IDataUtil.put(c, "errorMessage", message);
        c.destroy();
        errors.add(e);
    }

    protected abstract void check() throws WMDocumentException;

    public IData validate() throws WMDocumentException
    {
        // Clears the errors of any earlier run on this instance before the new check starts.
        errors.clear();
        check();
        IData result = IDataFactory.create();
        IDataCursor c = result.getCursor();
        // The flag is stored as the string "true" or "false", not as a Boolean.
        IDataUtil.put(c, "isValid", errors.isEmpty() ? "true" : "false");
        // The array is filled from the list at this moment; a later run of validate() builds a new
        // array.
        IDataUtil.put(c, "errors", errors.toArray(new IData[errors.size()]));
        c.destroy();
        return result;
    }

    /**
     * Validates an XML document that names no document type: it is well formed, as it was parsed;
     * a document in a SOAP envelope namespace must in addition be an envelope with at most one
     * header before one body.
     */
    static class EnvelopeValidator extends Validator
    {
        private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
        private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
        private final Node node;

        EnvelopeValidator(Node node)
        {
            this.node = node;
        }

        protected void check() throws WMDocumentException
        {
            // A Document is checked through its first element and an element node through itself;
            // any other node has no element to check.
            ElementNode env = node instanceof Document ? ((Document) node).getFirstElement() : node instanceof ElementNode ? (ElementNode) node : null;
            if (env == null) {
                error("/", "VV-001", "The document has no element");
                return;
            }
            String ns = env.getNamespaceURI();
            // A root element outside both SOAP namespaces needs no further checks; parsing it
            // already showed that it is well formed.
            if (!(SOAP11.equals(ns) || SOAP12.equals(ns))) return;
            if (!"Envelope".equals(env.getLocalName())) {
                error("/" + env.getNodeName(), "VV-002", "The root element is no SOAP Envelope");
                return;
            }
            // The counts follow document order, so a Header can be found after a Body has already
            // been seen.
            int headers = 0, bodies = 0;
            for (Node c = env.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
                // Text, comments and other non-element children are skipped.
                if (!(c instanceof ElementNode)) continue;
                String path = "/" + env.getNodeName() + "/" + c.getNodeName();
                // A Header or Body counts only when it is in the envelope's own SOAP namespace;
                // one in the other SOAP version's namespace is treated as an unexpected element.
                boolean inNs = ns.equals(c.getNamespaceURI());
                if (inNs && "Header".equals(c.getLocalName())) {
                    // Example: children Header, Body, Header; at the third child headers becomes 2
                    // (VV-003) and bodies is already 1 (VV-004), so two errors are reported for
                    // it.
                    if (++headers > 1) error(path, "VV-003", "More than one Header");
                    if (bodies > 0) error(path, "VV-004", "The Header follows the Body");
                } else if (inNs && "Body".equals(c.getLocalName())) {
                    if (++bodies > 1) error(path, "VV-003", "More than one Body");
                } else if (SOAP12.equals(ns) || bodies == 0) {
                    error(path, "VV-005", "Unexpected element " + c.getNodeName());
                }
            }
            // A missing Body is reported at the envelope's path after all children have been
            // scanned.
            if (bodies == 0) error("/" + env.getNodeName(), "VV-001", "The Envelope has no Body");
        }
    }

    /**
     * Validates an XML document against a document type: the document is bound to a document as
     * pub.xml:xmlNodeToDocument binds it (following the document type), then validated as data.
     */
    static class NodeValidator extends Validator
    {
        private final Node node;
        private final NSRecord record;

        NodeValidator(Node node, NSRecord record)
        {
            this.node = node;
            this.record = record;
        }

        protected void check() throws WMDocumentException
        {
            // Input for the binding service: the document type's full name, when it has one, and
            // makeArrays set to "false".
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            if (record.getNSName() != null) IDataUtil.put(c, "documentTypeName", record.getNSName().getFullName());
            IDataUtil.put(c, "makeArrays", "false");
            c.destroy();
            Object doc;
            try {
                // Reference errors from binding are turned into WMDocumentException, which ends
                // validate() without a result.
                doc = new com.wm.app.b2b.services.DocumentToRecordService(in, false).bind(node);
            } catch (com.wm.lang.widl.WattReferenceException e) {
                throw new WMDocumentException(e.getMessage());
            }
            // The bound result may be wrapped in CValues; its IData is taken out so both forms are
            // validated the same way.
            IData data = doc instanceof com.wm.app.b2b.services.CValues ? ((com.wm.app.b2b.services.CValues) doc).getData() : (IData) doc;
            ValuesValidator vv = new ValuesValidator(data, record);
            // Only the error limit and the content flag are passed on, so the inner run stops at
            // the same maximum.
            vv.setMaximumErrors(maximumErrors);
            vv.setIgnoreContent(ignoreContent);
            // The inner run's errors are re-added through this validator's error(), which applies
            // the limit again and keeps their paths and codes unchanged.
            IDataCursor r = vv.validate().getCursor();
            IData[] errs = IDataUtil.getIDataArray(r, "errors");
            r.destroy();
            for (int i = 0; errs != null && i < errs.length; i++) {
                IDataCursor e = errs[i].getCursor();
                error(IDataUtil.getString(e, "pathName"), IDataUtil.getString(e, "errorCode"), IDataUtil.getString(e, "errorMessage"));
                e.destroy();
            }
        }
    }

    /**
     * Validates an XML document against an XML schema node: the schema's source, with the schema
     * nodes beside it that it imports by namespace, goes to the JDK's XML Schema validator; each
     * error it reports is listed at the path of the element it was found in, its rule as the code.
     */
    static class SchemaValidator extends Validator
    {
        private final Node node;
        private final NSSchema schema;

        SchemaValidator(Node node, NSSchema schema)
        {
            this.node = node;
            this.schema = schema;
        }

        protected void check() throws WMDocumentException
        {
            // The schema node must hold its XSD text under "source"; without it nothing can be
            // compiled, so the run fails instead of reporting errors.
            String source = schema.getValues().getString("source");
            if (source == null) {
                throw new WMDocumentException("The schema " + schema.getNSName() + " holds no source");
            }
            // Each entry is the full slash path of an open element, so the last entry names the
            // element in which an error is found.
            final Deque<String> path = new ArrayDeque<String>();
            // One shared exception thrown by the error handler when the limit is reached; the
            // catch below recognises it by identity and ends quietly.
            final SAXException stop = new SAXException("maximum errors");
            try {
                // Used only to create LSInput objects for the resource resolver.
                final DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
                SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // Resolves an import or include by namespace to the source of a sibling schema
                // node; returning null leaves resolution to the factory's default, which uses the
                // systemId.
                sf.setResourceResolver(new LSResourceResolver() {
                    public LSInput resolveResource(String type, String ns, String publicId, String systemId, String baseURI)
                    {
                        String imported = imported(ns);
                        if (imported == null) return null;
                        LSInput in = ls.createLSInput();
                        in.setStringData(imported);
                        // Keeps the systemId so that the imported schema has a base for its own
                        // relative references.
                        in.setSystemId(systemId);
                        return in;
                    }
                });
                // Errors in the schema text itself are raised as SAXException and become a
                // WMDocumentException, not validation errors.
                ValidatorHandler vh = sf.newSchema(new StreamSource(new StringReader(source))).newValidatorHandler();
                // An Apache Xerces property, which the JDK's validator is based on; if it is not
                // recognised, the SAXException ends the run as a WMDocumentException.
                vh.setProperty("http://apache.org/xml/properties/locale", locale);
                vh.setErrorHandler(new ErrorHandler() {
                    // Warnings are dropped; only errors and fatal errors are recorded.
                    public void warning(SAXParseException e) {}
                    public void error(SAXParseException e) throws SAXException { report(e); }
                    public void fatalError(SAXParseException e) throws SAXException { report(e); }
                    private void report(SAXParseException e) throws SAXException
                    {
                        String m = e.getMessage();
                        // Splits a rule code off the message. Example: "cvc-enumeration-valid:
                        // Value 'x' ..." has no space before ": ", so the code is
                        // "cvc-enumeration-valid" and the message the text after it.
                        int i = m.indexOf(": ");
                        // A message with a space before its first ": ", such as "The value: x", is
                        // not treated as coded; it gets the code "XSD" and keeps its full text.
                        boolean coded = i > 0 && m.lastIndexOf(' ', i) < 0;
                        SchemaValidator.this.error(path.isEmpty() ? "/" : path.peekLast(), coded ? m.substring(0, i) : "XSD",
                                coded ? m.substring(i + 2) : m);
                        // Once the limit is reached, the sentinel is thrown to abort the parse.
                        if (full()) throw stop;
                    }
                });
                SAXParserFactory pf = SAXParserFactory.newInstance();
                pf.setNamespaceAware(true);
                // Sits between the parser and the validator handler and keeps the path stack in
                // step with the elements it passes on.
                XMLFilterImpl walk = new XMLFilterImpl(pf.newSAXParser().getXMLReader()) {
                    public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException
                    {
                        // Pushed before forwarding, so errors raised for this start tag name this
                        // element. Example: root "a" with child "b" gives "/a", then "/a/b".
                        path.addLast((path.isEmpty() ? "" : path.peekLast()) + "/" + qName);
                        super.startElement(uri, local, qName, atts);
                    }

                    public void endElement(String uri, String local, String qName) throws SAXException
                    {
                        // Popped only after forwarding, so errors found at the end tag, such as
                        // missing children, still point to the closing element.
                        super.endElement(uri, local, qName);
                        path.removeLast();
                    }
                };
                walk.setContentHandler(vh);
                // The document is serialised by getGeneratedMarkup and parsed again with
                // namespaces on, so the validator sees it as SAX events.
                walk.parse(new InputSource(new StringReader(node.getGeneratedMarkup())));
            } catch (SAXException e) {
                // The sentinel only means the error limit was reached; the errors are already
                // recorded, so it is not rethrown.
                if (e != stop) throw new WMDocumentException(e.getMessage(), e);
            } catch (ParserConfigurationException | IOException e) {
                throw new WMDocumentException(e.getMessage(), e);
            }
        }

        /** The source of a schema node in the schema's folder whose target namespace is ns. */
        private String imported(String ns)
        {
            // A namespace set on the validator takes priority over the schema node's own.
            Namespace space = namespace != null ? namespace : schema.getNamespace();
            // The folder is found through the interface part of the schema's name; without such a
            // folder nothing is imported.
            NSNode ifc = space == null ? null : space.getNode(schema.getNSName().getInterfaceName().toString());
            if (!(ifc instanceof NSInterface)) return null;
            for (NSNode n : ((NSInterface) ifc).getNodesByType(new NSType[] {NSSchema.TYPE})) {
                NSSchema s = (NSSchema) n;
                // The schema itself is skipped, and a null ns matches only a schema with no target
                // namespace; the first match in folder order is used.
                if (s != schema && (ns == null ? s.getTargetNamespace() == null : ns.equals(s.getTargetNamespace()))) {
                    return s.getValues().getString("source");
                }
            }
            return null;
        }
    }
}
