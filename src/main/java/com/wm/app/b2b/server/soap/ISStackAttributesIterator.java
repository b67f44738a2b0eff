package com.wm.app.b2b.server.soap;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/** The attributes of an element of the server's SOAP stack, each as prefix, local name, namespace and value. */
public class ISStackAttributesIterator implements Iterator<String[]>
{
    private final NamedNodeMap attributes;
    private int index;

    public ISStackAttributesIterator(NamedNodeMap attributes)
    {
        this.attributes = attributes;
    }

    public boolean hasNext()
    {
        return attributes != null && index < attributes.getLength();
    }

    public String[] next()
    {
        if (!hasNext()) throw new NoSuchElementException();
        Attr a = (Attr) attributes.item(index++);
        return new String[] {a.getPrefix(), a.getLocalName(), a.getNamespaceURI(), a.getValue()};
    }
}
