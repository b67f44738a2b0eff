package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A trigger of the common messaging subsystem; it is enabled or disabled.
 */
public abstract class NSCommonMessagingTrigger extends NSTrigger {

    private static final long serialVersionUID = 1L;

    protected boolean enabled;

    protected NSCommonMessagingTrigger(Namespace ns, IData data) {
        super(ns, data);
        enabled = data != null && Values.use(data).getBoolean("enabled", true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
