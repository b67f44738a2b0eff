/*
 * Gives elements and documents their own namespace declarations, kept as a singly linked chain
 * from firstOwnDecl through each declaration's nextOwn. When a node declares nothing, scope
 * lookups fall back to the parent's chain. Child element search covers direct children only.
 * getElementsByTagName and getElementsByTagNameNS walk all descendants in document order through
 * collectElements and wrap the result as a DOM NodeList.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/** A node that holds child nodes: an element or a document. */
public abstract class ElementNodeBase extends Node
{
    /**
     * Head of this node's own declarations, in the order they were first assigned; null when it
     * declares none.
     */
    protected NamespaceDecl firstOwnDecl;

    protected ElementNodeBase(Document doc)
    {
        super(doc);
    }

    public NamespaceDecl getFirstOwnNamespaceDecl()
    {
        return firstOwnDecl;
    }

    public NamespaceDecl getFirstNamespaceDecl()
    {
        // Own declarations come first; without any, the parent's answer is returned, which leads
        // to the nearest ancestor that declares something.
        if (firstOwnDecl != null) return firstOwnDecl;
        return parent == null ? null : parent.getFirstNamespaceDecl();
    }

    /** Declares prefix (null: the default namespace) as uri on this element, replacing an own one. */
    public NamespaceDecl assignNamespaceDecl(Name prefix, Name uri)
    {
        // An empty prefix is folded into null, so both mean the default namespace declaration.
        String p = prefix == null || prefix.toString().length() == 0 ? null : prefix.toString();
        NamespaceDecl last = null;
        for (NamespaceDecl d = firstOwnDecl; d != null; d = d.nextOwn) {
            Name dp = d.getPrefixWm();
            if (p == null ? dp == null : dp != null && p.equals(dp.toString())) {
                // An existing declaration of the same prefix is rebound in place, so assigning one
                // prefix twice still leaves a single declaration.
                d.setUri(uri);
                return d;
            }
            last = d;
        }
        // New declarations go to the tail of the chain, which keeps first-assignment order.
        NamespaceDecl nd = new NamespaceDecl(ownerDocument, this, p == null ? null : prefix, uri);
        if (last == null) firstOwnDecl = nd; else last.nextOwn = nd;
        return nd;
    }

    public void removeNamespaceDecl(NamespaceDecl decl)
    {
        NamespaceDecl prev = null;
        for (NamespaceDecl d = firstOwnDecl; d != null; prev = d, d = d.nextOwn) {
            if (d == decl) {
                if (prev == null) firstOwnDecl = d.nextOwn; else prev.nextOwn = d.nextOwn;
                // Clearing nextOwn stops the removed declaration's getNext from still reaching
                // this node's remaining declarations. A declaration that is not in the chain is
                // left untouched.
                d.nextOwn = null;
                return;
            }
        }
    }

    /** The first child element, or null. */
    public ElementNode getFirstElement()
    {
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            if (c instanceof ElementNode) return (ElementNode) c;
        }
        return null;
    }

    /** The child elements with the given local name (any when null). */
    public List<ElementNode> getChildElements(String localName)
    {
        List<ElementNode> l = new ArrayList<ElementNode>();
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            if (c instanceof ElementNode && (localName == null || localName.equals(c.getLocalName()))) l.add((ElementNode) c);
        }
        return l;
    }

    protected void collectElements(String ns, String localName, boolean useNs, List<org.w3c.dom.Node> out)
    {
        // The walk is pre-order: a match is added before its own descendants, which gives document
        // order, and this node itself is never tested.
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            if (c instanceof ElementNode) {
                ElementNode e = (ElementNode) c;
                boolean match;
                if (useNs) {
                    // With namespaces, "*" matches any local name or any URI, and a null ns
                    // matches only elements without a namespace URI.
                    match = ("*".equals(localName) || localName.equals(e.getLocalName()))
                            && ("*".equals(ns) || (ns == null ? e.getNamespaceURI() == null : ns.equals(e.getNamespaceURI())));
                } else {
                    match = "*".equals(localName) || localName.equals(e.getNodeName());
                }
                if (match) out.add(e);
                e.collectElements(ns, localName, useNs, out);
            }
        }
    }

    public NodeList getElementsByTagName(String name)
    {
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        collectElements(null, name, false, l);
        return new NodeListImpl(l);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
    {
        List<org.w3c.dom.Node> l = new ArrayList<org.w3c.dom.Node>();
        collectElements(namespaceURI, localName, true, l);
        return new NodeListImpl(l);
    }
}
