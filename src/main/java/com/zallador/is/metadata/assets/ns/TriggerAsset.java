package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;

/**
 * A broker/local trigger of the server's dispatcher.
 */
public class TriggerAsset extends NSBrokerLocalTriggerAsset {

    public TriggerAsset(Trigger node, Package pkg) {
        super(node, pkg);
    }
}
