/*
 * Holds whether the size limit is enabled and its maximum, and converts both to and from the
 * configuration IData. Reading sets the enabled flag first and validates the size before storing
 * it. A rejected size therefore leaves maxMessageSize as it was, though the flag has already
 * changed.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/** Limits the size of a request body to maximumMessageSize megabytes. */
public class MessageSizeFilter extends EnterpriseGatewayFilter implements Cloneable {

    private int maxMessageSize = EnterpriseGatewayConstants.DEFAULT_MAX_MESSAGE_SIZE;

    public MessageSizeFilter(String filterName, EnterpriseGatewayRule parentRule) {
        super(filterName, parentRule);
    }

    /** In megabytes. */
    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public IData getIData() {
        IDataMap map = new IDataMap(super.getIData());
        // The flag goes under its own key, next to the filter name from the base form.
        map.put(EnterpriseGatewayConstants.IS_MESSAGE_SIZE_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.MAX_MESSAGE_SIZE, Integer.valueOf(maxMessageSize));
        return map.getIData();
    }

    public void setIData(IData idata) throws ValidationException {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing flag means disabled.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_MESSAGE_SIZE_ENABLED, Boolean.FALSE).booleanValue());
        Integer size;
        try {
            // An absent key gives the default size, not the current one.
            size = map.getAsInteger(EnterpriseGatewayConstants.MAX_MESSAGE_SIZE,
                    Integer.valueOf(EnterpriseGatewayConstants.DEFAULT_MAX_MESSAGE_SIZE));
        } catch (RuntimeException e) {
            // An unparsable value is treated like a non-positive one, so both produce the same
            // ValidationException quoting the raw value.
            size = null;
        }
        if (size == null || size.intValue() <= 0) {
            throw new ValidationException("Invalid " + EnterpriseGatewayConstants.MAX_MESSAGE_SIZE + ": "
                    + map.get(EnterpriseGatewayConstants.MAX_MESSAGE_SIZE));
        }
        maxMessageSize = size.intValue();
    }

    public MessageSizeFilter clone() throws CloneNotSupportedException {
        // A shallow copy is complete, because the only own field is an int.
        return (MessageSizeFilter) super.clone();
    }
}
