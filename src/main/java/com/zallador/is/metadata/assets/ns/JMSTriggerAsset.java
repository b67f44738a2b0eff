package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.zallador.is.metadata.types.AssetType;

/**
 * A JMS trigger.
 */
public class JMSTriggerAsset extends NSTriggerAsset {

    public JMSTriggerAsset(JMSTrigger node, Package pkg) {
        super(node, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.JMS_TRIGGER;
    }
}
