/*
 * Holds a service's qualified name, its ports and its extensibility elements exactly as create
 * receives them; only the name and the ports have getters.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

/** A WSDL service: a name and its ports. */
public class Service
{
    private QName qname;
    private Port[] ports;
    private ExtendedElement[] extElements;

    public static Service create(QName qname, Port[] ports, ExtendedElement[] extElements)
    {
        Service s = new Service();
        s.qname = qname;
        s.ports = ports;
        s.extElements = extElements;
        return s;
    }

    public QName getQName()
    {
        return qname;
    }

    public Port[] getPorts()
    {
        return ports;
    }
}
