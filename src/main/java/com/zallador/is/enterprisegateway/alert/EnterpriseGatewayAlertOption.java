package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

/**
 * How the alerts of a rule are sent: by e-mail, to a flow service, or not at all; either for every
 * flagged request or once per interval.
 */
public class EnterpriseGatewayAlertOption implements Cloneable {

    private final String alertType;
    private final IDataMap settings;

    /** @param settings the option's settings: alertOnEvery, alertInterval, emailTo, flowServiceName, runAsUser */
    public EnterpriseGatewayAlertOption(String alertType, IData settings) {
        this.alertType = alertType;
        this.settings = new IDataMap();
        if (settings != null) {
            for (String key : new String[] {EnterpriseGatewayConstants.ALERT_ON_EVERY, EnterpriseGatewayConstants.ALERT_INTERVAL,
                    EnterpriseGatewayConstants.ALERT_EMAIL_TO, EnterpriseGatewayConstants.FLOW_SERVICE_NAME,
                    EnterpriseGatewayConstants.USER_NAME}) {
                Object v = new IDataMap(settings).get(key);
                if (v != null) {
                    this.settings.put(key, v);
                }
            }
        }
    }

    /** Email, flowService or None. */
    public String getAlertType() {
        return alertType;
    }

    /** Whether this is the option of a new configuration: no alerts. */
    public boolean isDefault() {
        return EnterpriseGatewayConstants.NONE_ALERT_TYPE.equalsIgnoreCase(alertType);
    }

    public IData getIData() {
        IDataMap map = new IDataMap();
        map.put(EnterpriseGatewayConstants.ALERT_TYPE, alertType);
        for (java.util.Map.Entry<String, Object> e : settings.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map.getIData();
    }

    public EnterpriseGatewayAlertOption clone() throws CloneNotSupportedException {
        return new EnterpriseGatewayAlertOption(alertType, settings.getIData());
    }
}
