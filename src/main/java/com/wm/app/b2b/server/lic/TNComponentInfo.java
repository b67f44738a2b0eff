/*
 * Reads the Trading Networks entry of the licence key through LicUtil and derives the licensed
 * partner count and the installation mode from it. Until setComponentInfo runs, and again after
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
 * The Trading Networks component of the licence key.
 */
public class TNComponentInfo implements ComponentInfo {
    public final static String PARTNERS = "MaxPartners";
    public final static String MODE = "Mode";

    /**
     * setComponentInfo sets these two together: the flag is true exactly when LicUtil returned
     * data for "Trading Networks".
     */
    private boolean isTNComponentPresent = false;
    private IData tnCompInfo = null;

    public TNComponentInfo() {
        init();
    }

    public void init() {
        isTNComponentPresent = false;
        tnCompInfo = null;
    }

    @Override
    public boolean isComponentPresent() {
        return isTNComponentPresent;
    }

    @Override
    public void clearComponentInfo() {
        init();
    }

    @Override
    public String getComponentName() {
        return "Trading Networks";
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

    /** The number of licensed partners; 0 without the component. */
    public int getNumSessionsTN() {
        String partners = LicUtil.getData(tnCompInfo, PARTNERS);
        if (partners == null) {
            return 0;
        }
        // Only the exact word "Unlimited" means no limit; "unlimited" in lower case falls through
        // to parseInt, fails, and gives 0.
        if ("Unlimited".equals(partners)) {
            return Integer.MAX_VALUE;
        }
        try {
            // For example "25" gives 25, while " 25" or "25x" give 0.
            return Integer.parseInt(partners);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A partner installation ("Mode" = Partner). */
    public boolean isPartner() {
        // Both mode checks ignore case and compare against the constant, so an absent Mode makes
        // both false, and since Mode holds one value at most one of them is true.
        return "Partner".equalsIgnoreCase(LicUtil.getData(tnCompInfo, MODE));
    }

    /** A Trading Networks server installation ("Mode" = Server). */
    public boolean isTNServer() {
        return "Server".equalsIgnoreCase(LicUtil.getData(tnCompInfo, MODE));
    }

    @Override
    public void setComponentInfo() {
        // Resets first, so a reread never keeps data from an earlier key; without a licence key
        // file the component stays absent.
        init();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        tnCompInfo = LicUtil.getComponentInfo(getComponentName());
        if (tnCompInfo != null) {
            isTNComponentPresent = true;
        }
    }

    @Override
    public IData getComponentInfo() {
        IData out = IDataFactory.create();
        if (tnCompInfo == null) {
            // An absent component gives an empty IData, not null.
            return out;
        }
        IDataCursor in = tnCompInfo.getCursor();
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
        // Nests the copied entries under the component's own label, e.g. {label of "Trading
        // Networks": {label of "MaxPartners": "25"}}.
        IDataUtil.put(outCursor, LicMessage.getMessage(getComponentName()), comp);
        outCursor.destroy();
        return out;
    }
}
