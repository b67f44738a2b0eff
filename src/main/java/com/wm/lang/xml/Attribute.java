/*
 * Holds one element attribute as a local name, a value and an optional prefix and namespace URI,
 * and serves them through both DOM Attr getters and Name-returning getters. Prefix and URI come
 * either from a namespace declaration or directly from parsed markup. When no URI is stored, the
 * prefix is resolved through the owner element. Copies store the resolved URI so that they no
 * longer depend on an owner.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

/** An attribute of an element; its prefix and namespace come from a namespace declaration. */
public class Attribute extends Node implements org.w3c.dom.Attr
{
    /**
     * May be null, as after createAttribute or shallowCopy; a prefix then cannot be resolved, and
     * getNamespaceURI yields null.
     */
    protected ElementNode owner;
    protected Name localName;
    protected String value;
    protected NamespaceDecl nsDecl;
    /**
     * Empty strings here read back as null from the getters.
     */
    protected String prefix;
    protected String nsUri;

    public Attribute(Document doc, ElementNode owner, Name localName, String value)
    {
        super(doc);
        this.owner = owner;
        this.localName = localName;
        this.value = value;
    }

    /** Sets the declaration that gives this attribute its prefix and namespace. */
    public void setNamespaceDecl(NamespaceDecl decl)
    {
        this.nsDecl = decl;
        // A null declaration clears only nsDecl; the prefix and URI set earlier are kept.
        if (decl != null) {
            this.prefix = decl.getPrefixWm() == null ? null : decl.getPrefixWm().toString();
            this.nsUri = decl.getValue();
        }
    }

    public NamespaceDecl getNamespaceDecl()
    {
        return nsDecl;
    }

    /** Sets prefix and namespace directly, as read from the markup. */
    void setQualification(String prefix, String uri)
    {
        this.prefix = prefix;
        this.nsUri = uri;
    }

    void setOwner(ElementNode owner)
    {
        this.owner = owner;
    }

    public ElementNode getOwner()
    {
        return owner;
    }

    public Name getLocalNameWm()
    {
        return localName;
    }

    public String getLocalName()
    {
        return localName == null ? null : localName.toString();
    }

    public String getPrefix()
    {
        return prefix == null || prefix.length() == 0 ? null : prefix;
    }

    public String getNamespaceURI()
    {
        // A stored URI wins, and an empty one means no namespace without falling back to the
        // prefix: prefix "a" with nsUri "" yields null.
        if (nsUri != null) return nsUri.length() == 0 ? null : nsUri;
        if (prefix != null && prefix.length() > 0 && owner != null) return owner.lookupNamespaceURI(prefix);
        return null;
    }

    public Name getNamespaceUri()
    {
        String u = getNamespaceURI();
        return u == null ? null : Name.create(u);
    }

    public String getName()
    {
        String p = getPrefix();
        // Example: prefix "x" and local name "id" give "x:id"; with no prefix the result is just
        // "id".
        return p == null ? getLocalName() : p + ":" + getLocalName();
    }

    public String getNodeName()
    {
        return getName();
    }

    public short getNodeType()
    {
        return ATTRIBUTE_NODE;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value) throws DOMException
    {
        this.value = value;
    }

    public String getNodeValue()
    {
        return value;
    }

    public void setNodeValue(String v)
    {
        this.value = v;
    }

    public String getTextContent()
    {
        return value;
    }

    public String getText()
    {
        return value;
    }

    public org.w3c.dom.Node getParentNode()
    {
        return null;
    }

    public boolean getSpecified()
    {
        return true;
    }

    public org.w3c.dom.Element getOwnerElement()
    {
        return owner;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public boolean isId()
    {
        return false;
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        sb.append(getName()).append("=\"").append(escape(value, true)).append('"');
    }

    protected Node shallowCopy()
    {
        Attribute a = new Attribute(ownerDocument, null, localName, value);
        a.prefix = prefix;
        // Takes the resolved URI, not the raw field, because the copy has no owner to resolve its
        // prefix against.
        a.nsUri = getNamespaceURI();
        return a;
    }
}
