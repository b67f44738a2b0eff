/*
 * Adapts the server's XML element node to the SAAJ SOAPElement interface. Each element carries a
 * protocol string, set by the code that builds or copies it and spread down the tree by
 * propagateProtocol; the protocol picks the envelope namespace used for encodingStyle. New
 * children are built with this element's document and protocol and passed through
 * fixNamespaceDecls, so a child declares its prefix itself only when the parent's scope does not
 * already bind it. Lookups walk the direct children into lists, so their iterators are snapshots;
 * getNodeFromDocument follows a slash path down the tree by local name.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A SAAJ element on top of the XML tree. Each element knows the SOAP protocol of its message,
 * which decides the envelope namespace of the names it makes.
 */
public class SOAPElement extends ElementNode implements javax.xml.soap.SOAPElement, SOAPConstants
{
    /**
     * Defaults to SOAP 1.1; setProtocol never replaces it with null, and any value other than the
     * SOAP 1.2 name selects the 1.1 envelope namespace.
     */
    protected String protocol = SOAP_1_1_PROTOCOL;
    /**
     * The value last given to setEncodingStyle; getEncodingStyle prefers it over the attribute.
     */
    protected String encodingStyle;

    public SOAPElement(Document doc, Token token)
    {
        super(doc, token);
    }

    /** An element named by a SAAJ name, outside any document. */
    public SOAPElement(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        // An empty or null URI becomes null, so the element has no namespace rather than an empty
        // one.
        super(null, name.getPrefix(), name.getLocalName(), name.getURI() == null || name.getURI().length() == 0 ? null : name.getURI());
    }

    // ---------------------------------------------------------------- protocol

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        // A null protocol is ignored and the current one is kept.
        if (protocol != null) this.protocol = protocol;
    }

    /** Sets the protocol on this element and every SOAP element below it. */
    public void propagateProtocol(String protocol)
    {
        setProtocol(protocol);
        // Recurses only into direct children that are SOAP elements; the walk does not enter any
        // other node, so SOAP elements below such a node keep their protocol.
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof SOAPElement) ((SOAPElement) c).propagateProtocol(protocol);
        }
    }

    protected String envelopeNamespace()
    {
        // Only an exact match with SOAP_1_2_PROTOCOL gives the 1.2 namespace.
        return SOAP_1_2_PROTOCOL.equals(protocol) ? URI_NS_SOAP_1_2_ENVELOPE : URI_NS_SOAP_1_1_ENVELOPE;
    }

    public Name getName()
    {
        return Name.of(getLocalName(), getPrefix(), getNamespaceURI());
    }

    // ---------------------------------------------------------------- namespaces

    /** Declares the prefix of this element when the scope of parent does not bind it already. */
    public void fixNamespaceDecls(ElementNode parent)
    {
        String uri = explicitUri;
        // With no namespace there is no prefix binding to declare.
        if (uri == null || uri.length() == 0) return;
        String p = getPrefix();
        // A null prefix stays null, so the lookups below concern the default namespace.
        com.wm.util.Name pn = p == null ? null : com.wm.util.Name.create(p);
        NamespaceDecl own = firstOwnDecl == null ? null : firstOwnDecl.lookupByPrefix(pn);
        // The owner check counts only a declaration made on this element itself, and such a
        // declaration is kept as it is.
        if (own != null && own.getOwner() == this) return;
        NamespaceDecl inScope = parent == null ? null : parent.lookUpInScopeNSDeclByPrefix(pn);
        // Declares when the parent's scope leaves the prefix unbound or binds it elsewhere: with
        // prefix m in namespace U, a parent binding m to V makes this element declare m as U,
        // while a parent binding m to U adds nothing.
        if (inScope == null || !uri.equals(inScope.getValue())) {
            assignNamespaceDecl(pn, com.wm.util.Name.create(uri));
        }
    }

    /**
     * Copies the namespace declarations of source onto this element; with all, the declarations in
     * scope at source are copied when the scope of parent does not bind their prefix the same way.
     */
    public void fixNamespaceDecls(Node source, ElementNode parent, boolean all)
    {
        if (source instanceof ElementNode) {
            ElementNode src = (ElementNode) source;
            for (NamespaceDecl d = src.getFirstNamespaceDecl(); d != null; d = d.getNext()) {
                boolean own = d.getOwner() == src;
                // The loop stops at the first declaration that source does not own, so without all
                // only the leading own declarations are copied.
                if (!own && !all) break;
                // A prefix this element already declares itself keeps its binding.
                if (firstOwnDecl != null && firstOwnDecl.lookupByPrefix(d.getPrefixWm()) != null
                        && firstOwnDecl.lookupByPrefix(d.getPrefixWm()).getOwner() == this) continue;
                NamespaceDecl inScope = parent == null ? null : parent.lookUpInScopeNSDeclByPrefix(d.getPrefixWm());
                // Source's own declarations are always copied; inherited ones are copied only when
                // parent's scope does not bind the prefix to the same value.
                if (own || inScope == null || !String.valueOf(d.getValue()).equals(inScope.getValue())) {
                    assignNamespaceDecl(d.getPrefixWm(), d.getUri());
                }
            }
            // The element takes source's namespace only when it has none of its own, and its
            // prefix is then declared against parent below.
            if (explicitUri == null && src.getNamespaceURI() != null) explicitUri = src.getNamespaceURI();
        }
        fixNamespaceDecls(parent);
    }

    // ---------------------------------------------------------------- finding nodes

    /**
     * Follows a path of child element names, such as "/SOAP-ENV:Envelope/SOAP-ENV:Body", from
     * start; on a document the first step names the document element. Steps match by local name;
     * a step with the SOAP-ENV prefix also needs the envelope namespace of protocol when the
     * element has a namespace. Gives null when a step is not found.
     */
    public static Node getNodeFromDocument(Node start, String path, String protocol) throws javax.xml.soap.SOAPException
    {
        // A null start or path gives null; a path with no non-empty steps gives start itself.
        if (start == null || path == null) return null;
        String envNs = SOAP_1_2_PROTOCOL.equals(protocol) ? URI_NS_SOAP_1_2_ENVELOPE : URI_NS_SOAP_1_1_ENVELOPE;
        Node cur = start;
        for (String step : path.split("/")) {
            // Leading, trailing and doubled slashes give empty steps, which are skipped.
            if (step.length() == 0) continue;
            int c = step.indexOf(':');
            String prefix = c < 0 ? null : step.substring(0, c);
            String local = c < 0 ? step : step.substring(c + 1);
            Node found = null;
            for (Node ch = (Node) cur.getFirstChild(); ch != null && found == null; ch = (Node) ch.getNextSibling()) {
                if (!(ch instanceof ElementNode) || !local.equals(ch.getLocalName())) continue;
                String ns = ch.getNamespaceURI();
                // Only the SOAP-ENV prefix adds a check. For example, with protocol SOAP 1.2, an
                // Envelope child in the 1.1 namespace with prefix soap is skipped, but the same
                // child with prefix SOAP-ENV, or one with no namespace, is accepted. Other
                // prefixes are not compared.
                if (SOAP_ENV_PREFIX.equals(prefix) && ns != null && !ns.equals(envNs) && !SOAP_ENV_PREFIX.equals(ch.getPrefix())) continue;
                // The first matching child is taken, and later siblings of the same name are not
                // reached.
                found = ch;
            }
            if (found == null) return null;
            cur = found;
        }
        return cur;
    }

    public Iterator<javax.xml.soap.Node> getChildElements()
    {
        List<javax.xml.soap.Node> l = new ArrayList<javax.xml.soap.Node>();
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            // Every SAAJ node child is listed, not only elements.
            if (c instanceof javax.xml.soap.Node) l.add((javax.xml.soap.Node) c);
        }
        return l.iterator();
    }

    public Iterator<javax.xml.soap.Node> getChildElements(javax.xml.soap.Name name)
    {
        // A null URI becomes the empty string, which matches only children with no namespace.
        return getChildElements(new QName(name.getURI() == null ? "" : name.getURI(), name.getLocalName()));
    }

    public Iterator<javax.xml.soap.Node> getChildElements(QName qname)
    {
        List<javax.xml.soap.Node> l = new ArrayList<javax.xml.soap.Node>();
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof javax.xml.soap.SOAPElement && matches((ElementNode) c, qname.getNamespaceURI(), qname.getLocalPart())) {
                l.add((javax.xml.soap.Node) c);
            }
        }
        return l.iterator();
    }

    private static boolean matches(ElementNode e, String uri, String local)
    {
        String ns = e.getNamespaceURI();
        // An empty or null uri matches only elements with no namespace; otherwise the namespaces
        // must be equal.
        return local.equals(e.getLocalName()) && (uri == null || uri.length() == 0 ? ns == null : uri.equals(ns));
    }

    /** The child elements with the same name and namespace as node. */
    public Iterator<?> examineElement(Node node)
    {
        List<Node> l = new ArrayList<Node>();
        // A null node gives an empty iterator.
        if (node != null) {
            for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
                if (c instanceof ElementNode && matches((ElementNode) c, node.getNamespaceURI(), node.getLocalName())) l.add(c);
            }
        }
        return l.iterator();
    }

    /** The child elements. */
    public Iterator<?> examineAllElements()
    {
        List<Node> l = new ArrayList<Node>();
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof ElementNode) l.add(c);
        }
        return l.iterator();
    }

    public void removeElement(SOAPElement element)
    {
        // An element that is not a direct child is ignored silently, unlike the Node overload,
        // which throws.
        if (element != null && element.getParent() == this) element.detachNode();
    }

    public void removeElement(Node node) throws WMDocumentException
    {
        if (node == null) return;
        // Only direct children may be removed; any other node raises an error.
        if (node.getParent() != this) throw new WMDocumentException("Node " + node.getNodeName() + " is no child of " + getNodeName());
        node.detachNode();
    }

    /** Removes the child element at index (counting elements only). */
    public void removeElement(int index)
    {
        int i = 0;
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            // Counts element children only and skips text: with children text, A, text, B, index 1
            // removes B. An index past the last element, or below zero, removes nothing.
            if (c instanceof ElementNode && i++ == index) {
                c.detachNode();
                return;
            }
        }
    }

    /** Removes the child elements with the given local name and namespace. */
    public void removeElement(String localName, String uri)
    {
        for (Node c = (Node) getFirstChild(); c != null; ) {
            // The next sibling is read before c is detached, so the walk does not depend on c's
            // links after it leaves the tree.
            Node next = (Node) c.getNextSibling();
            if (c instanceof ElementNode && matches((ElementNode) c, uri, localName)) c.detachNode();
            c = next;
        }
    }

    // ---------------------------------------------------------------- SAAJ node

    public String getValue()
    {
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            // Gives the text of the first text child only; an element without a text child gives
            // null.
            if (c instanceof com.wm.lang.xml.TextNode) return ((com.wm.lang.xml.TextNode) c).getText();
        }
        return null;
    }

    public void setValue(String value)
    {
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof com.wm.lang.xml.TextNode) {
                ((com.wm.lang.xml.TextNode) c).setText(value);
                return;
            }
        }
        // With no text child, an element that has other children refuses the value, while an empty
        // element gets a new text child.
        if (getFirstChild() != null) throw new IllegalStateException("element has no text child");
        addChild(new Text(getDocument(), value));
    }

    public void setParentElement(javax.xml.soap.SOAPElement parent) throws javax.xml.soap.SOAPException
    {
        if (parent == null) throw new IllegalArgumentException("parent is null");
        // Only nodes of this server's tree can become parents; the element is appended as their
        // last child.
        if (!(parent instanceof Node)) throw new javax.xml.soap.SOAPException("parent is no element of this tree");
        ((Node) parent).addChild(this);
    }

    public javax.xml.soap.SOAPElement getParentElement()
    {
        Node p = getParent();
        // A document or any parent that is not a SAAJ element gives null.
        return p instanceof javax.xml.soap.SOAPElement ? (javax.xml.soap.SOAPElement) p : null;
    }

    public void recycleNode()
    {
    }

    // ---------------------------------------------------------------- SAAJ element

    protected SOAPElement newChild(Name name) throws javax.xml.soap.SOAPException
    {
        // The child shares this element's document and protocol but is not attached yet; the
        // caller fixes its namespaces and adds it.
        try {
            SOAPElement e = new SOAPElement(name);
            e.setOwnerDocument(getDocument());
            e.setProtocol(protocol);
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    public javax.xml.soap.SOAPElement addChildElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException
    {
        SOAPElement e = newChild(Name.of(name.getLocalName(), name.getPrefix(), name.getURI()));
        // Namespaces are fixed against this element before the child joins the tree.
        e.fixNamespaceDecls(this);
        addChild(e);
        return e;
    }

    public javax.xml.soap.SOAPElement addChildElement(QName qname) throws javax.xml.soap.SOAPException
    {
        return addChildElement(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
    }

    public javax.xml.soap.SOAPElement addChildElement(String localName) throws javax.xml.soap.SOAPException
    {
        // With no prefix and no URI the child has no namespace, and no declaration is added.
        return addChildElement(Name.create(localName, null, null));
    }

    public javax.xml.soap.SOAPElement addChildElement(String localName, String prefix) throws javax.xml.soap.SOAPException
    {
        // The prefix must be bound in scope here; its URI becomes the child's namespace, so the
        // existing binding covers it.
        String uri = getNamespaceURI(prefix);
        if (uri == null) throw new javax.xml.soap.SOAPException("Prefix " + prefix + " is not declared");
        return addChildElement(Name.create(localName, prefix, uri));
    }

    public javax.xml.soap.SOAPElement addChildElement(String localName, String prefix, String uri) throws javax.xml.soap.SOAPException
    {
        return addChildElement(Name.create(localName, prefix, uri));
    }

    public javax.xml.soap.SOAPElement addChildElement(javax.xml.soap.SOAPElement element) throws javax.xml.soap.SOAPException
    {
        // The element itself is attached, not a copy, after it takes this element's document; only
        // SOAP elements get their prefix declared.
        if (!(element instanceof Node)) throw new javax.xml.soap.SOAPException("element is no element of this tree");
        Node n = (Node) element;
        n.setOwnerDocument(getDocument());
        if (n instanceof SOAPElement) ((SOAPElement) n).fixNamespaceDecls(this);
        addChild(n);
        return element;
    }

    public void removeContents()
    {
        removeAllChildren();
    }

    public javax.xml.soap.SOAPElement addTextNode(String text) throws javax.xml.soap.SOAPException
    {
        // Returns this element, not the new text node.
        addChild(new Text(getDocument(), text));
        return this;
    }

    public javax.xml.soap.SOAPElement addAttribute(javax.xml.soap.Name name, String value) throws javax.xml.soap.SOAPException
    {
        String uri = name.getURI();
        // Without a URI the attribute is plain. With a URI it is set by qualified name, and its
        // prefix is declared here when the scope binds it differently: p:lang in U with p unbound
        // adds the attribute and a declaration of p as U.
        if (uri == null || uri.length() == 0) {
            setAttribute(name.getLocalName(), value);
        } else {
            setAttributeNS(uri, name.getQualifiedName(), value);
            String p = name.getPrefix();
            if (p != null && p.length() > 0 && !uri.equals(lookupNamespaceURI(p))) {
                assignNamespaceDecl(com.wm.util.Name.create(p), com.wm.util.Name.create(uri));
            }
        }
        return this;
    }

    public javax.xml.soap.SOAPElement addAttribute(QName qname, String value) throws javax.xml.soap.SOAPException
    {
        return addAttribute(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()), value);
    }

    public javax.xml.soap.SOAPElement addNamespaceDeclaration(String prefix, String uri) throws javax.xml.soap.SOAPException
    {
        // An empty prefix declares the default namespace; a null uri becomes the empty string.
        assignNamespaceDecl(prefix == null || prefix.length() == 0 ? null : com.wm.util.Name.create(prefix), com.wm.util.Name.create(uri == null ? "" : uri));
        return this;
    }

    public String getAttributeValue(javax.xml.soap.Name name)
    {
        // Without a URI the attribute is found by plain name, otherwise by namespace and local
        // name.
        org.w3c.dom.Attr a = name.getURI() == null || name.getURI().length() == 0
                ? getAttributeNode(name.getLocalName())
                : getAttributeNodeNS(name.getURI(), name.getLocalName());
        return a == null ? null : a.getValue();
    }

    public String getAttributeValue(QName qname)
    {
        return getAttributeValue(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
    }

    public Iterator<javax.xml.soap.Name> getAllAttributes()
    {
        List<javax.xml.soap.Name> l = new ArrayList<javax.xml.soap.Name>();
        for (Attribute a : getAttributeList()) l.add(Name.create(a.getLocalName(), a.getPrefix(), a.getNamespaceURI()));
        return l.iterator();
    }

    public Iterator<QName> getAllAttributesAsQNames()
    {
        List<QName> l = new ArrayList<QName>();
        for (Attribute a : getAttributeList()) l.add(Name.of(a.getLocalName(), a.getPrefix(), a.getNamespaceURI()));
        return l.iterator();
    }

    public String getNamespaceURI(String prefix)
    {
        return lookupNamespaceURI(prefix == null || prefix.length() == 0 ? null : prefix);
    }

    public Iterator<String> getNamespacePrefixes()
    {
        List<String> l = new ArrayList<String>();
        // Lists the element's own declarations and stops at the first one it does not own; the
        // default namespace has no prefix and is left out.
        for (NamespaceDecl d = getFirstOwnNamespaceDecl(); d != null && d.getOwner() == this; d = d.getNext()) {
            if (d.getPrefixWm() != null) l.add(d.getPrefixWm().toString());
        }
        return l.iterator();
    }

    public Iterator<String> getVisibleNamespacePrefixes()
    {
        List<String> l = new ArrayList<String>();
        for (NamespaceDecl d = getFirstNamespaceDecl(); d != null; d = d.getNext()) {
            // Walks every declaration in scope and keeps each prefix once, in the order first met.
            if (d.getPrefixWm() != null && !l.contains(d.getPrefixWm().toString())) l.add(d.getPrefixWm().toString());
        }
        return l.iterator();
    }

    public QName createQName(String localName, String prefix) throws javax.xml.soap.SOAPException
    {
        String uri = getNamespaceURI(prefix);
        // A non-empty prefix must be bound; an empty or null prefix with no default namespace
        // gives a QName in no namespace.
        if (uri == null && prefix != null && prefix.length() > 0) throw new javax.xml.soap.SOAPException("Prefix " + prefix + " is not declared");
        return new QName(uri == null ? "" : uri, localName, prefix == null ? "" : prefix);
    }

    public javax.xml.soap.Name getElementName()
    {
        return getName();
    }

    public QName getElementQName()
    {
        return getName();
    }

    /** The name of the element as the server's qualified name. */
    public com.wm.util.QName getQName()
    {
        String ns = getNamespaceURI();
        // A missing namespace becomes the empty string.
        return com.wm.util.QName.create(ns == null ? "" : ns, getLocalName());
    }

    public javax.xml.soap.SOAPElement setElementQName(QName newName) throws javax.xml.soap.SOAPException
    {
        setLocalName(com.wm.util.Name.create(newName.getLocalPart()));
        setPrefix(newName.getPrefix());
        setNamespaceURI(newName.getNamespaceURI());
        // After renaming, the prefix is checked again against the parent's scope; a parent that is
        // not an element counts as having no scope.
        fixNamespaceDecls(getParent() instanceof ElementNode ? (ElementNode) getParent() : null);
        return this;
    }

    public boolean removeAttribute(javax.xml.soap.Name name)
    {
        org.w3c.dom.Attr a = name.getURI() == null || name.getURI().length() == 0
                ? getAttributeNode(name.getLocalName())
                : getAttributeNodeNS(name.getURI(), name.getLocalName());
        // Returns false and changes nothing when the attribute is absent.
        if (a == null) return false;
        removeAttributeNode(a);
        return true;
    }

    public boolean removeAttribute(QName qname)
    {
        return removeAttribute(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
    }

    public boolean removeNamespaceDeclaration(String prefix)
    {
        NamespaceDecl d = getFirstOwnNamespaceDecl();
        d = d == null ? null : d.lookupByPrefix(prefix == null || prefix.length() == 0 ? null : com.wm.util.Name.create(prefix));
        // Only a declaration on this element itself can be removed; an inherited one gives false.
        if (d == null || d.getOwner() != this) return false;
        removeNamespaceDecl(d);
        return true;
    }

    public void setEncodingStyle(String encodingStyle) throws javax.xml.soap.SOAPException
    {
        this.encodingStyle = encodingStyle;
        // The attribute lives in the envelope namespace of the current protocol with the SOAP-ENV
        // prefix; null removes it from that namespace.
        if (encodingStyle == null) {
            removeAttributeNS(envelopeNamespace(), "encodingStyle");
        } else {
            setAttributeNS(envelopeNamespace(), SOAP_ENV_PREFIX + ":encodingStyle", encodingStyle);
        }
    }

    public String getEncodingStyle()
    {
        // The stored value wins; otherwise the attribute is read, and an empty value counts as
        // none.
        if (encodingStyle != null) return encodingStyle;
        String v = getAttributeNS(envelopeNamespace(), "encodingStyle");
        return v == null || v.length() == 0 ? null : v;
    }

    protected com.wm.lang.xml.Node shallowCopy()
    {
        try {
            SOAPElement e = new SOAPElement(Name.of(getLocalName(), getPrefix(), getNamespaceURI()));
            copyHeadInto(e);
            // The SAAJ fields are copied directly, next to what copyHeadInto carries over.
            e.protocol = protocol;
            e.encodingStyle = encodingStyle;
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            // shallowCopy declares no checked exception, so a name failure surfaces as
            // IllegalStateException.
            throw new IllegalStateException(se);
        }
    }
}
