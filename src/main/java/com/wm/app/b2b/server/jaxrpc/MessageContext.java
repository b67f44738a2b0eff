/*
 * Keeps the properties in insertion order behind one lock, so handlers on different threads see
 * consistent values; null values are stored, but null names are refused.
 */
package com.wm.app.b2b.server.jaxrpc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The properties of one exchange as the handlers of the server's SOAP stack share them. */
public class MessageContext implements javax.xml.rpc.handler.MessageContext
{
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public synchronized void setProperty(String name, Object value)
    {
        if (name == null) throw new IllegalArgumentException("property name is null");
        properties.put(name, value);
    }

    public synchronized Object getProperty(String name)
    {
        return properties.get(name);
    }

    public synchronized void removeProperty(String name)
    {
        properties.remove(name);
    }

    public synchronized boolean containsProperty(String name)
    {
        return properties.containsKey(name);
    }

    public synchronized Iterator getPropertyNames()
    {
        // Returns a snapshot of the names, so the iterator neither sees later changes nor fails
        // when properties change while it is in use.
        return new java.util.ArrayList<String>(properties.keySet()).iterator();
    }
}
