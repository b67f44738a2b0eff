/*
 * Exposes the "LicenseInfo" component of a cached license key as a ComponentInfo. setComponentInfo
 * resets the object and, when a key file path is set, pulls the component from LicUtil's cache, so
 * LicUtil.cacheComponentInfo must run first. The trimmed PriceUnit drives isMeteringEnabled, and
 * getComponentInfo copies the entries out under display keys. The expiry methods throw
 * OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

public class LicenseComponentInfo implements ComponentInfo {
    public final static String LICENSEINFO      				= "LicenseInfo";
    public final static String PRICEUNIT                		= "PriceUnit";
    public final static String PRICEQUANTITY                    = "PriceQuantity";
    public final static String TYPEOFINSTALLATION               = "TypeOfInstallation";
    public final static String LICENSETYPE                      = "LicenseType";
    public final static String EXTENDEDRIGHTS                   = "ExtendedRights";
    public final static String LICENSEVERSION                   = "LicenseVersion";
    public final static String METERING                         = "Metering";
    
    private boolean isLicenseInfoComponentPresent               = false;
    private IData licCompInfo                                   = null;
    private String priceUnit                                    = null;
    
    public LicenseComponentInfo()
    {
        init();
    }
    
    /**
     * Clears all derived state; setComponentInfo calls it first so a reload never keeps values
     * from an earlier key.
     */
    public void init() {
        isLicenseInfoComponentPresent = false;
        licCompInfo = null;
        priceUnit = null;
        
    }
    
    public boolean isComponentPresent() {
        return isLicenseInfoComponentPresent;
    }

    public void clearComponentInfo(){
        this.init();
    }
    
    public String getComponentName() {
        return LICENSEINFO;
    }
    
    public boolean isExpiryUnlimited() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public boolean isExpired() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public java.util.Date getExpiryDate() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public void setComponentInfo() {
        init();
        if(LicUtil.getLicenseKeyFile() == null)
        {
            return;
        }
        licCompInfo = LicUtil.getComponentInfo(LICENSEINFO);
        if(licCompInfo != null)
        {
            isLicenseInfoComponentPresent = true;
            priceUnit = LicUtil.getData(licCompInfo, PRICEUNIT);
            if (priceUnit != null)
                priceUnit = priceUnit.trim();
        }
    }
    
    public String getPriceunit()
    {
        return priceUnit;
    }
    
    /**
     * True only when the component was loaded and its trimmed PriceUnit is TXN, MTR or MTA. For
     * example, " MTR " becomes "MTR" and enables metering, while a missing PriceUnit gives false.
     */
    public boolean isMeteringEnabled()
    {
        boolean enabled = false;
        if(isLicenseInfoComponentPresent && licCompInfo!=null && getPriceunit()!=null)
        {
             String priceUnit = getPriceunit();
             if(priceUnit.equals("TXN")|| priceUnit.equals("MTR")|| priceUnit.equals("MTA"))
                 enabled = true;          
        }
        
        return enabled;
    }
         
    /**
     * Must be called only after setComponentInfo found the component, since licCompInfo is
     * dereferenced directly. Each key is passed through LicMessage.getMessage and the copies are
     * wrapped under the translated "LicenseInfo" name; an empty component returns an empty IData
     * with no wrapper.
     */
    public IData getComponentInfo() {
        IDataCursor licenseCompInfoCursor = licCompInfo.getCursor();
        IData outLicenseCompInfo = IDataFactory.create();
        IDataCursor outLicenseCompInfoCursor = outLicenseCompInfo.getCursor();
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
        String key = null;
        
        if(!licenseCompInfoCursor.first()) return out;
        
        do {
            key = licenseCompInfoCursor.getKey();
            IDataUtil.put( outLicenseCompInfoCursor, LicMessage.getMessage(key), licenseCompInfoCursor.getValue());
        } while (licenseCompInfoCursor.next());
        IDataUtil.put( outCursor, LicMessage.getMessage(LICENSEINFO), outLicenseCompInfo );
        licenseCompInfoCursor.destroy();
        outLicenseCompInfoCursor.destroy();
        outCursor.destroy();
        return out;
    }
    
}
