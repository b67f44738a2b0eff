package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * The server component that KeyInfo puts in place when the licence key is refused
 * (bad signature), expired or of another version. It grants nothing: no licensed sessions and
 * no licensed feature, whatever the key file holds.
 */
public class ISComponentInfoFV extends ISComponentInfo {

    public ISComponentInfoFV() {
        super();
    }

    /** The key's data is never read into this component. */
    @Override
    public void setComponentInfo() {
        init();
    }

    @Override
    public boolean isComponentPresent() {
        return false;
    }

    @Override
    public IData getComponentInfo() {
        return IDataFactory.create();
    }

    @Override
    public int getNumSessionsIS() {
        return 0;
    }

    @Override
    public int getTxnTimer() {
        return -1;
    }

    @Override
    public boolean isClusteringLicensed() {
        return false;
    }

    @Override
    public boolean isPubSubLicensed() {
        return false;
    }

    @Override
    public boolean isARTLicensed() {
        return false;
    }

    @Override
    public boolean isRemoteInvokeLicensed() {
        return false;
    }

    @Override
    public boolean isGuaranteedDeliveryLicensed() {
        return false;
    }

    @Override
    public boolean isSecurityAuditingLicensed() {
        return false;
    }

    @Override
    public boolean isEnterpriseGatewayLicensed() {
        return false;
    }

    @Override
    public boolean isDistributedCacheLicensed() {
        return false;
    }

    @Override
    public boolean isMicroservicesLicensed() {
        return false;
    }

    @Override
    public String getISProductCode() {
        return null;
    }

    @Override
    public String getISVersion() {
        return null;
    }
}
