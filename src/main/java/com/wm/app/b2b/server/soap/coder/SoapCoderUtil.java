package com.wm.app.b2b.server.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the SOAP coders. */
public class SoapCoderUtil
{
    /**
     * Puts the fields of data in the order of the fields of record, as SOAP encoding writes the
     * parts in the order their message declares them. Fields the record does not declare keep
     * their order after the declared ones.
     */
    public static void match(IData data, NSRecord record)
    {
        if (data == null || record == null) return;
        NSField[] fields = record.getFields();
        if (fields == null || fields.length == 0) return;
        List<String> keys = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        IDataCursor c = data.getCursor();
        try {
            while (c.first()) {
                keys.add(c.getKey());
                values.add(c.getValue());
                c.delete();
            }
            boolean[] used = new boolean[keys.size()];
            for (NSField f : fields) {
                for (int i = 0; i < keys.size(); i++) {
                    if (!used[i] && keys.get(i).equals(f.getName())) {
                        c.last();
                        c.insertAfter(keys.get(i), values.get(i));
                        used[i] = true;
                    }
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                if (!used[i]) {
                    c.last();
                    c.insertAfter(keys.get(i), values.get(i));
                }
            }
        } finally {
            c.destroy();
        }
    }
}
