/*
 * Holds the ICAP connection settings of an anti-virus scan filter and converts them to and from
 * IData. setIData always stores the enabled flag and the trimmed engine name. When enabled, it
 * then requires host, port and service to be present and valid; when disabled, it stores whatever
 * was given. getIData writes the same keys back, and clone copies each field into a new instance
 * with the same name and parent rule.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;

public class AntiVirusScanFilter extends EnterpriseGatewayFilter
  implements Cloneable
{
  public AntiVirusScanFilter(String filterName, EnterpriseGatewayRule parentRule)
  {
    super(filterName, parentRule, true);
  }

  private String icapEngineName = "";
  private String icapHost = "";
  /**
   * Kept as a string and null until set. setIData turns an absent port into an empty string only
   * on the disabled path.
   */
  private String icapPort;
  private String icapService = "";

  public AntiVirusScanFilter clone() throws CloneNotSupportedException
  {
    super.clone();
    AntiVirusScanFilter avsf = new AntiVirusScanFilter(getName(), getParentRule());

    avsf.setEnabled(isEnabled());
    avsf.setIcapEngineName(getIcapEngineName());
    avsf.setIcapHost(getIcapHost());
    avsf.setIcapPort(getIcapPort());
    avsf.setIcapService(getIcapService());
    return avsf;
  }

  public IData getIData()
  {
    IData iData = super.getIData();
    IDataMap iDataMap = new IDataMap(iData);
    iDataMap.put("isAntiVirusScanEnabled", Boolean.valueOf(isEnabled()));
    iDataMap.put("icapEngineName", getIcapEngineName());
    iDataMap.put("icapHost", getIcapHost());
    iDataMap.put("icapPort", getIcapPort());
    iDataMap.put("icapService", getIcapService());
    return iDataMap.getIData();
  }

  public void setIData(IData idata) throws ValidationException
  {
    super.setIData(idata);
    IDataMap iDataMap = new IDataMap(idata);
    setEnabled(iDataMap.getAsBoolean("isAntiVirusScanEnabled", Boolean.valueOf(false)).booleanValue());
    setIcapEngineName(iDataMap.getAsNonEmptyString("icapEngineName", "").trim());
    String icapHostIP = iDataMap.getAsNonEmptyString("icapHost", "");

    // A missing port becomes -1, which fails the range check below when the filter is enabled.
    int icapPort = iDataMap.getAsInteger("icapPort", Integer.valueOf(-1)).intValue();

    String icapService = iDataMap.getAsNonEmptyString("icapService", "");
    // Fields set before a failing check keep their new values. For example, an empty host throws
    // after the enabled flag and engine name are already stored.
    if (isEnabled())
    {
      if (icapHostIP.length() <= 0)
      {
        ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

        String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.30"));

        throw new ValidationException(failureMessage);
      }
      setIcapHost(icapHostIP.trim());
      // Valid ports are 1 to 65535. For example, 0 or 65536 throws, with the rejected number
      // passed into the message.
      if ((icapPort <= 0) || (icapPort >= 65536))
      {
        ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

        String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.31"), new Object[] { Integer.valueOf(icapPort) });

        throw new ValidationException(failureMessage);
      }
      setIcapPort(Integer.toString(icapPort));
      if (icapService.length() <= 0)
      {
        ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

        String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.32"));

        throw new ValidationException(failureMessage);
      }
      setIcapService(icapService.trim());
    }
    else
    {
      // Blank values are accepted here, so a disabled filter can be saved with partial settings.
      setIcapHost(icapHostIP.trim());
      // When disabled, an absent port (-1) is stored as an empty string. A port of 0 or any other
      // non-negative number is stored as its decimal text without a range check.
      if (icapPort < 0)
      {
        setIcapPort("");
      }
      else {
        setIcapPort(Integer.toString(icapPort));
      }
      setIcapService(icapService.trim());
    }
  }

  public String getIcapEngineName() {
    return this.icapEngineName;
  }

  public void setIcapEngineName(String icapEngineName) {
    this.icapEngineName = icapEngineName;
  }

  public String getIcapHost() {
    return this.icapHost;
  }

  public void setIcapHost(String icapHost) {
    this.icapHost = icapHost;
  }

  public String getIcapPort() {
    return this.icapPort;
  }

  public void setIcapPort(String icapPort) {
    this.icapPort = icapPort;
  }

  public String getIcapService() {
    return this.icapService;
  }

  public void setIcapService(String icapService) {
    this.icapService = icapService;
  }
}
