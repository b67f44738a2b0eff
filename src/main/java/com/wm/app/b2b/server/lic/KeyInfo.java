/*
 * Static facade over the license key: it builds the component descriptors once, registers them in
 * a fixed order with a Components registry, and answers licensing queries by delegating to them.
 * setKeyInfo loads a key file, refreshes every descriptor, picks the Integration Server descriptor
 * variant and copies the results into ClientKeyInfo. Session count, TN partner limit and expiry
 * date are cached in static fields behind synchronized getters.
 */
package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.client.lic.ClientKeyInfo;
import com.wm.app.b2b.server.Build;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.List;

public class KeyInfo
{
  private static Components components = null;
  private static SalesComponentInfo salesCompInfo = null;
  private static ProductComponentInfo productCompInfo = null;
  private static ISComponentInfo isCompInfo = null;
  private static LicenseComponentInfo licenseCompInfo = null;
  private static TNComponentInfo tnCompInfo = null;
  private static APIGatewayComponentInfo apiGatewayComponentInfo = null;
  /**
   * -1 and null mark cache values not yet computed. setKeyInfo resets isLicenses and expiryDate so
   * they are recomputed for a new key.
   */
  private static int isLicenses = -1;
  private static int maxTNPartners = -1;
  private static Date expiryDate = null;

  public static int getCustID()
  {
    return salesCompInfo.getCust_id();
  }

  /**
   * True when the license component enables metering outright. Otherwise it is true only when the
   * price unit is "ST" and the product component also enables metering; a null price unit fails
   * just this second branch.
   */
  public static boolean isMeteringEnabled() {
    return (licenseCompInfo.isMeteringEnabled()) || (((
      licenseCompInfo.getPriceunit() != null) && 
      (licenseCompInfo.getPriceunit().equals("ST"))) && 
      (productCompInfo.isMeteringEnabled()));
  }

  /**
   * Computed on first call and cached. Once the value is 0 or more it is returned without asking
   * tnCompInfo again.
   */
  public static synchronized int getMaxTNPartners() {
    if (maxTNPartners < 0) {
      maxTNPartners = tnCompInfo.getNumSessionsTN();
    }
    return maxTNPartners;
  }

  public static synchronized Date getExpires() {
    if (expiryDate == null) {
      expiryDate = productCompInfo.getExpiryDate();
    }
    return expiryDate;
  }

  public static synchronized int getLicenses()
  {
    if (isLicenses < 0) {
      isLicenses = isCompInfo.getNumSessionsIS();
    }
    return isLicenses;
  }

  public static List<ComponentInfo> getComponentInfo() {
    return components.getComponentsPresent();
  }

  public static ISComponentInfo getISComponentInfo() {
    return isCompInfo;
  }

  public static TNComponentInfo getTNComponentInfo() {
    return tnCompInfo;
  }

  public static APIGatewayComponentInfo getApiGatewayComponentInfo() {
    return apiGatewayComponentInfo;
  }

  public static boolean isKeyValid() {
    return isExpired();
  }

  public static boolean isServer() {
    return !isPartner();
  }

  public static boolean isPartner() {
    return tnCompInfo.isPartner();
  }

  public static boolean isTNServer() {
    return tnCompInfo.isTNServer();
  }

  public static boolean isTNPartner() {
    return isPartner();
  }

  public static boolean isExpired() {
    return productCompInfo.isExpired();
  }

  public static boolean isISComponentPresent() {
    return getISComponentInfo().isComponentPresent();
  }

  /**
   * Prefix match: the license ProductVersion must start with the server's major version string. A
   * missing version counts as incorrect.
   */
  public static boolean isCorrectVersion() {
    boolean correctVersion = false;
    ISComponentInfo isCompInfo = getISComponentInfo();
    String licVersion = isCompInfo.getISVersion();
    if (licVersion != null) {
      correctVersion = licVersion.startsWith(Build.getMajorVersion());
    }
    return correctVersion;
  }

  /**
   * Caches are reset before the file is read and its signature checked. With a bad signature, the
   * IS slot gets an ISComponentInfoFV and all components are cleared, so none report presence.
   * Otherwise every registered descriptor reloads before isLicenseInvalid runs, because that check
   * reads expiry and version from the freshly loaded product and IS entries.
   */
  public static synchronized void setKeyInfo(String keyFile)
  {
    isLicenses = -1;
    expiryDate = null;
    LicUtil.readLicenseKeyFile(keyFile);
    if (!LicUtil.LICcheckSignature()) {
      isCompInfo = new ISComponentInfoFV();
      components.reRegisterISComponent(isCompInfo);
      components.clearComponentInfo();
      return;
    }
    LicUtil.cacheComponentInfo();

    components.clearComponentInfo();
    components.setComponentInfo();
    // The chosen instance is new and empty, so it is populated before it replaces index 2 in the
    // registry.
    isCompInfo = (isLicenseInvalid() ? new ISComponentInfoFV() : new ISComponentInfo());
    isCompInfo.setComponentInfo();
    components.reRegisterISComponent(isCompInfo);
    // ClientKeyInfo gets the same values. getLicenses and getExpires recompute here because their
    // caches were reset at the start.
    ClientKeyInfo.setPartner(isPartner());
    ClientKeyInfo.setTNPartner(isTNPartner());
    ClientKeyInfo.setTNServer(isTNServer());
    ClientKeyInfo.setServer(isServer());
    ClientKeyInfo.setMaxTNPartners(getMaxTNPartners());
    ClientKeyInfo.setCustID(getCustID());
    ClientKeyInfo.setLicenses(getLicenses());
    ClientKeyInfo.setExpires(getExpires());
    ClientKeyInfo.setGuaranteedDeliveryLicensed(isCompInfo.isGuaranteedDeliveryLicensed());
  }

  public static IData getLicenseDetails() {
    IData out = IDataFactory.create();
    IData[] data = components.getComponentInfo();
    IDataCursor outCursor = out.getCursor();
    IDataUtil.put(outCursor, "LicenseDetails", data);
    outCursor.destroy();
    return out;
  }

  public static IData getLicenseInfo() {
    IData out = IDataFactory.create();
    IDataCursor outCursor = out.getCursor();
    IDataUtil.put(outCursor, "LicenseInfo", isCompInfo.getLicenseInfo());
    outCursor.destroy();
    return out;
  }

  public static IData getAPIGatewayLicenseInfo() {
    IData out = IDataFactory.create();
    IDataCursor outCursor = out.getCursor();
    IDataUtil.put(outCursor, "LicenseInfo", apiGatewayComponentInfo.getLicenseInfo());
    outCursor.destroy();
    return out;
  }

  /**
   * Order fixes list indexes: isCompInfo lands at index 2, which Components.reRegisterISComponent
   * replaces.
   */
  private static void registerComponents() {
    components.registerComponent(salesCompInfo);
    components.registerComponent(productCompInfo);
    components.registerComponent(isCompInfo);
    components.registerComponent(licenseCompInfo);
    components.registerComponent(tnCompInfo);
    components.registerComponent(apiGatewayComponentInfo);
  }

  public static String getLicenseKeyFile()
  {
    return LicUtil.getLicenseKeyFile();
  }

  public static String getISProductCode() {
    return isCompInfo.getISProductCode();
  }

  public static ProductComponentInfo getProductComponentInfo()
  {
    return productCompInfo;
  }

  public static boolean isLicenseInvalid()
  {
    return (isExpired()) || (!isCorrectVersion());
  }

  /**
   * Runs once when the class loads and creates every descriptor before registering, so
   * registerComponents never adds a null.
   */
  static
  {
    components = new Components();
    salesCompInfo = new SalesComponentInfo();
    productCompInfo = new ProductComponentInfo();
    isCompInfo = new ISComponentInfo();
    licenseCompInfo = new LicenseComponentInfo();
    tnCompInfo = new TNComponentInfo();
    apiGatewayComponentInfo = new APIGatewayComponentInfo();
    registerComponents();
  }
}
