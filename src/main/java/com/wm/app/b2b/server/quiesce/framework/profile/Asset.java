/*
 * Describes a quiesce asset by its name and type, with a physical status and a logical status that
 * both start out as disabled. Equality needs both type and name to match, while the hash uses only
 * the name, so equal assets always hash alike. When the class loads, a static block reads a
 * display label from the quiesce message bundle for each asset type.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The class representing the Asset. 
 */
public class Asset {

  protected String name;
  protected AssetType type;		
  protected AssetStatus physicalStatus = AssetStatus.PHYSICALLY_DISABLED;
  protected AssetStatus logicalStatus = AssetStatus.LOGICALLY_DISABLED;
  /**
   * Keyed by each AssetType constant's name. It is filled once at class load; if a key is missing
   * from the bundle, getString throws and class initialization fails.
   */
  private static HashMap<String, String> assetTypeMap = new HashMap <String, String> (); 
  
  static {
    ResourceBundle rb = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
    assetTypeMap.put(AssetType.PORT.toString(), rb.getString("145.30"));
    assetTypeMap.put(AssetType.SCHEDULED_TASK.toString(), rb.getString("145.31"));
    assetTypeMap.put(AssetType.JMS_CONNECTION_ALIAS.toString(), rb.getString("145.32"));
    assetTypeMap.put(AssetType.WM_MESSAGING_ALIAS.toString(), rb.getString("145.33"));
    assetTypeMap.put(AssetType.COMMON_MESSAGING_ALIAS.toString(), rb.getString("145.37"));
    assetTypeMap.put(AssetType.GD.toString(), rb.getString("145.34"));
    assetTypeMap.put(AssetType.PACKAGE.toString(), rb.getString("145.35"));
    assetTypeMap.put(AssetType.CLUSTER.toString(), rb.getString("145.36"));
    assetTypeMap.put(AssetType.AUDIT_LOGGING.toString(), rb.getString("145.38"));
    assetTypeMap.put(AssetType.SYSTEM_TASKS.toString(), rb.getString("145.39"));
    assetTypeMap.put(AssetType.ALERTING.toString(), rb.getString("145.40"));
    assetTypeMap.put(AssetType.STATISTICS_DATA_COLLECTOR.toString(), rb.getString("145.41"));
  }
  
  public Asset(String assetname, AssetType assettype, AssetStatus physicalstatus, AssetStatus logicalstatus) {

  }

  public Asset(String assetname, AssetType assettype) {
    name = assetname;
    type = assettype;		
  }

	/**
	 * For example, name "myPkg" with type PACKAGE gives "myPkg#PACKAGE".
	 */
	public String toString() {
		return name + "#" + type;
	}

  public AssetType getAssetType() { return type; }

  public String getAssetName() { return name; }

  public void setLogicalStatus (AssetStatus logicalstatus) {
    logicalStatus = logicalstatus;
  }

  public void setPhysicalStatus (AssetStatus physicalstatus) {
    physicalStatus = physicalstatus;
  }

  /**
   * The setters accept null, and a null status reads back as disabled; the enabled checks below
   * return false for null in the same way.
   */
  public AssetStatus getLogicalStatus() { if (logicalStatus != null) return logicalStatus; else return AssetStatus.LOGICALLY_DISABLED; }

  public AssetStatus getPhysicalStatus() { if (physicalStatus != null) return physicalStatus; else return AssetStatus.PHYSICALLY_DISABLED; }

  public boolean isLogicallyEnabled () { 
    if(logicalStatus != null)
      return logicalStatus.equals(AssetStatus.LOGICALLY_ENABLED);
    else 
      return false;
  }

  public boolean isPhysicallyEnabled () {
    if (physicalStatus != null)
    return physicalStatus.equals(AssetStatus.PHYSICALLY_ENABLED);
    else
      return false;
  }

  /**
   * An asset whose name or type is null is never equal to anything, itself included.
   */
  public boolean equals(Object asset ) {
    boolean isEqual = false;
    if (asset instanceof Asset) {
      Asset other = (Asset) asset;
      if (type != null && type.equals(other.getAssetType()) && name != null && name.equals(other.getAssetName()))
        isEqual = true;
    }
    return isEqual;
  }

  public int hashCode() {
    return this.name.hashCode();
  }
  
  /**
   * Returns the shared static map itself, so changes a caller makes are seen by every other
   * caller.
   */
  public static HashMap<String, String> getAssetTypeMap() {
    return assetTypeMap;
  }
}
