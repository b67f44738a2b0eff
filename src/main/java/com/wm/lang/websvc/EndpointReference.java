/*
 * Holds a WS-Addressing endpoint reference: an address that can be changed, and a list of
 * extension attributes. Each attribute is a fixed namespace, local name and value.
 */
package com.wm.lang.websvc;

import java.util.ArrayList;
import java.util.List;

/** A WS-Addressing endpoint reference: an address with reference parameters and attributes. */
public class EndpointReference
{
    /** An extension attribute of an endpoint reference; its local name may carry a prefix. */
    public static class Attribute
    {
        private final String namespaceName;
        private final String localName;
        private final String value;

        public Attribute(String namespaceName, String localName, String value)
        {
            this.namespaceName = namespaceName;
            this.localName = localName;
            this.value = value;
        }

        public String getNamespaceName()
        {
            return namespaceName;
        }

        public String getLocalName()
        {
            return localName;
        }

        public String getValue()
        {
            return value;
        }
    }

    private String address;
    /**
     * The list starts empty, and getAttributes returns this same list. Callers add or remove
     * attributes through it, because the constructor never fills it.
     */
    private final List<Attribute> attributes = new ArrayList<Attribute>();

    /**
     * The address may be replaced later through setAddress; nothing here checks it for null.
     */
    public EndpointReference(String address)
    {
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public List<Attribute> getAttributes()
    {
        return attributes;
    }
}
