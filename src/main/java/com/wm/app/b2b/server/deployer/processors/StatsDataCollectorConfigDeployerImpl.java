/*
 * Extracts and deploys the settings of the monitoring statistics collector as a single component.
 * Extraction reads monitor.cnf from the monitor directory, exposes seven of its keys as
 * substitutable properties, and stores the whole data set in the archive under a fixed runtime
 * name. Deployment looks for that same name, reads the stored data back, and passes it to the
 * configure service of wm.server.datacollector. Deletion restores default settings through the
 * monitor API, and existence is judged by whether the collector is enabled.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.is.monitor.api.API;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatsDataCollectorConfigDeployerImpl extends AbstractDeployerImpl {
  private static final String MONITOR_CNF = "monitor.cnf";
  
  private static final String STATS_COLLECTOR = "monitorConfig";
  
  private static final String CONFIG_SVC = "configure";
  
  protected String getOutputFolderName() {
    return "monitor";
  }
  
  protected File getConfigFile(FileHandler fileHandler) {
    return fileHandler.getResources().getMonitorDir();
  }
  
  public String getAssetImplementationType() {
    return "isstatsdatacollectorconfig";
  }
  
  public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
    List<ComponentConfig> componentConfigList = new ArrayList<>();
    ComponentConfig componentConfig = null;
    IData monitorIData = null;
    try {
      // Any failure, including a missing or unreadable monitor.cnf, yields an empty list plus an
      // error message; componentConfig is still null if the file read failed.
      monitorIData = fileHandler.getFileAsIData(new File(fileHandler.getResources().getMonitorDir(), "monitor.cnf"));
      // The name is fixed, so extraction always produces at most one component of this type.
      componentConfig = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("StatisticsDataCollector", "monitorConfig"), getAssetImplementationType());
      componentConfig.setDisplayName("monitorConfig");
      addSubstitutableParameter(componentConfig, monitorIData);
      addDataToZipFile(monitorIData, componentConfig.getName(), fileHandler);
      componentConfigList.add(componentConfig);
      // Success is reported as exactly one extracted item and no failures.
      handleSummaryOnExtract(messages, 1, 0);
    } catch (Exception ex) {
      handleErrorOnExtract(messages, ex, componentConfig);
    } 
    return componentConfigList;
  }
  
  public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
    String dirNm = getOutputFolderName();
    List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
    IData monitorIData = null;
    // Only the component with the fixed runtime name is applied; others of this type are ignored
    // without a message.
    for (ComponentConfig component : components) {
      if (component.getName().equals(DeployerUtils.formRuntimeComponentName("StatisticsDataCollector", "monitorConfig")))
        try {
          monitorIData = getIDataFromComponent(component, fileHandler, dirNm);
          executeService(getServiceInterfaceName(), "configure", monitorIData, component, messages);
          // Each matching component reports its own one-success summary, or one failure through
          // the catch below.
          handleSummaryOnDeploy(messages, 1, 0);
        } catch (Exception e) {
          handleErrorOnDeploy(messages, e, component);
        }  
    } 
  }
  
  protected String getServiceInterfaceName() {
    return "wm.server.datacollector";
  }
  
  protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
    IData out = IDataFactory.create();
    try {
      // Resets the collector to default settings regardless of assetId or assetName; any failure
      // becomes a DeployerException.
      API.getAdmin().backToDefaultSettings();
    } catch (Exception ex) {
      throw new DeployerException(ex);
    } 
    addDeleteMessageFromIData(messages, out, "message", assetId);
  }
  
  protected boolean assetExists(String assetName) {
    try {
      // The asset counts as present only while the collector is enabled; any failure to reach the
      // API reads as absent.
      return API.get().getSettings().isEnabled();
    } catch (Exception e) {
      return false;
    } 
  }
  
  /**
   * Reads seven keys through one cursor; a missing key becomes an empty string, so each of the
   * seven properties is added every time.
   */
  private void addSubstitutableParameter(ComponentConfig componentConfig, IData monitorData) {
    IDataCursor cursor = monitorData.getCursor();
    String propValue = IDataUtil.getString(cursor, "maxResults");
    PropertyConfig propertyConfig = new PropertyConfig("maxResults", (propValue != null) ? propValue : "", getDisplayName("maxResults"), true);
    componentConfig.addProperty(propertyConfig);
    propValue = IDataUtil.getString(cursor, "indexerThreadCount");
    propertyConfig = new PropertyConfig("indexerThreadCount", (propValue != null) ? propValue : "", getDisplayName("indexerThreadCount"), true);
    componentConfig.addProperty(propertyConfig);
    propValue = IDataUtil.getString(cursor, "searcherThreadCount");
    propertyConfig = new PropertyConfig("searcherThreadCount", (propValue != null) ? propValue : "", getDisplayName("searcherThreadCount"), true);
    componentConfig.addProperty(propertyConfig);
    propValue = IDataUtil.getString(cursor, "maxJdbcPoolConnections");
    propertyConfig = new PropertyConfig("maxJdbcPoolConnections", (propValue != null) ? propValue : "", getDisplayName("maxJdbcPoolConnections"), true);
    componentConfig.addProperty(propertyConfig);
    propValue = IDataUtil.getString(cursor, "retentionDays");
    propertyConfig = new PropertyConfig("retentionDays", (propValue != null) ? propValue : "", getDisplayName("retentionDays"), true);
    componentConfig.addProperty(propertyConfig);
    propValue = IDataUtil.getString(cursor, "luceneMemorySize");
    propertyConfig = new PropertyConfig("luceneMemorySize", (propValue != null) ? propValue : "", getDisplayName("luceneMemorySize"), true);
    componentConfig.addProperty(propertyConfig);
    propValue = IDataUtil.getString(cursor, "enabled");
    propertyConfig = new PropertyConfig("enabled", (propValue != null) ? propValue : "", getDisplayName("enabled"), true);
    componentConfig.addProperty(propertyConfig);
  }
}
