package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks a value against its declaration. The result is an IData with "isValid" ("true" or
 * "false") and "errors", a list of IData with "pathName", "errorCode" and "errorMessage".
 */
public abstract class Validator
{
    protected Namespace namespace;
    protected Locale locale = Locale.getDefault();
    protected int maximumErrors = -1;
    protected boolean ignoreContent;
    protected boolean verbose;
    private final List<IData> errors = new ArrayList<IData>();

    public static ValidatorOptions getDefaultOptions()
    {
        return new ValidatorOptions();
    }

    public static Validator create(IData data, NSRecord record)
    {
        return new ValuesValidator(data, record);
    }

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

    public static Validator create(IData data, NSNode node)
    {
        return create(data, node, null);
    }

    /**
     * A validator of object against node: pipeline data or an XML document against a document
     * type, or an XML document against the SOAP envelope rules when node is null. Null for other
     * pairs.
     */
    public static Validator create(Object object, NSNode node, String schemaDomain)
    {
        if (object instanceof IData && (node == null || node instanceof NSRecord)) {
            return new ValuesValidator((IData) object, (NSRecord) node);
        }
        if (object instanceof Node && node == null) {
            return new EnvelopeValidator((Node) object);
        }
        if (object instanceof Node && node instanceof NSRecord) {
            return new NodeValidator((Node) object, (NSRecord) node);
        }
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
        if (locale != null) this.locale = locale;
    }

    /** The number of errors after which validation stops; -1 for no limit. */
    public void setMaximumErrors(int maximumErrors)
    {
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
        return maximumErrors > 0 && errors.size() >= maximumErrors;
    }

    protected void error(String path, String code, String message)
    {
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
        errors.clear();
        check();
        IData result = IDataFactory.create();
        IDataCursor c = result.getCursor();
        IDataUtil.put(c, "isValid", errors.isEmpty() ? "true" : "false");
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
            ElementNode env = node instanceof Document ? ((Document) node).getFirstElement() : node instanceof ElementNode ? (ElementNode) node : null;
            if (env == null) {
                error("/", "VV-001", "The document has no element");
                return;
            }
            String ns = env.getNamespaceURI();
            if (!(SOAP11.equals(ns) || SOAP12.equals(ns))) return;
            if (!"Envelope".equals(env.getLocalName())) {
                error("/" + env.getNodeName(), "VV-002", "The root element is no SOAP Envelope");
                return;
            }
            int headers = 0, bodies = 0;
            for (Node c = env.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
                if (!(c instanceof ElementNode)) continue;
                String path = "/" + env.getNodeName() + "/" + c.getNodeName();
                boolean inNs = ns.equals(c.getNamespaceURI());
                if (inNs && "Header".equals(c.getLocalName())) {
                    if (++headers > 1) error(path, "VV-003", "More than one Header");
                    if (bodies > 0) error(path, "VV-004", "The Header follows the Body");
                } else if (inNs && "Body".equals(c.getLocalName())) {
                    if (++bodies > 1) error(path, "VV-003", "More than one Body");
                } else if (SOAP12.equals(ns) || bodies == 0) {
                    error(path, "VV-005", "Unexpected element " + c.getNodeName());
                }
            }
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
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            if (record.getNSName() != null) IDataUtil.put(c, "documentTypeName", record.getNSName().getFullName());
            IDataUtil.put(c, "makeArrays", "false");
            c.destroy();
            Object doc;
            try {
                doc = new com.wm.app.b2b.services.DocumentToRecordService(in, false).bind(node);
            } catch (com.wm.lang.widl.WattReferenceException e) {
                throw new WMDocumentException(e.getMessage());
            }
            IData data = doc instanceof com.wm.app.b2b.services.CValues ? ((com.wm.app.b2b.services.CValues) doc).getData() : (IData) doc;
            ValuesValidator vv = new ValuesValidator(data, record);
            vv.setMaximumErrors(maximumErrors);
            vv.setIgnoreContent(ignoreContent);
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
}
