/*
 * Exposes the "SalesInfo" component of a cached license key as a ComponentInfo. setComponentInfo
 * resets the object and reads the component from LicUtil's cache when a key file path is set, so
 * LicUtil.cacheComponentInfo must run first. getCust_id and getComponentInfo then read that cached
 * IData. The expiry and package-list methods throw OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.Vector;

public class SalesComponentInfo implements ComponentInfo {
    public final static String SERIALNUMNER                     = "SerialNumber";
    public final static String LICENSEKEY               		= "LicenseKey";
    public final static String CUSTOMERID               	 	= "CustomerID";
    public final static String CUSTOMERNAME                  	= "CustomerName";
    public final static String PARTNERID             			= "PartnerID";
    public final static String PARTNERNAME                		= "PartnerName";
    public final static String CONTRACTDETAILS              	= "ContractDetails";
    public final static String CONTRACTPOSNUMBER      			= "ContractPosNumber";
    public final static String AUTOCALLHOME        	 			= "AutoCallHome";
        
    private boolean isSalesInfoComponentPresent               = false;
    private IData salesCompInfo                               = null;
    
    public SalesComponentInfo()
    {
        init();
    }
    
    public void init() {
        isSalesInfoComponentPresent = false;
        salesCompInfo = null;
        
    }
    
    public boolean isComponentPresent() {
        return isSalesInfoComponentPresent;
    }
    
    public void clearComponentInfo(){
        this.init();
    }
    
    public String getComponentName() {
        return "SalesInfo";
    }

    /**
     * Parses CustomerID as a decimal int and returns -1 when no component is loaded, the entry is
     * missing or it is not a valid int. For example, "00123" gives 123 and "C-42" gives -1.
     */
    public int getCust_id() {
        String customerID = LicUtil.getData(salesCompInfo, CUSTOMERID);
        int cust_id = -1;
        if (customerID != null) {
            try
            {
                cust_id  = Integer.parseInt(customerID);
            }
            catch(NumberFormatException nfe) {
                
            }
        }        
        return cust_id;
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
    
    public java.util.Vector getLicensedPackages() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    public java.util.Vector getUnLicensedPackages() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }
    
    /**
     * Runs init first so a key without SalesInfo leaves the object empty rather than holding the
     * previous component.
     */
    public void setComponentInfo() {
        init();
        if(LicUtil.getLicenseKeyFile() == null)
        {
            return;
        }
        salesCompInfo = LicUtil.getComponentInfo("SalesInfo");
        if(salesCompInfo != null)
        {
            isSalesInfoComponentPresent = true;
        }
    }
    
    /**
     * Must be called only after setComponentInfo found the component, since salesCompInfo is
     * dereferenced directly. Keys are translated through LicMessage.getMessage and the copies are
     * wrapped under the translated "SalesInfo" name; an empty component returns an empty IData
     * with no wrapper.
     */
    public IData getComponentInfo () {
        IDataCursor salesCompInfoCursor = salesCompInfo.getCursor();
        IData outSalesCompInfo = IDataFactory.create();
        IDataCursor outSalesCompInfoCursor = outSalesCompInfo.getCursor();
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
        String key = null;
        
        if(!salesCompInfoCursor.first()) return out;
        
        do {
            key = salesCompInfoCursor.getKey();
            IDataUtil.put( outSalesCompInfoCursor, LicMessage.getMessage(key), salesCompInfoCursor.getValue() );
        } while (salesCompInfoCursor.next());
        IDataUtil.put( outCursor, LicMessage.getMessage("SalesInfo"), outSalesCompInfo );
        salesCompInfoCursor.destroy();
        outSalesCompInfoCursor.destroy();
        outCursor.destroy();
        return out;
    }
}
