package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * Reads the namespace declarations (nsDecls) services take for XML documents.
 */
public class QueryDocument {

    private QueryDocument() {
    }

    /**
     * The declarations as prefix to namespace URI. They may come as a document (prefix keys,
     * URI values), a list of documents with "prefix" and "uri", a table of prefix/URI rows, or a
     * list of "prefix=uri" texts. serviceName names the caller in the error for any other form.
     */
    public static Values createNsDecls(Object nsDecls, String serviceName) {
        Values decls = new Values();
        if (nsDecls == null) {
            return decls;
        }
        if (nsDecls instanceof IData[]) {
            for (IData d : (IData[]) nsDecls) {
                IDataCursor c = d.getCursor();
                String prefix = c.first("prefix") ? String.valueOf(c.getValue()) : null;
                String uri = c.first("uri") ? String.valueOf(c.getValue()) : null;
                c.destroy();
                if (prefix != null && uri != null) {
                    decls.put(prefix, uri);
                }
            }
        } else if (nsDecls instanceof IData) {
            IDataCursor c = ((IData) nsDecls).getCursor();
            while (c.next()) {
                if (c.getValue() != null) {
                    decls.put(c.getKey(), c.getValue().toString());
                }
            }
            c.destroy();
        } else if (nsDecls instanceof String[][]) {
            for (String[] row : (String[][]) nsDecls) {
                if (row != null && row.length >= 2 && row[0] != null && row[1] != null) {
                    decls.put(row[0], row[1]);
                }
            }
        } else if (nsDecls instanceof String[]) {
            for (String s : (String[]) nsDecls) {
                int eq = s == null ? -1 : s.indexOf('=');
                if (eq > 0) {
                    decls.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                }
            }
        } else {
            throw new IllegalArgumentException(serviceName + ": nsDecls must be a document, a document list or a table");
        }
        return decls;
    }

    public static Values createNsDecls(IData nsDecls, String serviceName) {
        return createNsDecls((Object) nsDecls, serviceName);
    }
}
