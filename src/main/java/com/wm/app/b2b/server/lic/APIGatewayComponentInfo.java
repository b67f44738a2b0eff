/*
 * Reads the API Gateway entry of the licence key through LicUtil and answers whether its policy
 * management features are licensed. Until setComponentInfo runs, and again after
 * clearComponentInfo, the component reads as absent and its data is null. Each expiry query
 * throws, because expiry does not apply to this component.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * The API Gateway component of the licence key.
 */
public class APIGatewayComponentInfo implements ComponentInfo {
    public final static String THREAT_PROTECTION = "PolicyManagementThreatProtection";

    /**
     * setComponentInfo sets these two together: the flag is true exactly when LicUtil returned
     * data for the component.
     */
    private boolean isAPIGComponentPresent = false;
    private IData apigCompInfo = null;

    public APIGatewayComponentInfo() {
        init();
    }

    public void init() {
        isAPIGComponentPresent = false;
        apigCompInfo = null;
    }

    @Override
    public boolean isComponentPresent() {
        return isAPIGComponentPresent;
    }

    @Override
    public void clearComponentInfo() {
        init();
    }

    @Override
    public String getComponentName() {
        return "APIGateway";
    }

    @Override
    public boolean isExpiryUnlimited() throws OperationNotSupportedException {
        // Expiry questions do not apply here, so all three throw OperationNotSupportedException.
        throw new OperationNotSupportedException();
    }

    @Override
    public boolean isExpired() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Date getExpiryDate() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }

    /** Policy management with threat protection ("PolicyManagementThreatProtection" = yes). */
    public boolean isPolicyManagementThreatProtectionLicensed() {
        // The case-insensitive comparison is called on the constant, so "YES" also grants the
        // feature, and an absent value gives false.
        return "yes".equalsIgnoreCase(LicUtil.getData(apigCompInfo, THREAT_PROTECTION));
    }

    /** The gateway policy management ("PolicyManagementGateway" = yes). */
    public boolean isPolicyManagementGatewayLicensed() {
        return "yes".equalsIgnoreCase(LicUtil.getData(apigCompInfo, "PolicyManagementGateway"));
    }

    /** The licensed API Gateway features, "true" or "false" each. */
    public IData getLicenseInfo() {
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
        // Only the threat protection feature is reported, keyed by its display label, with the
        // boolean written as the string "true" or "false".
        IDataUtil.put(outCursor, LicMessage.getMessage(THREAT_PROTECTION), isPolicyManagementThreatProtectionLicensed() ? "true" : "false");
        outCursor.destroy();
        return out;
    }

    @Override
    public void setComponentInfo() {
        // Resets first, so a reread never keeps data from an earlier key; without a licence key
        // file the component stays absent.
        init();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        // Looks the component up by the name "APIGateway"; when LicUtil has nothing, the flag
        // stays false.
        apigCompInfo = LicUtil.getComponentInfo(getComponentName());
        if (apigCompInfo != null) {
            isAPIGComponentPresent = true;
        }
    }

    @Override
    public IData getComponentInfo() {
        IData out = IDataFactory.create();
        if (apigCompInfo == null) {
            // An absent component gives an empty IData, not null.
            return out;
        }
        IDataCursor in = apigCompInfo.getCursor();
        IData comp = IDataFactory.create();
        IDataCursor compCursor = comp.getCursor();
        while (in.next()) {
            // Each key is replaced by its display label, and LicMessage returns the key itself
            // when no label exists.
            IDataUtil.put(compCursor, LicMessage.getMessage(in.getKey()), in.getValue());
        }
        in.destroy();
        compCursor.destroy();
        IDataCursor outCursor = out.getCursor();
        // Nests the copied entries under the component's own label, e.g. {label of "APIGateway":
        // {label of "PolicyManagementGateway": "yes"}}.
        IDataUtil.put(outCursor, LicMessage.getMessage(getComponentName()), comp);
        outCursor.destroy();
        return out;
    }
}
