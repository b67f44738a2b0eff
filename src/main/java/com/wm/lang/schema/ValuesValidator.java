package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import java.util.Arrays;

/**
 * Checks pipeline data against a document type: required fields, nulls, array dimensions,
 * value kinds, string options and, for closed document types, fields that are not declared.
 */
public class ValuesValidator extends Validator
{
    private final IData data;
    private final NSRecord record;
    private IData nsDecls;
    private boolean useDocNs;

    public ValuesValidator(IData data, NSRecord record)
    {
        this.data = data;
        this.record = record;
    }

    public void setNsDecls(IData nsDecls)
    {
        this.nsDecls = nsDecls;
    }

    public void setUseDocNs(boolean useDocNs)
    {
        this.useDocNs = useDocNs;
    }

    protected void check()
    {
        if (record == null) return;
        if (data == null) {
            error("/", "VV-001", "Missing Object");
            return;
        }
        checkRecord("", data, record, 0);
    }

    private static NSRecord target(NSField f)
    {
        if (f instanceof NSRecordRef) return ((NSRecordRef) f).getNSRecord();
        return f instanceof NSRecord ? (NSRecord) f : null;
    }

    private void checkRecord(String path, IData value, NSRecord rec, int depth)
    {
        if (depth > 64 || full()) return;
        NSField[] fields = rec.getFields();
        IDataCursor c = value.getCursor();
        try {
            for (int i = 0; fields != null && i < fields.length && !full(); i++) {
                NSField f = fields[i];
                String name = f.getName();
                String p = path + "/" + name;
                if (!c.first(name)) {
                    if (!f.isOptional()) error(p, "VV-001", "Missing Object");
                    continue;
                }
                checkValue(p, c.getValue(), f, f.getDimensions(), depth);
            }
            if (rec.isClosed()) {
                c.home();
                while (c.next() && !full()) {
                    String key = c.getKey();
                    if (rec.getFieldByName(key) == null) error(path + "/" + key, "VV-006", "Field is not declared in the closed document type");
                }
            }
        } finally {
            c.destroy();
        }
    }

    private void checkValue(String path, Object v, NSField f, int dims, int depth)
    {
        if (v == null) {
            if (!f.isNillable() && !f.isOptional()) error(path, "VV-007", "Null value for a field that is not nillable");
            return;
        }
        if (dims > 0) {
            if (!(v instanceof Object[])) {
                error(path, "VV-008", "Array expected");
                return;
            }
            Object[] a = (Object[]) v;
            for (int i = 0; i < a.length && !full(); i++) checkValue(path + "[" + i + "]", a[i], f, dims - 1, depth);
            return;
        }
        if (v instanceof Object[] && !(v instanceof byte[])) {
            error(path, "VV-009", "Single value expected, array found");
            return;
        }
        int type = f.getType();
        if (type == NSField.FIELD_STRING) {
            if (!(v instanceof String)) {
                error(path, "VV-010", "String expected, found " + v.getClass().getName());
            } else if (!ignoreContent && f.getStringOptions() != null && f.getStringOptions().length > 0
                    && !Arrays.asList(f.getStringOptions()).contains(v)) {
                error(path, "VV-011", "Value is not one of the allowed options");
            }
        } else if (type == NSField.FIELD_RECORD || type == NSField.FIELD_RECORDREF) {
            if (!(v instanceof IData)) {
                error(path, "VV-012", "Document expected, found " + v.getClass().getName());
                return;
            }
            NSRecord t = target(f);
            if (t != null) checkRecord(path, (IData) v, t, depth + 1);
        }
    }
}
