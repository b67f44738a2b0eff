/*
 * Keeps nothing beyond the base filter's name except the enabled flag, which it stores under its
 * own key in the IData form. Turning the filter on or off is therefore its whole configuration.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/** Requires an OAuth access token (an Authorization header) on the request. */
public class OAuthFilter extends EnterpriseGatewayFilter implements Cloneable {

    public OAuthFilter(String filterName, EnterpriseGatewayRule parentRule) {
        super(filterName, parentRule);
    }

    public IData getIData() {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_OAUTH_ENABLED, Boolean.valueOf(isEnabled()));
        return map.getIData();
    }

    public void setIData(IData idata) throws ValidationException {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing flag means disabled.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_OAUTH_ENABLED, Boolean.FALSE).booleanValue());
    }

    public OAuthFilter clone() throws CloneNotSupportedException {
        // There are no own fields, so the shallow copy from the base class is complete.
        return (OAuthFilter) super.clone();
    }
}
