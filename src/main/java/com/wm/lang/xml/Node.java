/*
 * Keeps an XML tree as doubly linked children: each node holds its parent, the first and last
 * child, and its two neighbours. Every structural change goes through addChild, insertChildNode
 * and detachNode, which keep these links consistent. The DOM mutators only check node type and
 * parentage before calling them. Text is gathered recursively through collectText, and markup
 * through the abstract appendMarkup, with the top flag set only for the starting node. Namespace
 * lookups start at getFirstNamespaceDecl and follow each declaration's getNext outward through the
 * ancestors.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Base of the XML tree: a node with a parent, an owner document and a list of children kept as
 * sibling links. The "Wm" accessors return the tree's own node type; the DOM accessors of the
 * same name return the DOM view of the same nodes.
 */
public abstract class Node implements org.w3c.dom.Node
{
    protected Document ownerDocument;
    /**
     * Link invariant: a node whose parent is p sits in p's chain from firstChild to lastChild. The
     * first child's prevSibling is null, and the last child's nextSibling is null.
     */
    protected Node parent;
    protected Node firstChild;
    protected Node lastChild;
    protected Node nextSibling;
    protected Node prevSibling;
    /**
     * Created on the first setUserData call; the UserDataHandler passed there is not kept.
     */
    private Map<String, Object> userData;

    protected Node()
    {
    }

    protected Node(Document owner)
    {
        this.ownerDocument = owner;
    }

    // ---------------------------------------------------------------- tree access

    public Document getDocument()
    {
        return ownerDocument;
    }

    public void setOwnerDocument(Document doc)
    {
        // The new document is set on every descendant, overwriting whatever each one held.
        this.ownerDocument = doc;
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            c.setOwnerDocument(doc);
        }
    }

    public Node getParent()
    {
        return parent;
    }

    public Node getFirstChildWm() throws WMDocumentException
    {
        return firstChild;
    }

    public Node getLastChildWm() throws WMDocumentException
    {
        return lastChild;
    }

    public Node getNextSiblingWm() throws WMDocumentException
    {
        return nextSibling;
    }

    public Node getPreviousSiblingWm()
    {
        return prevSibling;
    }

    /** The sibling after child, which must be a child of this node. */
    public Node getNextSiblingOfChild(Node child)
    {
        // Returns null for a node whose parent is another node, so a loop over a foreign node
        // stops at once.
        return (child == null || child.parent != this) ? null : child.nextSibling;
    }

    public Name getLocalNameWm()
    {
        return null;
    }

    /** The namespace URI of the node as a Name, or null. */
    public Name getNamespaceUri()
    {
        return null;
    }

    /** The first namespace declaration in scope at this node, or null. */
    public NamespaceDecl getFirstNamespaceDecl()
    {
        return parent == null ? null : parent.getFirstNamespaceDecl();
    }

    /** Declares prefix as uri on this node; only elements and documents hold declarations. */
    public NamespaceDecl assignNamespaceDecl(Name prefix, Name uri)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no namespace declarations on " + getNodeName());
    }

    public NamespaceDecl lookUpInScopeNSDeclByPrefix(Name prefix)
    {
        // Starting at the nearest declaration means an own declaration shadows an ancestor's
        // declaration of the same prefix or URI.
        NamespaceDecl first = getFirstNamespaceDecl();
        return first == null ? null : first.lookupByPrefix(prefix);
    }

    public NamespaceDecl lookUpInScopeNSDeclByUri(Name uri)
    {
        NamespaceDecl first = getFirstNamespaceDecl();
        return first == null ? null : first.lookupByUri(uri);
    }

    public int getNumberOfChildren()
    {
        int n = 0;
        // Counts by walking the chain, so the cost grows with the number of children.
        for (Node c = firstChild; c != null; c = c.nextSibling) n++;
        return n;
    }

    /** A placeholder node that holds no markup of its own; the nodes of a parsed tree never are. */
    public boolean isFalseNode()
    {
        return false;
    }

    /** The data of the first processing instruction child, or null. */
    public String getFirstPIData()
    {
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            if (c instanceof PINode) return ((PINode) c).getData();
        }
        return null;
    }

    // ---------------------------------------------------------------- changing the tree

    /** Appends child (taken out of any tree it is in) as the last child of this node. */
    public void addChild(Node child)
    {
        if (child == null) return;
        // Detaching first keeps a node from sitting in two chains, and appending a current child
        // moves it to the end.
        child.detachNode();
        child.parent = this;
        child.prevSibling = lastChild;
        child.nextSibling = null;
        if (lastChild != null) lastChild.nextSibling = child; else firstChild = child;
        lastChild = child;
        // The owner is filled in only when the child has none; a child that already belongs to a
        // document keeps it.
        if (child.ownerDocument == null && ownerDocument != null) child.setOwnerDocument(ownerDocument);
    }

    /** Appends first and all its following siblings as children of this node. */
    public void addChildren(Node first) throws WMDocumentException
    {
        for (Node c = first; c != null; ) {
            // next is read before addChild, because addChild detaches c and clears its
            // nextSibling.
            Node next = c.nextSibling;
            addChild(c);
            c = next;
        }
    }

    /** Moves the chain that starts at first under this node. */
    public void adoptChildren(Node first) throws WMDocumentException
    {
        addChildren(first);
    }

    /** Inserts newChild before ref; at the end when ref is null or no child of this node. */
    public void insertChildNode(Node ref, Node newChild)
    {
        if (ref == null || ref.parent != this) {
            addChild(newChild);
            return;
        }
        // Inserting a node before itself does nothing; otherwise detaching it would also unlink
        // the reference.
        if (newChild == ref) return;
        // The detach runs before ref.prevSibling is read. Example: with children A, B, C,
        // inserting B before C first sets C's prevSibling to A, so B then lands between A and C.
        newChild.detachNode();
        newChild.parent = this;
        newChild.nextSibling = ref;
        newChild.prevSibling = ref.prevSibling;
        if (ref.prevSibling != null) ref.prevSibling.nextSibling = newChild; else firstChild = newChild;
        ref.prevSibling = newChild;
        if (newChild.ownerDocument == null && ownerDocument != null) newChild.setOwnerDocument(ownerDocument);
    }

    /** Takes this node out of its parent. */
    public void detachNode()
    {
        Node p = parent;
        if (p == null) return;
        // At either end of the chain, the parent's firstChild or lastChild is moved instead of a
        // neighbour's link.
        if (prevSibling != null) prevSibling.nextSibling = nextSibling; else p.firstChild = nextSibling;
        if (nextSibling != null) nextSibling.prevSibling = prevSibling; else p.lastChild = prevSibling;
        parent = null;
        nextSibling = null;
        prevSibling = null;
    }

    /**
     * Each detach makes the next child the first one, so the loop ends when the chain is empty.
     */
    public void removeAllChildren()
    {
        while (firstChild != null) firstChild.detachNode();
    }

    /** A deep copy of this node, outside any tree. */
    public Node getClone()
    {
        return (Node) cloneNode(true);
    }

    // ---------------------------------------------------------------- text and markup

    /** The text of this node: for elements the text of all descendants. */
    public String getText() throws WMDocumentException
    {
        return getTextOfChildren();
    }

    public String getTextOfChildren()
    {
        StringBuilder sb = new StringBuilder();
        // The base collectText adds nothing of its own and only recurses into the children, so the
        // result joins the text of every descendant in document order.
        collectText(sb);
        return sb.toString();
    }

    protected void collectText(StringBuilder sb)
    {
        for (Node c = firstChild; c != null; c = c.nextSibling) c.collectText(sb);
    }

    /** Appends the markup of this node to sb; an element declares all namespaces in scope. */
    public void appendGeneratedMarkup(StringBuffer sb)
    {
        // top is true only for the node the output starts with.
        appendMarkup(sb, true);
    }

    /** Appends the markup of this node; top is true for the node that the output starts with. */
    protected abstract void appendMarkup(StringBuffer sb, boolean top);

    public String getGeneratedMarkup()
    {
        StringBuffer sb = new StringBuffer();
        appendGeneratedMarkup(sb);
        return sb.toString();
    }

    public String toString()
    {
        return getGeneratedMarkup();
    }

    protected void appendChildrenMarkup(StringBuffer sb)
    {
        // Children are written with top false.
        for (Node c = firstChild; c != null; c = c.nextSibling) c.appendMarkup(sb, false);
    }

    protected abstract Node shallowCopy();

    // ---------------------------------------------------------------- DOM

    public String getNodeValue() throws DOMException
    {
        return null;
    }

    public void setNodeValue(String nodeValue) throws DOMException
    {
    }

    public org.w3c.dom.Node getParentNode()
    {
        return parent;
    }

    public NodeList getChildNodes()
    {
        // A new list is built on every call, so the returned NodeList is a snapshot that later
        // tree changes do not alter.
        final List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        for (Node c = firstChild; c != null; c = c.nextSibling) l.add(c);
        return new NodeListImpl(l);
    }

    public org.w3c.dom.Node getFirstChild()
    {
        return firstChild;
    }

    public org.w3c.dom.Node getLastChild()
    {
        return lastChild;
    }

    public org.w3c.dom.Node getPreviousSibling()
    {
        return prevSibling;
    }

    public org.w3c.dom.Node getNextSibling()
    {
        return nextSibling;
    }

    public NamedNodeMap getAttributes()
    {
        return null;
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        return ownerDocument;
    }

    private Node checkChild(org.w3c.dom.Node n)
    {
        // Nodes from another DOM implementation are refused with WRONG_DOCUMENT_ERR instead of
        // being linked in.
        if (!(n instanceof Node)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not a node of this tree");
        }
        return (Node) n;
    }

    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException
    {
        Node n = checkChild(newChild);
        // A null reference appends at the end, as DOM insertBefore defines.
        if (refChild == null) {
            addChild(n);
        } else {
            Node r = checkChild(refChild);
            if (r.parent != this) throw new DOMException(DOMException.NOT_FOUND_ERR, "reference node is no child");
            insertChildNode(r, n);
        }
        return n;
    }

    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) throws DOMException
    {
        Node o = checkChild(oldChild);
        if (o.parent != this) throw new DOMException(DOMException.NOT_FOUND_ERR, "old node is no child");
        // The new node is inserted before the old one so that it takes its position; only then is
        // the old node detached.
        insertChildNode(o, checkChild(newChild));
        o.detachNode();
        return o;
    }

    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException
    {
        Node o = checkChild(oldChild);
        if (o.parent != this) throw new DOMException(DOMException.NOT_FOUND_ERR, "node is no child");
        o.detachNode();
        return o;
    }

    public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException
    {
        Node n = checkChild(newChild);
        addChild(n);
        return n;
    }

    public boolean hasChildNodes()
    {
        return firstChild != null;
    }

    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        // shallowCopy makes the node itself, and the owner is copied over. In a deep copy, each
        // child is cloned recursively and linked in with addChild. The copy gets no parent.
        Node copy = shallowCopy();
        copy.ownerDocument = ownerDocument;
        if (deep) {
            for (Node c = firstChild; c != null; c = c.nextSibling) copy.addChild((Node) c.cloneNode(true));
        }
        return copy;
    }

    public void normalize()
    {
        for (Node c = firstChild; c != null; ) {
            Node next = c.nextSibling;
            // Only adjacent plain text nodes merge; CDATA sections stay separate.
            if (c instanceof TextNode && next instanceof TextNode && !(c instanceof CDataNode) && !(next instanceof CDataNode)) {
                ((TextNode) c).appendData(((TextNode) next).getData());
                next.detachNode();
                // After a merge the loop stays on c, so a run of three text nodes "a", "b", "c"
                // collapses into one node "abc".
                continue;
            }
            c.normalize();
            c = next;
        }
    }

    public boolean isSupported(String feature, String version)
    {
        return false;
    }

    public String getNamespaceURI()
    {
        return null;
    }

    public String getPrefix()
    {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException
    {
        throw new DOMException(DOMException.NAMESPACE_ERR, "prefix cannot be set on this node");
    }

    public String getLocalName()
    {
        return null;
    }

    public boolean hasAttributes()
    {
        return false;
    }

    public String getBaseURI()
    {
        return ownerDocument == null ? null : ownerDocument.getDocumentURI();
    }

    public short compareDocumentPosition(org.w3c.dom.Node other) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    public String getTextContent() throws DOMException
    {
        return getTextOfChildren();
    }

    public void setTextContent(String textContent) throws DOMException
    {
        removeAllChildren();
        if (textContent != null && textContent.length() > 0) addChild(new TextNode(ownerDocument, textContent));
    }

    public boolean isSameNode(org.w3c.dom.Node other)
    {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI)
    {
        // Declarations are checked from the nearest scope outward, so the innermost binding of the
        // URI wins.
        for (NamespaceDecl d = getFirstNamespaceDecl(); d != null; d = d.getNext()) {
            if (namespaceURI != null && namespaceURI.equals(d.getValue())) return d.getLocalName();
        }
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        String def = lookupNamespaceURI(null);
        return def == null ? namespaceURI == null : def.equals(namespaceURI);
    }

    public String lookupNamespaceURI(String prefix)
    {
        for (NamespaceDecl d = getFirstNamespaceDecl(); d != null; d = d.getNext()) {
            String p = d.getLocalName();
            if (prefix == null ? p == null || p.length() == 0 : prefix.equals(p)) return d.getValue();
        }
        return null;
    }

    public boolean isEqualNode(org.w3c.dom.Node arg)
    {
        // Two nodes are equal exactly when their generated markup strings match.
        return arg instanceof Node && getGeneratedMarkup().equals(((Node) arg).getGeneratedMarkup());
    }

    public Object getFeature(String feature, String version)
    {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        if (userData == null) userData = new HashMap<String, Object>();
        // A null value removes the key. Either way the previous value, or null, is returned.
        return data == null ? userData.remove(key) : userData.put(key, data);
    }

    public Object getUserData(String key)
    {
        return userData == null ? null : userData.get(key);
    }

    // ---------------------------------------------------------------- helpers

    static String escape(String s, boolean attr)
    {
        // A null input gives the empty string.
        if (s == null) return "";
        // The builder is created only at the first character that needs replacing, copying the
        // part before it. With no replacement the input string itself is returned; for example,
        // "a<b" becomes "a&lt;b".
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = null;
            switch (c) {
                case '&': r = "&amp;"; break;
                case '<': r = "&lt;"; break;
                case '>': r = "&gt;"; break;
                // Double quotes are escaped only in attribute values.
                case '"': if (attr) r = "&quot;"; break;
                default: break;
            }
            if (r != null) {
                if (sb == null) { sb = new StringBuilder(s.length() + 16); sb.append(s, 0, i); }
                sb.append(r);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }

    /** A DOM NodeList over a fixed list. */
    public static class NodeListImpl implements NodeList
    {
        private final List<? extends org.w3c.dom.Node> nodes;

        public NodeListImpl(List<? extends org.w3c.dom.Node> nodes)
        {
            // The list is kept as given, so the node list reflects later changes to that list.
            this.nodes = nodes;
        }

        public org.w3c.dom.Node item(int index)
        {
            // An index out of range yields null rather than an exception.
            return index < 0 || index >= nodes.size() ? null : nodes.get(index);
        }

        public int getLength()
        {
            return nodes.size();
        }
    }
}
