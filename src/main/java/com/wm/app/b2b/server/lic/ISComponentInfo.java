/*
 * Holds the Integration Server section of the license key and answers feature and capacity
 * questions from it. setComponentInfo loads the section through LicUtil when a key file is known,
 * and a successful load sets the presence flag; clearComponentInfo and init empty it again.
 * Feature checks each read one key and treat a case-insensitive "yes" as licensed. getLicenseInfo
 * turns those checks into a map of localized names to "true"/"false", while getComponentInfo
 * exposes the raw section under localized key names. Expiry questions throw instead of answering.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

public class ISComponentInfo
  implements ComponentInfo
{
  public static final String CONCURRENTSESSIONS = "ConcurrentSessions";
  public static final String CLUSTERING = "Clustering";
  public static final String PUBSUB = "PubSub";
  public static final String ART = "ART";
  public static final String REMOTEINVOKE = "RemoteInvoke";
  public static final String GUARANTEEDDELIVERY = "GuaranteedDelivery";
  public static final String SECURITYAUDITING = "SecurityAuditing";
  public static final String ENTERPRISEGATEWAY = "EnterpriseGateway";
  public static final String PRODUCTCODE = "ProductCode";
  public static final String PRODUCTVERSION = "ProductVersion";
  public static final String DISTRIBUTEDCACHE = "DistributedCache";
  public static final String MICROSERVICES = "Microservices";
  /**
   * True only after setComponentInfo obtained a non-null section. Components.getComponentsPresent
   * uses it to decide whether this descriptor is listed.
   */
  private boolean isIntegrationServerComponentPresent = false;
  /**
   * Raw key-value section for "Integration Server"; it is null before loading and after init.
   */
  private IData isCompInfo;

  public ISComponentInfo()
  {
    init();
  }

  public void init() {
    this.isIntegrationServerComponentPresent = false;
    this.isCompInfo = null;
  }

  @Override
  public boolean isComponentPresent() {
    return this.isIntegrationServerComponentPresent;
  }

  @Override
  public void clearComponentInfo() {
    init();
  }

  @Override
  public String getComponentName() {
    return "Integration Server";
  }

  /**
   * Expiry is not held here; KeyInfo takes the expiry date and expired state from the product
   * component instead.
   */
  @Override
  public boolean isExpiryUnlimited() throws OperationNotSupportedException {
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

  /**
   * Defaults to 2 sessions when the key is missing or is not a number, and "Unlimited" maps to
   * Integer.MAX_VALUE. For example, "25" gives 25 and "ten" gives 2.
   */
  public int getNumSessionsIS()
  {
    int numSessionsIS = 2;
    String concurrentSessions = LicUtil.getData(this.isCompInfo, "ConcurrentSessions");
    if (concurrentSessions != null) {
      if ("Unlimited".equals(concurrentSessions)) {
        numSessionsIS = 2147483647;
      } else {
        try {
          numSessionsIS = Integer.parseInt(concurrentSessions);
        }
        catch (NumberFormatException e) {
          numSessionsIS = 2;
        }
      }
    }
    return numSessionsIS;
  }

  /**
   * Returns -1 when TxnTimer is absent or cannot be parsed. Integer.parseInt(null) throws
   * NumberFormatException, which the catch absorbs along with any other exception.
   */
  public int getTxnTimer() {
    int txntime = -1;
    String tt = LicUtil.getData(this.isCompInfo, "TxnTimer");
    try {
      int t = Integer.parseInt(tt);
      txntime = t;
    }
    catch (Exception e)
    {
    }

    return txntime;
  }

  /**
   * Any value other than a case-insensitive "yes", including a null from LicUtil.getData, counts
   * as unlicensed. The other single-key feature checks below use the same rule.
   */
  public boolean isClusteringLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "Clustering")))
      return true;
    return false;
  }

  public boolean isPubSubLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "PubSub")))
      return true;
    return false;
  }

  public boolean isARTLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "ART")))
      return true;
    return false;
  }

  public boolean isRemoteInvokeLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "RemoteInvoke")))
      return true;
    return false;
  }

  public boolean isGuaranteedDeliveryLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "GuaranteedDelivery")))
      return true;
    return false;
  }

  public boolean isSecurityAuditingLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "SecurityAuditing")))
      return true;
    return false;
  }

  /**
   * A present API Gateway component licensed for policy management threat protection grants this
   * feature even when this section does not. The gateway descriptor is created once in KeyInfo's
   * static initializer and is not reassigned.
   */
  public boolean isEnterpriseGatewayLicensed()
  {
    APIGatewayComponentInfo apiGatewayComponentInfo = KeyInfo.getApiGatewayComponentInfo();
    if (apiGatewayComponentInfo.isComponentPresent()) {
      boolean isPolicyManagementThreatProtectionLicensed = apiGatewayComponentInfo.isPolicyManagementThreatProtectionLicensed();
      if (isPolicyManagementThreatProtectionLicensed) {
        return true;
      }
    }
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "EnterpriseGateway"))) {
      return true;
    }
    return false;
  }

  public boolean isDistributedCacheLicensed() {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "DistributedCache")))
      return true;
    return false;
  }

  public boolean isMicroservicesLicensed()
  {
    if ("yes".equalsIgnoreCase(LicUtil.getData(this.isCompInfo, "Microservices")))
      return true;
    return false;
  }

  /**
   * Resets first, so a failed lookup leaves the component absent rather than holding stale data.
   * Without a key file, no lookup is made.
   */
  @Override
  public void setComponentInfo() {
    init();
    if (LicUtil.getLicenseKeyFile() == null) return;
    this.isCompInfo = LicUtil.getComponentInfo("Integration Server");
    if (this.isCompInfo != null) {
      this.isIntegrationServerComponentPresent = true;
    }
  }

  @Override
  public IData getComponentInfo() {
    // Needs a loaded section, because isCompInfo is dereferenced unchecked.
    // Components.getComponentInfo calls this only for present components. An empty section returns
    // an empty map without the component wrapper.
    IDataCursor isCompInfoCursor = this.isCompInfo.getCursor();
    IData outIsCompInfo = IDataFactory.create();
    IDataCursor outIsCompInfoCursor = outIsCompInfo.getCursor();

    IData out = IDataFactory.create();
    IDataCursor outCursor = out.getCursor();
    String key = null;

    if (!isCompInfoCursor.first()) {
      return out;
    }
    do {
      key = isCompInfoCursor.getKey();
      // Each raw key is replaced by its LicMessage text, and the original value is kept.
      IDataUtil.put(outIsCompInfoCursor, LicMessage.getMessage(key), isCompInfoCursor.getValue());
    }
    while (isCompInfoCursor.next());

    IDataUtil.put(outCursor, LicMessage.getMessage("Integration Server"), outIsCompInfo);

    isCompInfoCursor.destroy();
    outIsCompInfoCursor.destroy();
    outCursor.destroy();

    return out;
  }

  public IData getLicenseInfo() {
    IData out = IDataFactory.create();
    IDataCursor outCursor = out.getCursor();
    IDataUtil.put(outCursor, LicMessage.getMessage("Clustering"), isClusteringLicensed() ? "true" : "false");
    IDataUtil.put(outCursor, LicMessage.getMessage("PubSub"), isPubSubLicensed() ? "true" : "false");
    IDataUtil.put(outCursor, LicMessage.getMessage("ART"), isARTLicensed() ? "true" : "false");
    // Computed once and reused for both the RemoteInvoke and GuaranteedDelivery entries.
    boolean isGDLicensed = isGuaranteedDeliveryLicensed();
    // Guaranteed delivery implies remote invoke
    if (isGDLicensed)
      IDataUtil.put(outCursor, LicMessage.getMessage("RemoteInvoke"), "true");
    else {
      IDataUtil.put(outCursor, LicMessage.getMessage("RemoteInvoke"), isRemoteInvokeLicensed() ? "true" : "false");
    }
    IDataUtil.put(outCursor, LicMessage.getMessage("GuaranteedDelivery"), isGDLicensed ? "true" : "false");

    IDataUtil.put(outCursor, LicMessage.getMessage("SecurityAuditing"), isSecurityAuditingLicensed() ? "true" : "false");
    IDataUtil.put(outCursor, LicMessage.getMessage("EnterpriseGateway"), isEnterpriseGatewayLicensed() ? "true" : "false");
    IDataUtil.put(outCursor, LicMessage.getMessage("DistributedCache"), isDistributedCacheLicensed() ? "true" : "false");

    IDataUtil.put(outCursor, LicMessage.getMessage("Microservices"), isMicroservicesLicensed() ? "true" : "false");

    outCursor.destroy();
    return out;
  }

  /**
   * KeyInfo.isCorrectVersion treats a null product version as a wrong version.
   */
  public String getISProductCode() {
    return LicUtil.getData(this.isCompInfo, "ProductCode");
  }

  public String getISVersion() {
    return LicUtil.getData(this.isCompInfo, "ProductVersion");
  }
}
