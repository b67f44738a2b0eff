package com.wm.lang.schema;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The schema nodes of each target namespace, by schema domain. */
public class SchemaRegistry
{
    public static final String DEFAULT_DOMAIN = "";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private static final Map<String, Map<String, List<NSName>>> domains = new HashMap<String, Map<String, List<NSName>>>();

    private static String domain(String d)
    {
        return d == null ? DEFAULT_DOMAIN : d;
    }

    public static synchronized void register(String namespace, String schemaDomain, NSName schema)
    {
        Map<String, List<NSName>> m = domains.computeIfAbsent(domain(schemaDomain), k -> new HashMap<String, List<NSName>>());
        List<NSName> l = m.computeIfAbsent(namespace == null ? "" : namespace, k -> new ArrayList<NSName>());
        if (!l.contains(schema)) l.add(schema);
    }

    public static synchronized void unregister(String namespace, String schemaDomain, NSName schema)
    {
        Map<String, List<NSName>> m = domains.get(domain(schemaDomain));
        List<NSName> l = m == null ? null : m.get(namespace == null ? "" : namespace);
        if (l != null) l.remove(schema);
    }

    /** The schemas of namespace in the domain; null when there are none. */
    public static synchronized NSName[] resolveDomain(String namespace, String schemaDomain)
    {
        Map<String, List<NSName>> m = domains.get(domain(schemaDomain));
        List<NSName> l = m == null ? null : m.get(namespace == null ? "" : namespace);
        return l == null || l.isEmpty() ? null : l.toArray(new NSName[l.size()]);
    }

    /**
     * Like resolveDomain, but also looks in the default domain; the XML Schema namespace itself
     * is built in and needs no schema node, so it gives an empty result.
     */
    public static synchronized NSName[] resolve(String namespace, String schemaDomain)
    {
        if (XSD_NS.equals(namespace)) return new NSName[0];
        NSName[] r = resolveDomain(namespace, schemaDomain);
        if (r == null && !DEFAULT_DOMAIN.equals(domain(schemaDomain))) r = resolveDomain(namespace, DEFAULT_DOMAIN);
        return r;
    }
}
