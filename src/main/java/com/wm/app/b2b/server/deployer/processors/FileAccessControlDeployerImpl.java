/*
 * Moves the single file-access properties file of the WmPublic package between a server and a
 * deployment. Extraction reads its three allowed-path keys into one component config and also
 * stores the loaded properties as a data file. Deployment rewrites the file from the matching
 * component's properties. Both sides build the component name with the same
 * formRuntimeComponentName call, which is how deploy finds what extract produced. Each run reports
 * at most one success or failure through the inherited summary handlers.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;

public final class FileAccessControlDeployerImpl extends AbstractDeployerImpl {

  private static final String FILEACCESS_CONTROL_DISPLAY_NAME = "FileAccessControl Config";
  private static final String WMPUBLIC_PACKAGE_NAME = "WmPublic";
  private static final String FILE_ACCESS_CONTROL_FILENAME = "fileAccessControl.cnf";

  /**
   * A missing or unreadable file makes loadProperties throw, which counts as the single failure
   * and leaves an empty list. The config is added to the list before addFile runs, so if storing
   * the data file fails, that config is still returned even though a failure is counted.
   */
  public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException{
    ArrayList<ComponentConfig> componentConfigList = new ArrayList<>();
    ComponentConfig           componentConfig      = null;

    // Resolved from the handler's resources rather than the running server's, so extraction reads
    // whatever server tree the handler points at.
    File facConfigFile= getConfigFile(fileHandler);

    int successCount = 0;
    int failCount = 0;
    
    try {
      Properties properties = loadProperties(facConfigFile);
      componentConfig = createComponentConfig(properties);
      componentConfigList.add(componentConfig);
      String fileName =fileHandler.getDataFileName(getAssetImplementationType());
	  fileHandler.addFile(null, fileName, properties);
	  successCount++;
    } catch (Exception e) {
      handleErrorOnExtract(messages, e, componentConfig);
      failCount++;
    }
    handleSummaryOnExtract(messages, successCount, failCount);
    
    return componentConfigList;
    }

  /**
   * When the composite holds no component under that runtime name, nothing is written and the
   * summary reports zero successes and zero failures.
   */
  public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException{
    ComponentConfig component = compositeConfig.getComponent(DeployerUtils.formRuntimeComponentName("FileAccessControlConfig",getAssetImplementationType()));
    int successCount = 0;
    int failCount = 0;
    try {
	    if (null != component) {
	    	// In simulate mode the file is left untouched and only an informational message is
	    	// added, without changing either counter.
	    	if (!isSimulate) {
	        File facPropsFile = new File(Server.getResources().getPackageConfigDir(WMPUBLIC_PACKAGE_NAME), FILE_ACCESS_CONTROL_FILENAME);
	        // PrintWriter on a File creates or truncates it, so the file ends up holding exactly
	        // the component's properties, one line each, in list order.
	        try (PrintWriter w = new PrintWriter(facPropsFile)){
	        	List<PropertyConfig> properties = component.getProperties();
	        	for (PropertyConfig propertyConfig : properties) {
	        		String key = propertyConfig.getName();
            		// The whole line, key and value together, is Java-escaped; for instance
            		// allowedReadPaths with value C:\data is written as allowedReadPaths=C:\\data,
            		// and the '=' is left as is.
            		String keyValue= StringEscapeUtils.escapeJava(key + '='+ propertyConfig.getValue());
            		w.println(keyValue);
            		// A restart notice naming the key is raised for every property written.
            		Config.notifyRestartNeeded(DeployerUtils.formatMessage("restartNeeded",new Object[]{key}));
	        	}
	        }
	        successCount++;
	    	} else {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, 
            DeployerUtils.formatMessage("simulateInfoMessage",new Object[]{getAssetImplementationType(), component.getDisplayName()}),component.getName(), component.getImplementationType()));
          }
	    }
    } catch (Exception ex) {
      handleErrorOnDeploy(messages, ex, component);
      failCount++;
    }
    handleSummaryOnDeploy(messages, successCount, failCount);
    
    }
  
  /**
   * Only one asset of this type exists, so partial contributions go through the singleton helper.
   */
  public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}
	
	private static Properties loadProperties(File f) throws IOException {
		Properties props= new Properties();
		try (InputStream stream = new BufferedInputStream(new FileInputStream(f))){
			props.load(stream);
		}
		return props;
	}
  
	/**
	 * Properties.getProperty returns null for an absent key, so a file lacking, say,
	 * allowedDeletePaths still yields all three properties, that one with a null value.
	 */
	private ComponentConfig createComponentConfig(Properties fileAccessControlProps) {
		ComponentConfig componentCfg=ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("FileAccessControlConfig", getAssetImplementationType()), getAssetImplementationType());
		String allowedPaths= fileAccessControlProps.getProperty("allowedWritePaths");
		componentCfg.addProperty(new PropertyConfig("allowedWritePaths", allowedPaths,getDisplayName("allowedWritePaths")));
		allowedPaths=fileAccessControlProps.getProperty("allowedReadPaths");
		componentCfg.addProperty(new PropertyConfig("allowedReadPaths", allowedPaths,getDisplayName("allowedReadPaths")));
		allowedPaths=fileAccessControlProps.getProperty("allowedDeletePaths");
		componentCfg.addProperty(new PropertyConfig("allowedDeletePaths", allowedPaths,getDisplayName("allowedDeletePaths")));
		componentCfg.setDisplayName(FILEACCESS_CONTROL_DISPLAY_NAME);
		addRestartParameter(componentCfg, true);
		return componentCfg;
	}
	
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getPackageConfigDir(WMPUBLIC_PACKAGE_NAME), FILE_ACCESS_CONTROL_FILENAME);
	}
	
	
	@Override
	 public String getAssetImplementationType() {
		return "isfileaccesscontrol";             
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		File facPropsFile = new File(Server.getResources().getPackageConfigDir(WMPUBLIC_PACKAGE_NAME), FILE_ACCESS_CONTROL_FILENAME);
		return facPropsFile.exists();
	}



}
