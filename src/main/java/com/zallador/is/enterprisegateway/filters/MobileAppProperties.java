/*
 * Carries one entry of a mobile application filter as four strings, read from and written back to
 * IData under fixed keys. setIData checks nothing. validate enforces that the name and device type
 * are present, that the condition is a known operator and that the version is valid. The shallow
 * clone suffices because all fields are strings.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.Condition;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * The versions of one mobile application on one device type that a mobile application filter
 * rejects: those for which "version condition applicationVersion" holds, e.g. versions less than
 * 2.0.
 */
public class MobileAppProperties implements Cloneable {

    private String appName;
    private String deviceType;
    private String condition;
    private String appVersion;

    public String getAppName() {
        return appName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /** The operator of a Condition. */
    public String getCondition() {
        return condition;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setIData(IData idata) {
        // Replaces all four fields; a key absent from idata sets its field to null instead of
        // keeping the old value.
        IDataMap map = new IDataMap(idata);
        appName = map.getAsNonEmptyString(EnterpriseGatewayConstants.MOBILE_APP_NAME);
        deviceType = map.getAsNonEmptyString(EnterpriseGatewayConstants.MOBILE_DEVICE_TYPE);
        condition = map.getAsNonEmptyString(EnterpriseGatewayConstants.CONDITION);
        appVersion = map.getAsNonEmptyString(EnterpriseGatewayConstants.MOBILE_APP_VERSION);
    }

    public IData getIData() {
        IDataMap map = new IDataMap();
        map.put(EnterpriseGatewayConstants.MOBILE_APP_NAME, appName);
        map.put(EnterpriseGatewayConstants.MOBILE_DEVICE_TYPE, deviceType);
        map.put(EnterpriseGatewayConstants.CONDITION, condition);
        map.put(EnterpriseGatewayConstants.MOBILE_APP_VERSION, appVersion);
        return map.getIData();
    }

    public void validate() throws ValidationException {
        // The name and device type are only checked for presence; their values are not checked.
        if (appName == null || deviceType == null) {
            throw new ValidationException("A mobile application needs an application name and a device type");
        }
        // The condition must equal one operator exactly: "<=" passes, while " <" with a space or a
        // null condition fails, because equals does not trim.
        boolean known = false;
        for (Condition c : Condition.values()) {
            known |= c.getCondition().equals(condition);
        }
        if (!known) {
            throw new ValidationException("Invalid condition " + condition + " for application " + appName);
        }
        // null is checked first; the format of the version is left to
        // EnterpriseGatewayUtil.isValidVersion.
        if (appVersion == null || !EnterpriseGatewayUtil.isValidVersion(appVersion)) {
            throw new ValidationException("Invalid version " + appVersion + " for application " + appName);
        }
    }

    public MobileAppProperties clone() throws CloneNotSupportedException {
        return (MobileAppProperties) super.clone();
    }
}
