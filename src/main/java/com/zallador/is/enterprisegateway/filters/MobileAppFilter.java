/*
 * Keeps the list of mobile application entries for a mobile-app protection filter and converts it
 * to and from IData. setIData reads the enabled flag and the entry array, rejects an enabled
 * filter with no entries, and rebuilds the list, validating each entry only when enabled. getIData
 * writes each entry's IData back in list order, and clone copies every entry through its own
 * clone.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.List;

public class MobileAppFilter extends EnterpriseGatewayFilter
  implements Cloneable
{
  private List<MobileAppProperties> properties = new ArrayList<>();

  public MobileAppFilter(String filterName, EnterpriseGatewayRule rule) {
    super(filterName, rule);
  }
  public void setIData(IData idata) throws ValidationException {
    super.setIData(idata);
    IDataMap map = new IDataMap(idata);



    setEnabled(map.getAsBoolean("isMobileAppProtectionEnabled").booleanValue());
    IData[] mobileAppProperties = map.getAsIDataArray("mobileApplications");
    // This check runs before the list is cleared, so an enabled filter with an empty or missing
    // array throws and keeps its previous entries.
    if ((isEnabled()) && ((mobileAppProperties == null) || (mobileAppProperties.length == 0)))
    {
      throw new ValidationException(EnterpriseGatewayExceptionBundle.class, EnterpriseGatewayExceptionBundle.MOBILE_APP_NO_DEVICE, "");
    }

    this.properties.clear();
    // A disabled filter may have no array at all, which leaves the list empty.
    if (mobileAppProperties != null) {
      for (IData prop : mobileAppProperties) {
        MobileAppProperties oMobileAppProperty = new MobileAppProperties();
        oMobileAppProperty.setIData(prop);
        if (isEnabled()) {
          oMobileAppProperty.validate();
        }
        this.properties.add(oMobileAppProperty);
      }
    }
  }

  public IData getIData() {
    IDataMap map = new IDataMap(super.getIData());
    map.put("isMobileAppProtectionEnabled", Boolean.valueOf(isEnabled()));
    int size = this.properties.size();
    IData[] mobileAppProperties = new IData[size];
    for (int i = 0; i < size; i++) {
      mobileAppProperties[i] = this.properties.get(i).getIData();
    }
    map.put("mobileApplications", mobileAppProperties);
    return map.getIData();
  }

  /**
   * Clears and refills the same list object, so a list obtained earlier from getProperties
   * reflects the new entries.
   */
  public synchronized void updateProperties(List<MobileAppProperties> properties) {
    this.properties.clear();
    this.properties.addAll(properties);
  }

  public synchronized List<MobileAppProperties> getProperties()
  {
    return this.properties;
  }
  public MobileAppFilter clone() throws CloneNotSupportedException {
    super.clone();
    MobileAppFilter oMobileAppFilter = new MobileAppFilter(getName(), getParentRule());
    oMobileAppFilter.setEnabled(isEnabled());
    // Entries are cloned one by one, so the copy does not share entry objects with this filter.
    for (MobileAppProperties oMobileAppProperties : this.properties) {
      oMobileAppFilter.properties.add(oMobileAppProperties.clone());
    }
    return oMobileAppFilter;
  }
}
