package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the fields of a document type into an event type definition of the messaging provider:
 * each leaf field at its dotted path, with the type code of its schema simple type (strings and
 * objects get the default code). Nested documents are walked; a document that contains itself
 * is walked once.
 */
public class RecordToETDConverter {

    private static final Name DEFAULT_TYPE = Name.create("string");

    private RecordToETDConverter() {
    }

    /** The result: isSuccessful, warnings, and errors when it failed. */
    public static IData convert(BrokerAdminTypeDef def, String etdName, NSRecord record) {
        IData result = new EventTypeDefContext().packageResult();
        IDataCursor c = result.getCursor();
        try {
            addFields(def, "", record, new SimpleTypeRegistry(), new ArrayList<NSRecord>());
            IDataUtil.put(c, "isSuccessful", true);
        } catch (RuntimeException e) {
            IData err = IDataFactory.create();
            IDataCursor ec = err.getCursor();
            IDataUtil.put(ec, "errorMessage", etdName + ": " + e.getMessage());
            ec.destroy();
            IDataUtil.put(c, "errors", new IData[] {err});
            IDataUtil.put(c, "isSuccessful", false);
        }
        c.destroy();
        return result;
    }

    private static void addFields(BrokerAdminTypeDef def, String prefix, NSRecord record, SimpleTypeRegistry types,
            List<NSRecord> path) {
        NSRecord target = record instanceof NSRecordRef && ((NSRecordRef) record).getNSRecord() != null
                ? ((NSRecordRef) record).getNSRecord() : record;
        if (path.contains(target)) {
            return;
        }
        path.add(target);
        NSField[] fields = target.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            NSField f = fields[i];
            String name = prefix + f.getName();
            if (f instanceof NSRecord) {
                addFields(def, name + ".", (NSRecord) f, types, path);
            } else {
                Name type = f.getSchemaTypeName() == null ? DEFAULT_TYPE : f.getSchemaTypeName().getLocalName();
                def.setFieldDef(name, types.get(type == null ? DEFAULT_TYPE : type), f.getDimensions());
            }
        }
        path.remove(path.size() - 1);
    }
}
