/*
 * Exposes the "ProductInfo" component of a cached license key as a ComponentInfo, delegating its
 * expiry questions to LicUtil under that component name. setComponentInfo resets the object and,
 * when a key file path is set, reads the component from LicUtil's cache. It keeps the trimmed
 * HigherLevProdCode, which isMeteringEnabled checks against a fixed list of codes.
 * getComponentInfo copies the entries out under translated keys, reformatting the expiration date
 * for display, and may also replace that code.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductComponentInfo implements ComponentInfo {
    public final static String OS                   			= "OS";
    public final static String PRODUCTCODE                      = "ProductCode";
    public final static String PRODUCTID                        = "ProductID";
    public final static String PRODUCTNAME                      = "ProductName";
    public final static String PRODUCTVERSION               	= "ProductVersion";
    public final static String USAGE                            = "Usage";
    public final static String LICENSETYPEDETAILS               = "LicenseTypeDetails";
    public final static String RENEWALDATE                      = "RenewalDate";
    public final static String HIGHERLEVPOSNR                   = "HigherLevPosNr";
    public final static String HIGHERLEVELPRODCODE      		= "HigherLevProdCode";
    public final static String HIGHERLEVPRODNAME        		= "HigherLevProdName";
    
    private boolean isProductInfoComponentPresent           	= false;
    private String higherLevProdCode        					= null;
    /**
     * Package-private; null until setComponentInfo finds the component, and getComponentInfo
     * dereferences it without a check.
     */
    IData productCompInfo                                       = null;
    
    public ProductComponentInfo()
    {
        init();
    }
    
    public void init() {
        isProductInfoComponentPresent = false;
        productCompInfo = null;
        higherLevProdCode = null;
        
    }
    
    public boolean isComponentPresent() {
        return isProductInfoComponentPresent;
    }
    
    public void clearComponentInfo(){
        this.init();
    }
    
    public String getComponentName() {
        return "ProductInfo";
    }
    
    public boolean isExpiryUnlimited() {
        if(LicUtil.isExpirationDateUnlimited("ProductInfo")) {
            return true;
        } 
        return false;
    }
    
    /**
     * Follows LicUtil.LICcheckExpiration, so it also reports expired when no key file was read or
     * the check throws.
     */
    public boolean isExpired() {
        if(LicUtil.LICcheckExpiration("ProductInfo")) {
            return true;
        } 
        return false;
    }
    
    public Date getExpiryDate() {
        return LicUtil.getExpirationDate("ProductInfo");
    }
    
    public void setComponentInfo() {
        init();
        if(LicUtil.getLicenseKeyFile() == null)
        {
            return;
        }
        productCompInfo = LicUtil.getComponentInfo("ProductInfo");
        if(productCompInfo != null)
        {
            isProductInfoComponentPresent = true;
            higherLevProdCode = LicUtil.getData(productCompInfo, HIGHERLEVELPRODCODE);
            if (higherLevProdCode != null) {
                higherLevProdCode = higherLevProdCode.trim() ;
            } 
        } 
    }
    
    /**
     * Must be called only after setComponentInfo found the component. Every value is cast to
     * String, so a non-string entry fails with ClassCastException; an empty component returns an
     * empty IData with no wrapper.
     */
    public IData getComponentInfo () {
        IDataCursor productCompInfoCursor = productCompInfo.getCursor();
        IData outProductCompInfo = IDataFactory.create();
        IDataCursor outProductCompInfoCursor = outProductCompInfo.getCursor();
        IData out = IDataFactory.create();
        IDataCursor outCursor = out.getCursor();
        String key = null;
        String value = null;
        
        if(!productCompInfoCursor.first()) return out;
        SimpleDateFormat dateFormat = null;
        Date date = null;
        do {
            key = LicMessage.getMessage(productCompInfoCursor.getKey());
            value = (String)productCompInfoCursor.getValue();
            // Compares the translated key and stores the raw, untrimmed value into the field that
            // isMeteringEnabled reads.
            if (key.equals(HIGHERLEVELPRODCODE)) {
                higherLevProdCode = value;
            }
            // The raw cursor key is checked here because key already holds the translated form;
            // unlimited expiry dates are copied unchanged.
            if("ExpirationDate".equals(productCompInfoCursor.getKey()) && !isExpiryUnlimited() ) {
                // Show the expiration date in the configured date stamp format; if the
                // license library gives no date, parse the stored "yyyy/MM/dd" value and
                // keep it unchanged when that fails.

                dateFormat = new SimpleDateFormat(Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"));
                date = getExpiryDate();
                if (date != null)
                    value = (dateFormat.format(date));
                else
                {
                   try
                    {
                       SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd"); 
                       
                       date = (dateFormat2.parse(value));
                       value = dateFormat.format(date);
                    }catch(Exception e) { 
                        
                    }
                }
            } 
            IDataUtil.put( outProductCompInfoCursor, key, value );
        } while (productCompInfoCursor.next());
        IDataUtil.put( outCursor, LicMessage.getMessage("ProductInfo"), outProductCompInfo );
        productCompInfoCursor.destroy();
        outProductCompInfoCursor.destroy();
        outCursor.destroy();
        return out;
    }
    
    /**
     * Returns the product code.
     *
     * @return the product code.
     */
    public String getProductCode() {
        // Returns null when no component is loaded, because getData accepts a null IData.
        return LicUtil.getData(productCompInfo, PRODUCTCODE);
    }
    
     public boolean isMeteringEnabled()
     {
          boolean rc = false;
          // No code, for example before setComponentInfo or when the component lacks
          // HigherLevProdCode, means metering is off.
          if(higherLevProdCode == null){
              return rc;
          }
          
          // Exact, case-sensitive match against 14 codes; the value was trimmed in
          // setComponentInfo, though getComponentInfo may later store an untrimmed one.
          if(higherLevProdCode.equals("WMZEO") ||
              higherLevProdCode.equals("WMZAE") || 
              higherLevProdCode.equals("WMZAO") || 
              higherLevProdCode.equals("WMZAN") || 
              higherLevProdCode.equals("WMZME") || 
              higherLevProdCode.equals("WMZAT") || 
              higherLevProdCode.equals("IOBIF") ||
              higherLevProdCode.equals("WMZAP") ||
              higherLevProdCode.equals("WIZH1") ||
              higherLevProdCode.equals("WIYH1") ||
              higherLevProdCode.equals("WIZS1") ||
              higherLevProdCode.equals("TMZOA") ||
              higherLevProdCode.equals("TMZOB") ||
              higherLevProdCode.equals("WMZBE")){
              rc = true;
          }
          return rc;
     }

}
