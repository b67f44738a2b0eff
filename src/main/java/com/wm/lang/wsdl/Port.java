/*
 * Holds one port of a service: its name, the binding it uses, a Vector of its extensibility
 * elements and the name of its service. The binding can be swapped after creation through
 * setBinding.
 */
package com.wm.lang.wsdl;

import java.util.Vector;

/** A port of a service: a binding at an address. */
public class Port
{
    private String name;
    private Binding binding;
    private Vector extElements;
    private String serviceName;

    public static Port create(String name, Binding binding, Vector extElements, String serviceName)
    {
        Port p = new Port();
        p.name = name;
        p.binding = binding;
        p.extElements = extElements;
        p.serviceName = serviceName;
        return p;
    }

    public String getName()
    {
        return name;
    }

    public Binding getBinding()
    {
        return binding;
    }

    public void setBinding(Binding binding)
    {
        this.binding = binding;
    }

    /** The extensibility element of this name (e.g. soap:address), or null. */
    public ExtendedElement getExtendedElement(com.wm.util.QName qname)
    {
        // Linear scan in which the first match wins. Entries that are not ExtendedElement are
        // skipped, and a null vector or a null name gives null.
        if (extElements != null && qname != null) {
            for (Object o : extElements) {
                if (o instanceof ExtendedElement && qname.equals(((ExtendedElement) o).getQName())) {
                    return (ExtendedElement) o;
                }
            }
        }
        return null;
    }

    public String getServiceName()
    {
        return serviceName;
    }
}
