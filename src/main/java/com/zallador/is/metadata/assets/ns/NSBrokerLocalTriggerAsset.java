/*
 * Abstract base for Broker-type local trigger assets that fixes the asset type to BROKER_TRIGGER.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSTrigger;

/**
 * A representation of a webMethods Integration Server Broker-type local trigger.
 */
public abstract class NSBrokerLocalTriggerAsset extends NSTriggerAsset {
    public NSBrokerLocalTriggerAsset(NSBrokerLocalTrigger trigger, com.wm.app.b2b.server.Package pkg) {
        // Casting through Object always compiles. At runtime it throws ClassCastException if the
        // trigger is not an NSTrigger.
        super((NSTrigger) (Object) trigger, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.BROKER_TRIGGER;
    }
}
