package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.msg.JMSRoutingRule;
import com.zallador.is.metadata.types.AssetType;

import java.util.ArrayList;

/**
 * A JMS trigger: the services of its routing rules and the JMS connection alias it listens on.
 */
public class JMSTriggerAsset extends NSTriggerAsset {

    private final JMSTrigger _trigger;

    public JMSTriggerAsset(JMSTrigger trigger, Package pkg) {
        super(trigger, pkg);
        _trigger = trigger;
    }

    /**
     * @return one service asset a routing rule, in rule order; a rule without a service gives an
     *         asset without a name
     */
    public ArrayList<NSServiceAsset> getServices() {
        ArrayList<NSServiceAsset> services = new ArrayList<NSServiceAsset>();
        if (_trigger.getRoutingRules() != null) {
            for (JMSRoutingRule rule : _trigger.getRoutingRules()) {
                NSName svcName = rule.getServiceName();
                NSNode svcNode = svcName == null ? null : Namespace.current().getNode(svcName);
                services.add(new NSServiceAsset(svcName, svcNode == null ? null : (Package) svcNode.getPackage()));
            }
        }
        return services;
    }

    public String getConnectionAlias() {
        return _trigger.getAliasName();
    }

    @Override
    public AssetType getType() {
        return AssetType.JMS_TRIGGER;
    }
}
