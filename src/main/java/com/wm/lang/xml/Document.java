/*
 * Loads an XML document and serves it through the DOM Document interface. The markup, from a
 * string or a stream, is read by a StAX XMLStreamReader in completeLoad. Each reader event becomes
 * a Token, and the tokens are fed in order to the document's DocumentTreeBuilder, which builds the
 * children. The loaded flag allows loading at most once, and the source is dropped afterwards,
 * whatever the outcome. The DOM factory methods build this package's node classes. Several
 * optional DOM features report null or throw NOT_SUPPORTED_ERR.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.util.Name;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;

/**
 * The root of a parsed XML tree. The markup is read with a StAX reader and handed token by token
 * to the document's tree builder. The constructors that take a builder type read the markup only
 * on completeLoad, so that the builder can be set up first; the others read it at once.
 */
public class Document extends ElementNodeBase implements org.w3c.dom.Document
{
    /** Builder type: the plain XML tree builder. */
    public static final int XML_BUILDER = 0;
    /** Builder type: the SOAP builder, which makes SAAJ nodes of an envelope. */
    public static final int SAAJ_BUILDER = 3;

    /**
     * Receives every token while loading; builder type SAAJ_BUILDER swaps it for the SOAP builder.
     */
    private DocumentTreeBuilder treeBuilder;
    /**
     * When both sources are set, inString wins over inStream; completeLoad clears both after
     * success or failure.
     */
    private InputStream inStream;
    private String inString;
    private String url;
    /**
     * When non-null it is reported as the input encoding instead of the one the reader finds. When
     * non-empty it is also handed to the reader to decode a stream.
     */
    private String encoding;
    /**
     * Turns DTD support on in the reader; external entities stay off either way.
     */
    private boolean expandDTD;
    /**
     * Set before parsing starts, so a load that failed is not retried by a later completeLoad
     * call.
     */
    private boolean loaded;
    private String inputEncoding;
    /**
     * Keeps 1.0 unless the XML declaration states a version.
     */
    private String xmlVersion = "1.0";
    private boolean xmlStandalone;

    /**
     * An empty document, already marked loaded, in which nodes can be created and added;
     * completeLoad does nothing on it.
     */
    public Document()
    {
        super(null);
        this.ownerDocument = this;
        this.treeBuilder = new XMLTreeBuilder(this);
        this.loaded = true;
    }

    /**
     * Parses during construction, so markup errors surface from the constructor as
     * WMDocumentException or IOException.
     */
    public Document(InputStream in, String url, String encoding, boolean expandDTD, boolean isXml) throws WMDocumentException, IOException
    {
        this(url, encoding, expandDTD);
        this.inStream = in;
        this.treeBuilder = new XMLTreeBuilder(this);
        // Needs both the source and the builder set first, since completeLoad reads both.
        completeLoad();
    }

    public Document(InputStream in, String url, String encoding, boolean expandDTD) throws WMDocumentException, IOException
    {
        this(in, url, encoding, expandDTD, true);
    }

    public Document(String xml, String url, String encoding, boolean expandDTD, boolean isXml) throws WMDocumentException, IOException
    {
        this(url, encoding, expandDTD);
        this.inString = xml;
        this.treeBuilder = new XMLTreeBuilder(this);
        completeLoad();
    }

    public Document(String xml, String url, String encoding, boolean expandDTD) throws WMDocumentException, IOException
    {
        this(xml, url, encoding, expandDTD, true);
    }

    /** Reads the markup only on completeLoad; builderType picks the tree builder. */
    public Document(InputStream in, String url, String encoding, boolean expandDTD, int builderType)
    {
        this(url, encoding, expandDTD);
        this.inStream = in;
        // Any builder type other than SAAJ_BUILDER, XML_BUILDER included, gets the plain XML
        // builder.
        this.treeBuilder = builderType == SAAJ_BUILDER
                ? new com.wm.app.b2b.server.saaj.SAAJDocumentBuilder(this)
                : new XMLTreeBuilder(this);
    }

    /**
     * Shared setup that leaves loaded false and sets no source and no builder, so each public
     * constructor must set both before completeLoad runs.
     */
    private Document(String url, String encoding, boolean expandDTD)
    {
        super(null);
        this.ownerDocument = this;
        this.url = url;
        this.encoding = encoding;
        this.expandDTD = expandDTD;
    }

    public DocumentTreeBuilder getTreeBuilder()
    {
        return treeBuilder;
    }

    public void setTreeBuilder(DocumentTreeBuilder builder)
    {
        this.treeBuilder = builder;
    }

    /** Reads the rest of the markup into the tree; does nothing once the document is loaded. */
    public synchronized void completeLoad() throws WMDocumentException, IOException
    {
        // loaded is set before parsing, so a second call after a failure returns at once.
        if (loaded) return;
        loaded = true;
        // Declared outside the try so that the finally block can close the reader.
        XMLStreamReader r = null;
        try {
            // A new factory is configured on each call: namespace-aware and with entity references
            // replaced, so entity content arrives as ordinary character events.
            XMLInputFactory f = XMLInputFactory.newInstance();
            f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.valueOf(expandDTD));
            f.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
            if (inString != null) {
                // The url is given as the system id, which the reader uses for relative references
                // and in its locations.
                r = f.createXMLStreamReader(url, new StringReader(inString));
            } else if (inStream != null) {
                // With a non-empty encoding the reader decodes with it; otherwise the reader
                // detects the encoding from the bytes.
                r = encoding != null && encoding.length() > 0
                        ? f.createXMLStreamReader(inStream, encoding)
                        : f.createXMLStreamReader(url, inStream);
            } else {
                // Reached when a constructor received a null string and a null stream.
                throw new WMDocumentException("No XML source");
            }
            readTokens(r);
        } catch (XMLStreamException e) {
            // An I/O failure wrapped by the reader is rethrown as the IOException it carries.
            // Other parse errors become WMDocumentException with the cause attached.
            if (e.getNestedException() instanceof IOException) throw (IOException) e.getNestedException();
            throw new WMDocumentException(e.getMessage(), e);
        } catch (TokenException e) {
            throw new WMDocumentException(e.getMessage(), e);
        } finally {
            if (r != null) {
                try { r.close(); } catch (XMLStreamException ignore) { }
            }
            // Clearing the source after every outcome releases it and means the document cannot be
            // reloaded.
            inString = null;
            inStream = null;
        }
    }

    private void readTokens(XMLStreamReader r) throws XMLStreamException, IOException, TokenException
    {
        // depth counts open elements, so character events outside the root element, such as
        // whitespace between prolog items, are not passed on as text.
        int depth = 0;
        // A caller-given encoding takes precedence; START_DOCUMENT fills this in only while it is
        // still null.
        inputEncoding = encoding;
        while (true) {
            int ev = r.getEventType();
            Token t = null;
            switch (ev) {
                case XMLStreamConstants.START_DOCUMENT:
                    // The encoding named in the XML declaration is preferred over the one the
                    // reader actually used.
                    if (inputEncoding == null) inputEncoding = r.getCharacterEncodingScheme() != null ? r.getCharacterEncodingScheme() : r.getEncoding();
                    if (r.getVersion() != null) xmlVersion = r.getVersion();
                    xmlStandalone = r.isStandalone();
                    break;
                case XMLStreamConstants.START_ELEMENT: {
                    t = new Token(Token.START_TAG);
                    t.localName = Name.create(r.getLocalName());
                    t.prefix = emptyToNull(r.getPrefix());
                    // Each entry is {prefix, or null for the default namespace, URI}, in the order
                    // the reader reports them.
                    List<String[]> ns = new ArrayList<String[]>();
                    for (int i = 0; i < r.getNamespaceCount(); i++) {
                        ns.add(new String[] {emptyToNull(r.getNamespacePrefix(i)), r.getNamespaceURI(i)});
                    }
                    t.nsDecls = ns;
                    List<String[]> at = new ArrayList<String[]>();
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        // Each entry is {prefix, local name, namespace URI, value}, with an empty
                        // prefix or URI turned into null. ElementNode reads them by these
                        // positions.
                        at.add(new String[] {emptyToNull(r.getAttributePrefix(i)), r.getAttributeLocalName(i),
                                emptyToNull(r.getAttributeNamespace(i)), r.getAttributeValue(i)});
                    }
                    t.attributes = at;
                    depth++;
                    break;
                }
                case XMLStreamConstants.END_ELEMENT:
                    t = new Token(Token.END_TAG);
                    t.localName = Name.create(r.getLocalName());
                    t.prefix = emptyToNull(r.getPrefix());
                    depth--;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                case XMLStreamConstants.ENTITY_REFERENCE:
                    // Only text needs an open element; CDATA, comments and processing instructions
                    // are passed on at any depth.
                    if (depth > 0) {
                        t = new Token(Token.TEXT);
                        t.text = r.getText();
                    }
                    break;
                case XMLStreamConstants.CDATA:
                    t = new Token(Token.CDATA);
                    t.text = r.getText();
                    break;
                case XMLStreamConstants.COMMENT:
                    t = new Token(Token.COMMENT);
                    t.text = r.getText();
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    t = new Token(Token.PI);
                    t.target = r.getPITarget();
                    t.text = r.getPIData();
                    break;
                default:
                    break;
            }
            // Events that make no token, such as START_DOCUMENT, END_DOCUMENT or DTD events, send
            // nothing to the builder.
            if (t != null) treeBuilder.processNextToken(t);
            // The loop starts at the reader's current event, which is START_DOCUMENT for a fresh
            // reader. It stops at END_DOCUMENT or when no events remain, so next is not called
            // past the end.
            if (ev == XMLStreamConstants.END_DOCUMENT || !r.hasNext()) break;
            r.next();
        }
    }

    private static String emptyToNull(String s)
    {
        return s == null || s.length() == 0 ? null : s;
    }

    // ---------------------------------------------------------------- tree

    public Document getDocument()
    {
        return this;
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        return null;
    }

    public String getNodeName()
    {
        return "#document";
    }

    public short getNodeType()
    {
        return DOCUMENT_NODE;
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        // the document element repeats the declarations made on the document
        for (Node c = firstChild; c != null; c = c.nextSibling) c.appendMarkup(sb, true);
    }

    /**
     * Copies only the URI and the input encoding. Version, standalone flag and builder come from
     * the no-argument constructor, so the copy is already marked loaded.
     */
    protected Node shallowCopy()
    {
        Document d = new Document();
        d.url = url;
        d.inputEncoding = inputEncoding;
        return d;
    }

    /**
     * Each child is cloned deeply, rebound to the new document and appended in its original order.
     */
    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        Document d = (Document) shallowCopy();
        if (deep) {
            for (Node c = firstChild; c != null; c = c.nextSibling) {
                Node copy = (Node) c.cloneNode(true);
                copy.setOwnerDocument(d);
                d.addChild(copy);
            }
        }
        return d;
    }

    // ---------------------------------------------------------------- DOM document

    public DocumentType getDoctype()
    {
        return null;
    }

    public DOMImplementation getImplementation()
    {
        return null;
    }

    public org.w3c.dom.Element getDocumentElement()
    {
        return getFirstElement();
    }

    public org.w3c.dom.Element createElement(String tagName) throws DOMException
    {
        // Splits at the first colon: "a:b" gives prefix "a" and local name "b". The namespace
        // stays null, so it later resolves through the prefix in scope.
        int c = tagName.indexOf(':');
        return new ElementNode(this, c < 0 ? null : tagName.substring(0, c), c < 0 ? tagName : tagName.substring(c + 1), null);
    }

    public org.w3c.dom.DocumentFragment createDocumentFragment()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createDocumentFragment");
    }

    public org.w3c.dom.Text createTextNode(String data)
    {
        return new TextNode(this, data);
    }

    public org.w3c.dom.Comment createComment(String data)
    {
        return new CommentNode(this, data);
    }

    public org.w3c.dom.CDATASection createCDATASection(String data) throws DOMException
    {
        return new CDataNode(this, data);
    }

    public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
    {
        return new PINode(this, target, data);
    }

    public org.w3c.dom.Attr createAttribute(String name) throws DOMException
    {
        // The whole name, colon included, becomes the local name, and no prefix is set.
        return new Attribute(this, null, Name.create(name), "");
    }

    public org.w3c.dom.EntityReference createEntityReference(String name) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createEntityReference");
    }

    /** A copy of node that belongs to this document. */
    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException
    {
        // Nodes of this tree are cloned and rebound; nodes of other DOM implementations are
        // rebuilt type by type below.
        if (importedNode instanceof Node) {
            Node copy = (Node) importedNode.cloneNode(deep);
            copy.setOwnerDocument(this);
            return copy;
        }
        switch (importedNode.getNodeType()) {
            case ELEMENT_NODE: {
                ElementNode e = new ElementNode(this, importedNode.getPrefix(),
                        importedNode.getLocalName() != null ? importedNode.getLocalName() : importedNode.getNodeName(),
                        importedNode.getNamespaceURI());
                org.w3c.dom.NamedNodeMap attrs = importedNode.getAttributes();
                for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                    org.w3c.dom.Node a = attrs.item(i);
                    // Attributes in the xmlns namespace become namespace declarations. A bare
                    // xmlns declares the default namespace with a null prefix, and xmlns:p
                    // declares prefix p.
                    if (NamespaceDecl.XMLNS_URI.equals(a.getNamespaceURI())) {
                        String p = "xmlns".equals(a.getNodeName()) ? null : a.getLocalName();
                        e.assignNamespaceDecl(p == null ? null : Name.create(p), Name.create(a.getNodeValue()));
                    } else if (a.getNamespaceURI() != null) {
                        e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
                    } else {
                        e.setAttribute(a.getNodeName(), a.getNodeValue());
                    }
                }
                if (deep) {
                    for (org.w3c.dom.Node c = importedNode.getFirstChild(); c != null; c = c.getNextSibling()) {
                        // Imports children recursively and casts each result to this tree's Node;
                        // any child of an unsupported type makes the whole import fail.
                        e.addChild((Node) importNode(c, true));
                    }
                }
                return e;
            }
            case TEXT_NODE:
                return new TextNode(this, importedNode.getNodeValue());
            case CDATA_SECTION_NODE:
                return new CDataNode(this, importedNode.getNodeValue());
            case COMMENT_NODE:
                return new CommentNode(this, importedNode.getNodeValue());
            case PROCESSING_INSTRUCTION_NODE:
                return new PINode(this, importedNode.getNodeName(), importedNode.getNodeValue());
            default:
                // Document, fragment, entity reference and any other types are refused.
                throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cannot import node type " + importedNode.getNodeType());
        }
    }

    public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        int c = qualifiedName.indexOf(':');
        // Unlike createElement, a null namespace is stored as "", which getNamespaceURI reads as
        // no namespace without consulting the scope.
        return new ElementNode(this, c < 0 ? null : qualifiedName.substring(0, c), c < 0 ? qualifiedName : qualifiedName.substring(c + 1),
                namespaceURI == null ? "" : namespaceURI);
    }

    public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        int c = qualifiedName.indexOf(':');
        Attribute a = new Attribute(this, null, Name.create(c < 0 ? qualifiedName : qualifiedName.substring(c + 1)), "");
        // A null namespaceURI leaves the URI unset, so the attribute later resolves its prefix
        // through its owner.
        a.setQualification(c < 0 ? null : qualifiedName.substring(0, c), namespaceURI);
        return a;
    }

    public org.w3c.dom.Element getElementById(String elementId)
    {
        return null;
    }

    public String getInputEncoding()
    {
        return inputEncoding;
    }

    public String getXmlEncoding()
    {
        // Returns the same value as getInputEncoding.
        return inputEncoding;
    }

    public boolean getXmlStandalone()
    {
        return xmlStandalone;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException
    {
        this.xmlStandalone = xmlStandalone;
    }

    public String getXmlVersion()
    {
        return xmlVersion;
    }

    public void setXmlVersion(String xmlVersion) throws DOMException
    {
        this.xmlVersion = xmlVersion;
    }

    public boolean getStrictErrorChecking()
    {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking)
    {
    }

    public String getDocumentURI()
    {
        return url;
    }

    public void setDocumentURI(String documentURI)
    {
        this.url = documentURI;
    }

    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException
    {
        // A node from another implementation cannot be moved, so a deep copy is imported and the
        // source stays where it was.
        if (!(source instanceof Node)) return importNode(source, true);
        Node n = (Node) source;
        // The node is detached first and is left parentless in this document; the caller still has
        // to append it.
        n.detachNode();
        n.setOwnerDocument(this);
        return n;
    }

    public DOMConfiguration getDomConfig()
    {
        return null;
    }

    public void normalizeDocument()
    {
        normalize();
    }

    public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName) throws DOMException
    {
        // Only elements can be renamed; attributes and other nodes are refused.
        if (!(n instanceof ElementNode)) throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
        ElementNode e = (ElementNode) n;
        int c = qualifiedName.indexOf(':');
        e.setPrefix(c < 0 ? null : qualifiedName.substring(0, c));
        e.setLocalName(Name.create(c < 0 ? qualifiedName : qualifiedName.substring(c + 1)));
        // A null namespace becomes "", fixing the element to no namespace whatever its prefix.
        e.setNamespaceURI(namespaceURI == null ? "" : namespaceURI);
        return e;
    }
}
