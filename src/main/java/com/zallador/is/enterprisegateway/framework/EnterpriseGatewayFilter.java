package com.zallador.is.enterprisegateway.framework;

import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.util.IDataMap;

/**
 * A filter of an enterprise gateway rule: its name (which also names its kind), its rule and
 * whether it is enabled. Subclasses add their settings to the IData form, which always carries
 * the filter name.
 */
public abstract class EnterpriseGatewayFilter implements Cloneable {

    private final String name;
    private final EnterpriseGatewayRule parentRule;
    private final boolean readsPayload;
    private boolean enabled;

    protected EnterpriseGatewayFilter(String name, EnterpriseGatewayRule parentRule) {
        this(name, parentRule, false);
    }

    /**
     * @param readsPayload whether the filter works on the request body, as the anti-virus and
     *            custom filters do
     */
    protected EnterpriseGatewayFilter(String name, EnterpriseGatewayRule parentRule, boolean readsPayload) {
        this.name = name;
        this.parentRule = parentRule;
        this.readsPayload = readsPayload;
    }

    public String getName() {
        return name;
    }

    public EnterpriseGatewayRule getParentRule() {
        return parentRule;
    }

    public boolean readsPayload() {
        return readsPayload;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the filter is as a new one is: by default, when it is not enabled. */
    public boolean isDefault() {
        return !enabled;
    }

    public IData getIData() {
        IDataMap map = new IDataMap();
        map.put(EnterpriseGatewayConstants.FILTER_NAME, name);
        return map.getIData();
    }

    /** Takes the settings from idata; subclasses read theirs after calling this. */
    public void setIData(IData idata) throws ValidationException {
        if (idata == null) {
            throw new ValidationException("No settings for filter " + name);
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
