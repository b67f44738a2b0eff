package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * A namespace declaration of an element. getNext walks the declarations in scope: the
 * element's own ones first, then those of its ancestors.
 */
public class NamespaceDecl extends Attribute
{
    public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    private Name nsPrefix;
    private Name uri;
    private final ElementNodeBase scope;
    NamespaceDecl nextOwn;

    /** A declaration made on scope, an element or a document (null: none yet). */
    public NamespaceDecl(Document doc, ElementNodeBase scope, Name prefix, Name uri)
    {
        super(doc, scope instanceof ElementNode ? (ElementNode) scope : null, prefix == null || prefix.toString().length() == 0 ? Name.create("xmlns") : prefix, uri == null ? "" : uri.toString());
        this.nsPrefix = prefix == null || prefix.toString().length() == 0 ? null : prefix;
        this.uri = uri;
        this.scope = scope;
        setQualification(nsPrefix == null ? null : "xmlns", XMLNS_URI);
    }

    /** The declared prefix; null for a default namespace declaration. */
    public Name getPrefixWm()
    {
        return nsPrefix;
    }

    public Name getUri()
    {
        return uri;
    }

    void setUri(Name uri)
    {
        this.uri = uri;
        this.value = uri == null ? "" : uri.toString();
    }

    /** The declared prefix, or "xmlns" for a default declaration. */
    public String getLocalName()
    {
        return nsPrefix == null ? "xmlns" : nsPrefix.toString();
    }

    public String getName()
    {
        return nsPrefix == null ? "xmlns" : "xmlns:" + nsPrefix;
    }

    public String getValue()
    {
        return uri == null ? null : uri.toString();
    }

    public String getNodeValue()
    {
        return getValue();
    }

    /** The next declaration in scope, or null. */
    public NamespaceDecl getNext()
    {
        if (nextOwn != null) return nextOwn;
        if (scope == null) return null;
        Node p = scope.getParent();
        return p == null ? null : p.getFirstNamespaceDecl();
    }

    /** The first declaration from this one on that binds uri, or null. */
    public NamespaceDecl lookupByUri(Name uri)
    {
        String u = uri == null ? null : uri.toString();
        for (NamespaceDecl d = this; d != null; d = d.getNext()) {
            if (u == null ? d.getValue() == null : u.equals(d.getValue())) return d;
        }
        return null;
    }

    /** The first declaration from this one on that declares prefix (null: the default one). */
    public NamespaceDecl lookupByPrefix(Name prefix)
    {
        String p = prefix == null || prefix.toString().length() == 0 ? null : prefix.toString();
        for (NamespaceDecl d = this; d != null; d = d.getNext()) {
            Name dp = d.getPrefixWm();
            if (p == null ? dp == null : dp != null && p.equals(dp.toString())) return d;
        }
        return null;
    }

    protected Node shallowCopy()
    {
        return new NamespaceDecl(ownerDocument, null, nsPrefix, uri);
    }
}
