package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.TypeInfo;

/** An element of the tree with its attributes and namespace declarations. */
public class ElementNode extends ElementNodeBase implements org.w3c.dom.Element
{
    protected Name localName;
    protected String prefix;
    /** Namespace given when the element was made by name; otherwise it follows the prefix. */
    protected String explicitUri;
    protected List<Attribute> attributes = new ArrayList<Attribute>();
    protected boolean shownAsEmpty;

    /** Makes the element that a start tag token describes. */
    public ElementNode(Document doc, Token token)
    {
        super(doc);
        this.localName = token.localName;
        this.prefix = token.prefix;
        if (token.nsDecls != null) {
            for (String[] d : token.nsDecls) {
                assignNamespaceDecl(d[0] == null || d[0].length() == 0 ? null : Name.create(d[0]), Name.create(d[1] == null ? "" : d[1]));
            }
        }
        if (token.attributes != null) {
            for (String[] a : token.attributes) {
                Attribute attr = new Attribute(doc, this, Name.create(a[1]), a[3]);
                attr.setQualification(a[0], a[2]);
                attributes.add(attr);
            }
        }
    }

    public ElementNode(Document doc, String prefix, String localName, String namespaceURI)
    {
        super(doc);
        this.localName = Name.create(localName == null ? "" : localName);
        this.prefix = prefix == null || prefix.length() == 0 ? null : prefix;
        this.explicitUri = namespaceURI;
    }

    public ElementNode(Document doc, Name localName)
    {
        super(doc);
        this.localName = localName;
    }

    // ---------------------------------------------------------------- names

    public Name getLocalNameWm()
    {
        return localName;
    }

    public void setLocalName(Name localName)
    {
        this.localName = localName;
    }

    public String getLocalName()
    {
        return localName == null ? null : localName.toString();
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix == null || prefix.length() == 0 ? null : prefix;
    }

    public Name getNamespacePrefix()
    {
        return prefix == null ? null : Name.create(prefix);
    }

    public String getNamespaceURI()
    {
        if (explicitUri != null) return explicitUri.length() == 0 ? null : explicitUri;
        NamespaceDecl d = lookUpInScopeNSDeclByPrefix(prefix == null ? null : Name.create(prefix));
        String u = d == null ? null : d.getValue();
        return u == null || u.length() == 0 ? null : u;
    }

    public void setNamespaceURI(String uri)
    {
        this.explicitUri = uri;
    }

    public Name getNamespaceUri()
    {
        String u = getNamespaceURI();
        return u == null ? null : Name.create(u);
    }

    public String getNodeName()
    {
        return prefix == null ? getLocalName() : prefix + ":" + getLocalName();
    }

    public String getTagName()
    {
        return getNodeName();
    }

    public short getNodeType()
    {
        return ELEMENT_NODE;
    }

    // ---------------------------------------------------------------- attributes

    public List<Attribute> getAttributeList()
    {
        return attributes;
    }

    public boolean hasAttributes()
    {
        return !attributes.isEmpty() || firstOwnDecl != null;
    }

    /** The attributes, namespace declarations first. */
    public NamedNodeMap getAttributes()
    {
        return new com.wm.dom.AttributeNamedNodeMap(new AttributeMap(this));
    }

    private Attribute findAttr(String qname)
    {
        for (Attribute a : attributes) {
            if (qname.equals(a.getName()) || (a.getPrefix() == null && qname.equals(a.getLocalName()))) return a;
        }
        return null;
    }

    private Attribute findAttrNS(String ns, String local)
    {
        for (Attribute a : attributes) {
            String an = a.getNamespaceURI();
            if (local.equals(a.getLocalName()) && (ns == null || ns.length() == 0 ? an == null : ns.equals(an))) return a;
        }
        return null;
    }

    /** Sets the attribute local in namespace ns (null: none) to value; the prefix comes from the scope. */
    public void assignAttribute(Name ns, Name local, String value) throws WMDocumentException
    {
        String uri = ns == null || ns.toString().length() == 0 ? null : ns.toString();
        if (uri == null) {
            setAttribute(local.toString(), value);
            return;
        }
        NamespaceDecl d = lookUpInScopeNSDeclByUri(ns);
        if (d == null || d.getPrefixWm() == null) throw new WMDocumentException("No prefix is declared for namespace " + uri);
        setAttributeNS(uri, d.getPrefixWm() + ":" + local, value);
    }

    /** The value of the attribute local in namespace ns (null: none), or null. */
    public String getAttributeValue(Name ns, Name local)
    {
        org.w3c.dom.Attr a = ns == null || ns.toString().length() == 0 ? findAttr(local.toString()) : findAttrNS(ns.toString(), local.toString());
        return a == null ? null : a.getValue();
    }

    public String getAttribute(String name)
    {
        Attribute a = findAttr(name);
        return a == null ? "" : a.getValue();
    }

    public void setAttribute(String name, String value) throws DOMException
    {
        Attribute a = findAttr(name);
        if (a != null) {
            a.setValue(value);
            return;
        }
        int c = name.indexOf(':');
        a = new Attribute(ownerDocument, this, Name.create(c < 0 ? name : name.substring(c + 1)), value);
        if (c > 0) a.setQualification(name.substring(0, c), null);
        attributes.add(a);
    }

    public void removeAttribute(String name) throws DOMException
    {
        Attribute a = findAttr(name);
        if (a != null) attributes.remove(a);
    }

    public org.w3c.dom.Attr getAttributeNode(String name)
    {
        return findAttr(name);
    }

    public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr) throws DOMException
    {
        if (!(newAttr instanceof Attribute)) throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not an attribute of this tree");
        Attribute a = (Attribute) newAttr;
        Attribute old = a.getNamespaceURI() == null ? findAttr(a.getName()) : findAttrNS(a.getNamespaceURI(), a.getLocalName());
        if (old != null) attributes.remove(old);
        a.setOwner(this);
        attributes.add(a);
        return old;
    }

    public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr) throws DOMException
    {
        if (!attributes.remove(oldAttr)) throw new DOMException(DOMException.NOT_FOUND_ERR, "no attribute of this element");
        return oldAttr;
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        Attribute a = findAttrNS(namespaceURI, localName);
        return a == null ? "" : a.getValue();
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException
    {
        int c = qualifiedName.indexOf(':');
        String local = c < 0 ? qualifiedName : qualifiedName.substring(c + 1);
        Attribute a = findAttrNS(namespaceURI, local);
        if (a != null) {
            a.setValue(value);
            return;
        }
        a = new Attribute(ownerDocument, this, Name.create(local), value);
        a.setQualification(c < 0 ? null : qualifiedName.substring(0, c), namespaceURI);
        attributes.add(a);
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        Attribute a = findAttrNS(namespaceURI, localName);
        if (a != null) attributes.remove(a);
    }

    public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException
    {
        return findAttrNS(namespaceURI, localName);
    }

    public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr newAttr) throws DOMException
    {
        return setAttributeNode(newAttr);
    }

    public boolean hasAttribute(String name)
    {
        return findAttr(name) != null;
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException
    {
        return findAttrNS(namespaceURI, localName) != null;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
    }

    public void setIdAttributeNode(org.w3c.dom.Attr idAttr, boolean isId) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
    }

    // ---------------------------------------------------------------- content

    /** The text of the element's children. */
    public String getTextAsData() throws WMDocumentException
    {
        return getTextOfChildren();
    }

    public void isShownAsEmpty(boolean empty)
    {
        this.shownAsEmpty = empty;
    }

    public boolean isShownAsEmpty()
    {
        return shownAsEmpty;
    }

    protected void appendMarkup(StringBuffer sb, boolean top)
    {
        String name = getNodeName();
        sb.append('<').append(name);
        java.util.Set<String> declared = new java.util.HashSet<String>();
        for (NamespaceDecl d = firstOwnDecl; d != null; d = d.nextOwn) {
            sb.append(' ');
            d.appendMarkup(sb, false);
            declared.add(d.getLocalName());
        }
        if (top) {
            // the output starts here, so the declarations made above this element are repeated
            for (NamespaceDecl d = parent == null ? null : parent.getFirstNamespaceDecl(); d != null; d = d.getNext()) {
                if (declared.add(d.getLocalName())) {
                    sb.append(' ');
                    d.appendMarkup(sb, false);
                }
            }
        }
        if (explicitUri != null && explicitUri.length() > 0) {
            // an element made by name declares its namespace where the scope does not bind it
            NamespaceDecl d = lookUpInScopeNSDeclByPrefix(prefix == null ? null : Name.create(prefix));
            if (d == null || !explicitUri.equals(d.getValue())) {
                sb.append(prefix == null ? " xmlns" : " xmlns:" + prefix).append("=\"").append(escape(explicitUri, true)).append('"');
            }
        }
        for (Attribute a : attributes) {
            sb.append(' ');
            a.appendGeneratedMarkup(sb);
        }
        if (firstChild == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        appendChildrenMarkup(sb);
        sb.append("</").append(name).append('>');
    }

    protected Node shallowCopy()
    {
        ElementNode e = new ElementNode(ownerDocument, localName);
        copyHeadInto(e);
        return e;
    }

    /** Copies name, namespace declarations and attributes of this element into e. */
    protected void copyHeadInto(ElementNode e)
    {
        e.localName = localName;
        e.prefix = prefix;
        e.explicitUri = explicitUri;
        for (NamespaceDecl d = firstOwnDecl; d != null; d = d.nextOwn) e.assignNamespaceDecl(d.getPrefixWm(), d.getUri());
        for (Attribute a : attributes) {
            Attribute c = (Attribute) a.shallowCopy();
            c.setOwner(e);
            e.attributes.add(c);
        }
        e.shownAsEmpty = shownAsEmpty;
    }

    /** The attributes of an element, its namespace declarations first, as a DOM map. */
    public static class AttributeMap implements NamedNodeMap
    {
        protected final ElementNode element;

        public AttributeMap(ElementNode element)
        {
            this.element = element;
        }

        private List<Attribute> all()
        {
            List<Attribute> l = new ArrayList<Attribute>();
            for (NamespaceDecl d = element.firstOwnDecl; d != null; d = d.nextOwn) l.add(d);
            l.addAll(element.attributes);
            return l;
        }

        public org.w3c.dom.Node getNamedItem(String name)
        {
            for (Attribute a : all()) if (name.equals(a.getName())) return a;
            return null;
        }

        public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws DOMException
        {
            return element.setAttributeNode((org.w3c.dom.Attr) arg);
        }

        public org.w3c.dom.Node removeNamedItem(String name) throws DOMException
        {
            Attribute a = (Attribute) getNamedItem(name);
            if (a == null) throw new DOMException(DOMException.NOT_FOUND_ERR, name);
            if (a instanceof NamespaceDecl) element.removeNamespaceDecl((NamespaceDecl) a); else element.attributes.remove(a);
            return a;
        }

        public org.w3c.dom.Node item(int index)
        {
            List<Attribute> l = all();
            return index < 0 || index >= l.size() ? null : l.get(index);
        }

        public int getLength()
        {
            return all().size();
        }

        public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) throws DOMException
        {
            for (Attribute a : all()) {
                String n = a.getNamespaceURI();
                if (localName.equals(a.getLocalName()) && (namespaceURI == null ? n == null : namespaceURI.equals(n))) return a;
            }
            return null;
        }

        public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws DOMException
        {
            return setNamedItem(arg);
        }

        public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
        {
            Attribute a = (Attribute) getNamedItemNS(namespaceURI, localName);
            if (a == null) throw new DOMException(DOMException.NOT_FOUND_ERR, localName);
            return removeNamedItem(a.getName());
        }
    }
}
