package com.wm.lang.schema;

import com.wm.lang.ns.NSField;

import java.util.ArrayList;
import java.util.List;

/**
 * The namespace prefixes declared at one level of a document, with a link to the level above;
 * lookups search this level first, then the levels above.
 */
public class NamespaceContext
{
    /** A prefix declared for a namespace URI. */
    public static class Namespace
    {
        private final String prefix;
        private final String namespaceURI;

        public Namespace(String prefix, String namespaceURI)
        {
            this.prefix = prefix == null ? "" : prefix;
            this.namespaceURI = namespaceURI;
        }

        public String getPrefix()
        {
            return prefix;
        }

        public String getNamespaceURI()
        {
            return namespaceURI;
        }
    }

    private final NamespaceContext parent;
    private final boolean inheritDeclarations;
    private final List<Namespace> namespaces = new ArrayList<Namespace>();

    public NamespaceContext(NamespaceContext parent)
    {
        this(parent, true);
    }

    /** With inheritDeclarations false, lookups stay on this level. */
    public NamespaceContext(NamespaceContext parent, boolean inheritDeclarations)
    {
        this.parent = parent;
        this.inheritDeclarations = inheritDeclarations;
    }

    /** Declares prefix for namespaceURI on this level, unless the scope has that binding already. */
    public void addNamespace(String prefix, String namespaceURI)
    {
        String p = prefix == null ? "" : prefix;
        if (namespaceURI != null && namespaceURI.equals(getNamespaceURI(p))) return;
        for (int i = 0; i < namespaces.size(); i++) {
            if (namespaces.get(i).getPrefix().equals(p)) {
                namespaces.set(i, new Namespace(p, namespaceURI));
                return;
            }
        }
        namespaces.add(new Namespace(p, namespaceURI));
    }

    /** Declares the prefix of the field's name, or a new one, for the field's namespace. */
    public void addNamespace(NSField field, String attrPrefix)
    {
        if (field == null || field.getXmlNamespace() == null) return;
        String uri = field.getXmlNamespace().toString();
        String name = field.getName();
        int colon = name == null ? -1 : name.indexOf(':');
        String prefix = colon > 0 ? name.substring(0, colon) : null;
        if (prefix == null || (attrPrefix != null && name.startsWith(attrPrefix))) {
            if (getPrefix(uri) != null) return;
            int n = 1;
            do {
                prefix = "ns" + n++;
            } while (containsPrefix(prefix));
        }
        addNamespace(prefix, uri);
    }

    /** The nearest prefix bound to namespaceURI, or null. */
    public String getPrefix(String namespaceURI)
    {
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            Namespace ns = namespaces.get(i);
            if (ns.getNamespaceURI() != null && ns.getNamespaceURI().equals(namespaceURI)) return ns.getPrefix();
        }
        return inheritDeclarations && parent != null ? parent.getPrefix(namespaceURI) : null;
    }

    public String getNamespaceURI(String prefix)
    {
        String p = prefix == null ? "" : prefix;
        for (Namespace ns : namespaces) {
            if (ns.getPrefix().equals(p)) return ns.getNamespaceURI();
        }
        return inheritDeclarations && parent != null ? parent.getNamespaceURI(p) : null;
    }

    public boolean containsPrefix(String prefix)
    {
        return getNamespaceURI(prefix) != null;
    }

    /** The declarations made on this level. */
    public List<Namespace> getCurrentNamespaces()
    {
        return namespaces;
    }
}
