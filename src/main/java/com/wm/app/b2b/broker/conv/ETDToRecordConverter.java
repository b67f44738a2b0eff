package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;
import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a document type (and the documents it refers to) from an event type of the messaging
 * provider: from the node definitions that were stored in the event type's infoset when the
 * document type was published. The first node becomes ifcName:recordName; the others keep their
 * names. Referenced documents that exist already are replaced only with overwrite.
 */
public class ETDToRecordConverter {

    private ETDToRecordConverter() {
    }

    /** The result: isSuccessful, warnings, newRefNodes, overwriteNodes, and errors when it failed. */
    public static IData convert(BrokerAdminClient admin, String etdName, Namespace ns, String pkgName,
            String ifcName, String recordName, boolean overwrite, String source) {
        IData result = new RecordContext().packageResult();
        IDataCursor c = result.getCursor();
        try {
            BrokerEvent infoSet = admin.getEventTypeInfoset(etdName, BrokerUtil.INFOSET_NAME);
            BrokerEvent[] structs = infoSet.getStructSeqFieldAsEvents(BrokerUtil.IS_BIN, 0, -1);
            List<String> newRefs = new ArrayList<String>();
            List<String> existing = new ArrayList<String>();
            for (int i = 1; i < structs.length; i++) {
                String name = structs[i].getUCStringField(BrokerUtil.IS_BIN_NAME);
                (ns.getNode(NSName.create(name)) == null ? newRefs : existing).add(name);
            }
            if (!existing.isEmpty() && !overwrite) {
                throw new TypeCoderException(source + ": the referenced document types " + existing
                        + " exist already");
            }
            NSNode[] nodes = BrokerUtil.creatNodeFromDef(ns, infoSet, pkgName, ifcName, recordName);
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof NSRecord) {
                    BrokerUtil.putNode(ns, (NSRecord) nodes[i]);
                }
            }
            IDataUtil.put(c, "newRefNodes", newRefs.toArray(new String[0]));
            IDataUtil.put(c, "overwriteNodes", existing.toArray(new String[0]));
            IDataUtil.put(c, "isSuccessful", true);
        } catch (Exception e) {
            IData err = IDataFactory.create();
            IDataCursor ec = err.getCursor();
            IDataUtil.put(ec, "errorMessage", e.getMessage());
            ec.destroy();
            IDataUtil.put(c, "errors", new IData[] {err});
            IDataUtil.put(c, "isSuccessful", false);
        }
        c.destroy();
        return result;
    }
}
