/*
 * Configures a filter that runs a named custom service, optionally as a given user and with a
 * payload-clone setting, and moves those settings to and from IData. setIData trims the service
 * and user names and validates them only when the filter is enabled and the server is running. It
 * also forces the filter off under a rule whose action is ALERT. clone copies the settings into a
 * new instance bound to the same name and parent rule.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;

public class CustomFilter extends EnterpriseGatewayFilter
  implements Cloneable
{
  public CustomFilter(String filterName, EnterpriseGatewayRule parentRule)
  {
    super(filterName, parentRule, true);
  }

  private static ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
  private String customServiceName;
  private String runAsUser;
  private boolean payloadClone = true;

  public CustomFilter clone() throws CloneNotSupportedException
  {
    super.clone();
    CustomFilter customFilter = new CustomFilter(getName(), getParentRule());
    customFilter.setCustomServiceName(getCustomServiceName());
    customFilter.setEnabled(isEnabled());
    customFilter.setRunAsUser(this.runAsUser);
    customFilter.setPayloadClone(this.payloadClone);
    return customFilter;
  }

  public IData getIData()
  {
    IData iData = super.getIData();
    IDataMap iDataMap = new IDataMap(iData);
    iDataMap.put("isCustomFilterEnabled", Boolean.valueOf(isEnabled()));
    iDataMap.put("customServiceName", getCustomServiceName());
    iDataMap.put("runAsUser", getRunAsUser());
    iDataMap.put("payloadClone", Boolean.valueOf(getPayloadClone()));
    return iDataMap.getIData();
  }

  public void setIData(IData idata) throws ValidationException
  {
    super.setIData(idata);
    IDataMap map = new IDataMap(idata);
    String svcName = map.getAsNonEmptyString("customServiceName");
    setEnabled(map.getAsBoolean("isCustomFilterEnabled", Boolean.valueOf(false)).booleanValue());
    String runAsUser = map.getAsNonEmptyString("runAsUser");
    // The null checks allow either key to be absent, in which case null is stored for it.
    if (svcName != null) svcName = svcName.trim();
    if (runAsUser != null) runAsUser = runAsUser.trim();

    // Validation is skipped while the server is not running, so settings load without these checks
    // at that time.
    if ((isEnabled()) && (Server.isRunning()))
    {
      // An enabled custom filter on a running server is rejected outright under an ALERT rule.
      if ("ALERT".equals(getParentRule().getAction()))
      {
        String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.40"));

        throw new ValidationException(failureMessage);
      }
      EnterpriseGatewayUtil.validateCustomService(svcName);
      EnterpriseGatewayUtil.validateRunAsUser(runAsUser, svcName);
    }
    String pc = map.getAsString("payloadClone");
    // A missing value, "on" or "true" means true. Any other text means false, including "false"
    // and also "TRUE", because equals is case-sensitive.
    if ((pc == null) || (pc.equals("on")) || (pc.equals("true")))
      this.payloadClone = true;
    else {
      this.payloadClone = false;
    }
    setPayloadClone(this.payloadClone);
    setCustomServiceName(svcName);
    setRunAsUser(runAsUser);
    // This is reached with an ALERT rule only when the server is not running. For example,
    // enabled=true at load time is logged and turned off instead of throwing.
    if ((isEnabled()) && ("ALERT".equals(getParentRule().getAction()))) {
      JournalLogger.logInfo(39, 149, new Object[] { getName(), getParentRule().getName() });
      setEnabled(false);
    }
  }

  public String getCustomServiceName() {
    return this.customServiceName;
  }

  public void setCustomServiceName(String customServiceName) {
    this.customServiceName = customServiceName;
  }

  public String getRunAsUser() {
    return this.runAsUser;
  }

  public void setRunAsUser(String runAsUser) {
    this.runAsUser = runAsUser;
  }

  public boolean getPayloadClone()
  {
    return this.payloadClone;
  }
  public void setPayloadClone(boolean payloadClone) {
    this.payloadClone = payloadClone;
  }
}
