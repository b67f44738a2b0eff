package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/** Namespaces of document types. */
public class NamespaceUtil
{
    /**
     * The namespace declarations that the fields of record need: prefix to namespace, for every
     * field (at any depth) whose name carries a prefix and that has a namespace.
     */
    public static IData getNsDecls(NSRecord record)
    {
        IData decls = IDataFactory.create();
        IDataCursor c = decls.getCursor();
        collect(record, c, 0);
        c.destroy();
        return decls;
    }

    private static void collect(NSRecord record, IDataCursor c, int depth)
    {
        if (record == null || depth > 64) return;
        NSField[] fields = record.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            NSField f = fields[i];
            String name = f.getName();
            if (name != null && f.getXmlNamespace() != null) {
                int colon = name.indexOf(':');
                if (colon > 0 && IDataUtil.get(c, name.substring(0, colon)) == null) {
                    IDataUtil.put(c, name.substring(0, colon), f.getXmlNamespace().toString());
                }
            }
            if (f instanceof NSRecord) collect((NSRecord) f, c, depth + 1);
        }
    }
}
