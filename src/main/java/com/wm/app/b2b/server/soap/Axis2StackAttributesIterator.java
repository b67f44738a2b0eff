/*
 * Adapts an iterator of Axiom attributes into the same four-string form that
 * ISStackAttributesIterator yields, so attributes of either SOAP stack can be walked alike.
 */
package com.wm.app.b2b.server.soap;

import java.util.Iterator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMNamespace;

/** The attributes of an Axiom element, each as prefix, local name, namespace and value. */
public class Axis2StackAttributesIterator implements Iterator<String[]>
{
    private final Iterator<?> attributes;

    public Axis2StackAttributesIterator(Iterator<?> attributes)
    {
        this.attributes = attributes;
    }

    public boolean hasNext()
    {
        // A null source iterator counts as having no attributes.
        return attributes != null && attributes.hasNext();
    }

    public String[] next()
    {
        OMAttribute a = (OMAttribute) attributes.next();
        OMNamespace ns = a.getNamespace();
        // An attribute with no namespace gives null for both the prefix and the namespace URI.
        return new String[] {ns == null ? null : ns.getPrefix(), a.getLocalName(), ns == null ? null : ns.getNamespaceURI(), a.getAttributeValue()};
    }
}
