package com.wm.app.b2b.server.saaj;

import javax.xml.namespace.QName;

/** A SAAJ name: local name, prefix and namespace URI. It is also the QName of the same parts. */
public class Name extends QName implements javax.xml.soap.Name
{
    private static final long serialVersionUID = 1L;

    public Name(String uri, String localName, String prefix)
    {
        super(uri == null ? "" : uri, localName == null ? "" : localName, prefix == null ? "" : prefix);
    }

    /** The name of a qualified name ("prefix:local" or "local"), as a node's name gives it. */
    public static javax.xml.soap.Name create(String localName)
    {
        int colon = localName == null ? -1 : localName.indexOf(':');
        if (colon > 0) return new Name(null, localName.substring(colon + 1), localName.substring(0, colon));
        return new Name(null, localName, null);
    }

    public static javax.xml.soap.Name create(String localName, String prefix, String uri)
    {
        return new Name(uri, localName, prefix);
    }

    static Name of(String localName, String prefix, String uri)
    {
        return new Name(uri, localName, prefix);
    }

    public String getLocalName()
    {
        return getLocalPart();
    }

    public String getQualifiedName()
    {
        String p = getPrefix();
        return p == null || p.length() == 0 ? getLocalPart() : p + ":" + getLocalPart();
    }

    public String getURI()
    {
        return getNamespaceURI();
    }
}
