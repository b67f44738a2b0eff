package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the alert options from their IData form, in which alertType may list several types
 * separated by commas, e.g. "Email,flowService": one option is made for each.
 */
public final class EnterpriseGatewayAlertOptionFactory {

    private EnterpriseGatewayAlertOptionFactory() {
    }

    /** The options described by data; an empty list when data is null or has no alertType. */
    public static List<EnterpriseGatewayAlertOption> createAlertOption(IData data) throws ValidationException {
        List<EnterpriseGatewayAlertOption> options = new ArrayList<EnterpriseGatewayAlertOption>();
        if (data == null) {
            return options;
        }
        IDataMap map = new IDataMap(data);
        String types = map.getAsNonEmptyString(EnterpriseGatewayConstants.ALERT_TYPE);
        if (types == null) {
            return options;
        }
        for (String type : types.split(",")) {
            type = type.trim();
            if (type.length() == 0) {
                continue;
            }
            if (type.equalsIgnoreCase(EnterpriseGatewayConstants.EMAIL_ALERT_TYPE)) {
                if (map.getAsNonEmptyString(EnterpriseGatewayConstants.ALERT_EMAIL_TO) == null) {
                    throw new ValidationException("An e-mail alert needs " + EnterpriseGatewayConstants.ALERT_EMAIL_TO);
                }
            } else if (type.equalsIgnoreCase(EnterpriseGatewayConstants.FLOW_SERVICE_ALERT_TYPE)) {
                if (map.getAsNonEmptyString(EnterpriseGatewayConstants.FLOW_SERVICE_NAME) == null) {
                    throw new ValidationException("A flow service alert needs " + EnterpriseGatewayConstants.FLOW_SERVICE_NAME);
                }
            } else if (!type.equalsIgnoreCase(EnterpriseGatewayConstants.NONE_ALERT_TYPE)) {
                throw new ValidationException("Unknown alert type " + type);
            }
            options.add(new EnterpriseGatewayAlertOption(type, data));
        }
        return options;
    }
}
