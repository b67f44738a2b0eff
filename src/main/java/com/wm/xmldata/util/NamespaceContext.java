package com.wm.xmldata.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The namespace declarations in scope while an XML document is walked: each element pushes its
 * declarations (an IData of prefix to namespace URI, "" for the default namespace) under its own
 * id and pops them by that id when it ends. Lookups see the innermost declaration of a prefix;
 * the xml prefix is always bound.
 */
public class NamespaceContext {

    static final String XML_PREFIX = "xml";
    static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";

    private final List<Object[]> frames = new ArrayList<Object[]>();

    /** Declarations of the element with this id; null when it declares none. */
    public void push(IData decls, int id) {
        frames.add(new Object[] { Integer.valueOf(id), decls });
    }

    /** Drops the declarations pushed under this id and any pushed after them. */
    public void pop(int id) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (((Integer) frames.get(i)[0]).intValue() == id) {
                while (frames.size() > i) {
                    frames.remove(frames.size() - 1);
                }
                return;
            }
        }
    }

    /** The namespace URI bound to the prefix ("" for the default namespace), or null. */
    public String getNSForPrefix(String prefix) {
        if (XML_PREFIX.equals(prefix)) {
            return XML_NAMESPACE_URI;
        }
        for (int i = frames.size() - 1; i >= 0; i--) {
            String ns = lookup((IData) frames.get(i)[1], prefix);
            if (ns != null) {
                return ns;
            }
        }
        return null;
    }

    /**
     * A prefix in scope for the namespace URI, innermost first, or null. The empty (default)
     * prefix counts only when allowEmpty is set.
     */
    public String getPrefixForNS(String ns, boolean allowEmpty) {
        if (ns == null) {
            return null;
        }
        if (XML_NAMESPACE_URI.equals(ns)) {
            return XML_PREFIX;
        }
        for (int i = frames.size() - 1; i >= 0; i--) {
            IData decls = (IData) frames.get(i)[1];
            if (decls == null) {
                continue;
            }
            IDataCursor c = decls.getCursor();
            while (c.next()) {
                String prefix = c.getKey();
                if ((allowEmpty || prefix.length() > 0) && ns.equals(value(c.getValue()))
                        && ns.equals(getNSForPrefix(prefix))) {
                    c.destroy();
                    return prefix;
                }
            }
            c.destroy();
        }
        return null;
    }

    private static String lookup(IData decls, String prefix) {
        if (decls == null || prefix == null) {
            return null;
        }
        IDataCursor c = decls.getCursor();
        try {
            return c.first(prefix) ? value(c.getValue()) : null;
        } finally {
            c.destroy();
        }
    }

    /** A declaration's URI: a String, or the first entry of a String[] (repeated elements). */
    private static String value(Object v) {
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof String[] && ((String[]) v).length > 0) {
            return ((String[]) v)[0];
        }
        return null;
    }
}
