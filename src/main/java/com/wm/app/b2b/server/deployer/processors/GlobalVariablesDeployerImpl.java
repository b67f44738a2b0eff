/*
 * Carries the server's global variables between a server and a deployment, one component config
 * per variable key. Extraction reads them from GlobalVariablesManager, initializing it offline
 * from the handler's root directory if needed. It copies each value into a "value" property,
 * passing secure values through the password-handle lookup. It then writes the variable list,
 * minus its values, as a data file. Deployment works through services of the
 * wm.server.globalvariables interface: it lists the existing keys once, then edits or adds each
 * component's variable.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.DeployerRuntimeException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class GlobalVariablesDeployerImpl extends AbstractDeployerImpl {

  private static final String GLOBAL_VARIABLE_ASSET_NM_PREFIX = "Global Variable";

  @Override
  protected String getServiceInterfaceName() {
    return "wm.server.globalvariables";
  } 
  

  @Override
  protected File getConfigFile(FileHandler fileHandler) {
	  return fileHandler.getResources().getConfigFile("globalVariables.cnf");
  }

  @Override
  public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
	  
      ArrayList<ComponentConfig> globalVarsConfig = new ArrayList<>();
      GlobalVariablesManager manager = getGlobalVariablesManager(fileHandler);

      int successCount = 0;
      int failCount = 0;
      ComponentConfig config = null;
      IData globalVars = manager.getGlobalVariables();
      IDataCursor cursor = globalVars.getCursor();
      IData[] globalVarList = IDataUtil.getIDataArray (cursor, "globalVariables");

      cursor.destroy();

      if (globalVarList != null && globalVarList.length > 0){
          
          //  create one component config object for each global variable
          for(IData gv : globalVarList){
              try {
            	  // Only the key is read here; the value and the secure flag are handled by
            	  // addSubstitutableParameters.
            	  IDataCursor gvCur = gv.getCursor();
                  String gvKey = IDataUtil.getString(gvCur, "key");
                  gvCur.destroy();
                  config = createComponentConfig(gvKey);
                  // false means no separate isSecure property is added; the dynamic-variable
                  // extraction passes true.
                  addSubstitutableParameters(gv, config, false);
                  globalVarsConfig.add(config);
                  successCount++;
              } catch (Exception e) {
                  handleErrorOnExtract(messages, e, config); 
                  failCount++;
              }
          }

          // store the global variables, without their values, as a data file
          String fileName =fileHandler.getDataFileName(getAssetImplementationType()); 
          fileHandler.addFile(null, fileName, globalVars);
      }

      handleSummaryOnExtract(messages, successCount, failCount);

    return globalVarsConfig;
}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		
	    List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
	    int successCount = 0;
	    int failCount = 0;
	    // Fetched once before the loop and never updated, so the add-or-edit choice for every
	    // component reflects the server as it was when deploy began.
	    Set<String> keys = getAllKeys();
	    
	    if (null != components) {
	        for (ComponentConfig component: components) {
	            try {
	            	deployComponent(component, keys, messages);
	                successCount++;
	            } catch (Exception ex) {
	                handleErrorOnDeploy(messages, ex, component);
	                failCount++;
	            }
	        }
	    }

	    handleSummaryOnDeploy(messages, successCount, failCount);		
	}
	
	  /**
	   * Builds a new pipeline holding the key and every component property by name, then calls the
	   * service. An output status of "Error" becomes a DeployerException carrying the service's
	   * message, which deploy counts as a failure.
	   */
	  private void deployComponent(ComponentConfig component,Set<String> keys, List<AcdlReportMessage> messages) throws DeployerException {
		  
	    IData newGVData = IDataFactory.create();
	    IDataCursor ccCursor = newGVData.getCursor();
	    String componentName= component.getName();
	    // The key is everything after the first '.' of the component name, trimmed: a name such as
	    // A.db.url gives db.url. A name without any '.' gives the whole name, because indexOf
	    // returns -1 and the substring starts at 0.
	    String key = componentName.substring(componentName.indexOf('.')+1).trim();
	    IDataUtil.put(ccCursor, "key", key); 	    								

	    List<PropertyConfig> properties = component.getProperties();
	    for (PropertyConfig propertyConfig : properties) {
	    	IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
	    	// Any secure property marks the whole variable as secure by adding isSecure=true
	    	// alongside the properties.
	    	if (propertyConfig.isSecure()) {
		    	IDataUtil.put(ccCursor, "isSecure","true");				
	    	}
	    }

	    ccCursor.destroy();

	      // A key already present on the server is edited; any other key is added.
	      IData out = executeService(getServiceInterfaceName(), keys.contains(key)?"editGlobalVariable":"addGlobalVariable", newGVData, component, messages);
	      // check for errors
	      String status = IDataUtil.getString(out.getCursor(), "status");
	      if ("Error".equals(status)) {
		    String message = IDataUtil.getString(out.getCursor(), "message");
		    throw new DeployerException(message);
	      }
	  }

	/**
	 * When the list service returns no globalVariables array the set stays empty, so every
	 * component is then deployed as an add.
	 */
	private Set<String> getAllKeys() throws DeployerException {

	  IData[] globalVars = getAllGlobalVariables();

	  Set <String> keys = new HashSet <String> ();

	  if (globalVars != null) {
	      for (int i = 0; i < globalVars.length; i++) {
	        IData globalVariable = globalVars[i];
	        String key = IDataUtil.getString(globalVariable.getCursor(), "key");
	        keys.add(key);
	      }
	  }

	  return keys;
	}

	private IData[] getAllGlobalVariables() throws DeployerException {
        
	  IData[] gvList = null;
		
	  // Get the list of global variables
	  // invoke the wm.server.globalvariables:listGlobalVariables service
	  IData pipeline = executeService(getServiceInterfaceName(), "listGlobalVariables", IDataFactory.create());

	  IDataCursor cursor = pipeline.getCursor();
	  // If the output has no globalVariables entry, gvList stays null, which getAllKeys treats as
	  // no existing keys.
	  if(cursor.first("globalVariables")) { 
        gvList = (IData[])cursor.getValue();
	  }
	  cursor.destroy();
	  
	  return gvList;
	}
	private ComponentConfig createComponentConfig(String gvKey) {
		
	  // For key db.url the display name becomes Global Variable 'db.url', and the same key is
	  // recorded as the dynamic variable key.
	  ComponentConfig componentCfg=ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("GlobalVariable", gvKey), getAssetImplementationType());
	  componentCfg.setDisplayName(GLOBAL_VARIABLE_ASSET_NM_PREFIX + " " + "'" + gvKey + "'");
	  componentCfg.setDynamicVariableKey(gvKey);


	  return componentCfg;
	}

	/**
	 * For a secure variable, the stored value is passed to
	 * DeployerUtils.retrievePasswordFromHandle and the result goes into the property, which is
	 * flagged secure. A PasswordManagerException from that lookup propagates and is counted by the
	 * caller as a failure for that variable.
	 */
	private void addSubstitutableParameters(IData data, ComponentConfig config, boolean isForDynamicVariables) throws PasswordManagerException {		
		IDataCursor cur = data.getCursor();
		String gvValue = IDataUtil.getString(cur, "value");
		boolean gvIsSecure = IDataUtil.getBoolean(cur, "isSecure");
		String value = gvIsSecure ? DeployerUtils.retrievePasswordFromHandle(gvValue) : gvValue;

		PropertyConfig propConfig = new PropertyConfig("value", value, getDisplayName("value"));
		propConfig.setSecure(gvIsSecure);
		config.addProperty(propConfig);
		// Only the dynamic-variable path records isSecure as its own property, and only for secure
		// variables.
		if(isForDynamicVariables && gvIsSecure) {
			PropertyConfig secureConfig = new PropertyConfig("isSecure", Boolean.toString(gvIsSecure),
					getDisplayName("isSecure"));
			config.addProperty(secureConfig);
		}

		// Removed only after being copied into the property, so the config keeps the value while
		// gv loses it.
		IDataUtil.remove(cur,"value");
		cur.destroy();
	}

	@Override
	public String getAssetImplementationType() {
		return "isglobalvariable";
	}
 
	@Override   
	public String getOutputFolderName() {
		return "globalvariables";
	}
	
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		// Partial contributions use the singleton helper for this asset type.
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The asset name is used directly as the global variable key, and the service's message
		// output becomes the delete report.
		IData in = IDataFactory.create(new Object[][] {{"key", assetName}});
		IData out = executeService(getServiceInterfaceName(),"removeGlobalVariable", in);
		addDeleteMessageFromIData(messages, out, "message",assetId);
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		// Asks the in-process manager rather than calling a service.
		return GlobalVariablesManager.getInstance().globalVariableExists(assetName);
	}

	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException {
		return deployerExportParams -> {
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			ArrayList<ComponentConfig> globalVarsConfig = new ArrayList<>();

			int successCount = 0;
			int failCount = 0;
			ComponentConfig config = null;
			GlobalVariablesManager manager = getGlobalVariablesManager(fileHandler);
			IData globalVars = manager.getGlobalVariables();
			IDataCursor cursor = globalVars.getCursor();
			IData[] globalVarList = IDataUtil.getIDataArray(cursor, "globalVariables");

			cursor.destroy();

			if (globalVarList != null && globalVarList.length > 0) {

				//  create one component config object for each global variable
				for (IData gv : globalVarList) {
					try {

						IDataCursor gvCur = gv.getCursor();
						String gvKey = IDataUtil.getString(gvCur, "key");
						gvCur.destroy();
						config = createComponentConfig(gvKey);
						addSubstitutableParameters(gv, config, true);
						globalVarsConfig.add(config);
						successCount++;
					} catch (Exception e) {
						handleErrorOnExtract(deployerExportParams.getMessages(), e, config);
						failCount++;
					}
				}


				String fileName = fileHandler.getDataFileName(getAssetImplementationType());
                try {
                    fileHandler.addFile(null, fileName, globalVars);
                } catch (DeployerException e) {
                    throw new DeployerRuntimeException(e);
                }
            }

			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);

			return globalVarsConfig;
		};
	}

	/**
	 * When getInstance returns null, the manager is initialized offline from the handler's root
	 * directory and fetched again. Any failure there is wrapped in the unchecked
	 * DeployerRuntimeException.
	 */
	private GlobalVariablesManager getGlobalVariablesManager(FileHandler fileHandler) {
		GlobalVariablesManager manager = GlobalVariablesManager.getInstance();
		if (manager == null) {
			File rootDir = fileHandler.getResources().getRootDir();
			try {
				GlobalVariablesManager.initializeOffline(rootDir);
				manager = GlobalVariablesManager.getInstance();
			} catch (Exception e) {
                throw new DeployerRuntimeException(e);
            }
		}
		return manager;
	}
}
