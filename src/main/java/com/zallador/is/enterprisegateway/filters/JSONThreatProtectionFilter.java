/*
 * Reads and writes the JSON threat protection settings: one integer limit per JSONThreatLimit
 * constant, an enabled flag and a list of content types. These are held in a
 * ThreatProtectionConfig that getThreatProtectionConfig exposes. setIData and getIData use the
 * same keys, so a round trip keeps each limit's value.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants.JSONThreatLimit;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtectionConfig;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.util.Arrays;

public class JSONThreatProtectionFilter extends EnterpriseGatewayFilter {
  private ThreatProtectionConfig<JSONThreatLimit> config = new ThreatProtectionConfig<>();
  
  public JSONThreatProtectionFilter(String filterName, EnterpriseGatewayRule parentRule)  {
    super(filterName, parentRule);
  }
 
  public void setIData(IData idata) throws ValidationException {
    super.setIData(idata);
    IDataMap iDataMap = new IDataMap(idata);
    for (JSONThreatLimit limit : JSONThreatLimit.values()) {
      // Each limit is read under the key from getLimitName, and an absent key stores -1.
      this.config.setLimit(limit, iDataMap.getAsInteger(limit.getLimitName(), Integer.valueOf(-1)));
    }
    setEnabled(iDataMap.getAsBoolean("isJSONThreatProtectionEnabled", Boolean.valueOf(false)));
    String[] applicableContentTypes = iDataMap.getAsStringArray("applicableContentTypesForJson");
    // When the array is absent, the previously held content types stay as they were.
    if (applicableContentTypes != null) {
      this.config.setApplicableContentTypes(Arrays.asList(applicableContentTypes));
    }
  }
 
  public IData getIData() {
    IDataMap iDataMap = new IDataMap(super.getIData());
    for (JSONThreatLimit limit : JSONThreatLimit.values()) {
      iDataMap.put(limit.getLimitName(), Integer.valueOf(this.config.getLimit(limit)));
    }
    iDataMap.put("isJSONThreatProtectionEnabled", Boolean.valueOf(isEnabled()));
    // The list is written as a String array, the same form that getAsStringArray reads back.
    iDataMap.put("applicableContentTypesForJson", this.config.getApplicableContentTypes().toArray(new String[0]));
    return iDataMap.getIData();
  }
 
  public ThreatProtectionConfig<JSONThreatLimit> getThreatProtectionConfig() {
    return this.config;
  }
}
