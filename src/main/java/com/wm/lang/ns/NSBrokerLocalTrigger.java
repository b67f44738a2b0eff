package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.msg.ICondition;
import com.wm.util.Values;

/**
 * A trigger of the messaging provider (broker or local publishing): its conditions say which
 * messages run which service; delivery (receiving messages) and execution (running the services)
 * can be switched off one by one.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger {

    private static final long serialVersionUID = 1L;

    protected ICondition[] conditions = new ICondition[0];
    protected boolean deliveryEnabled = true;
    protected boolean executeEnabled = true;

    protected NSBrokerLocalTrigger(Namespace ns, IData data) {
        super(ns, data);
        if (data != null) {
            Values v = Values.use(data);
            deliveryEnabled = v.getBoolean("deliveryEnabled", true);
            executeEnabled = v.getBoolean("executeEnabled", true);
        }
    }

    public ICondition[] getConditions() {
        return conditions;
    }

    public void setConditions(ICondition[] conditions) {
        this.conditions = conditions == null ? new ICondition[0] : conditions;
    }

    public boolean getDeliveryEnabled() {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean b) {
        deliveryEnabled = b;
    }

    public boolean getExecuteEnabled() {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean b) {
        executeEnabled = b;
    }
}
