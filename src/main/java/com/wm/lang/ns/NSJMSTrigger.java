package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A trigger that receives JMS messages.
 */
public abstract class NSJMSTrigger extends NSTrigger {

    private static final long serialVersionUID = 1L;

    protected boolean enabled;

    protected NSJMSTrigger(Namespace ns, IData data) {
        super(ns, data);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
