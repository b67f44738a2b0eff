package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ICondition;

import java.util.ArrayList;

/**
 * A broker/local trigger of the server's dispatcher: the services its conditions invoke and the
 * document types they subscribe to.
 */
public class TriggerAsset extends NSBrokerLocalTriggerAsset {

    private final Trigger _trigger;

    public TriggerAsset(Trigger trigger, Package pkg) {
        super(trigger, pkg);
        _trigger = trigger;
    }

    /**
     * @return one service asset a condition, in condition order; a condition without a service
     *         gives an asset without a name
     */
    public ArrayList<NSServiceAsset> getServices() {
        ArrayList<NSServiceAsset> services = new ArrayList<NSServiceAsset>();
        for (ICondition cond : _trigger.getConditions()) {
            NSName svcName = cond.getServiceName();
            NSNode svcNode = svcName == null ? null : Namespace.current().getNode(svcName);
            services.add(new NSServiceAsset(svcName, svcNode == null ? null : (Package) svcNode.getPackage()));
        }
        return services;
    }

    /**
     * @return one document type asset a subscribed document type; a type not in the namespace is
     *         known by its name only
     */
    public ArrayList<NSRecordAsset> getDocumentTypes() {
        ArrayList<NSRecordAsset> docTypes = new ArrayList<NSRecordAsset>();
        for (String docName : _trigger.getDocumentNames()) {
            NSName recName = docName == null ? null : NSName.create(docName);
            NSNode node = recName == null ? null : Namespace.current().getNode(recName);
            if (node instanceof NSRecord) {
                docTypes.add(NSRecordAsset.create((NSRecord) node, (Package) node.getPackage()));
            } else {
                NSRecord rec = new NSRecord(Namespace.current());
                rec.setNSName(recName);
                docTypes.add(new NSRecordAsset(rec, null));
            }
        }
        return docTypes;
    }
}
