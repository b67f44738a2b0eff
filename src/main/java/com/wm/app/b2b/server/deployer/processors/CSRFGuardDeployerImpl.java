/*
 * Exports and imports the server's single CSRF Guard configuration as one deployable component.
 * extract makes sure the CSRF Guard manager exists, offline from the file handler's root directory
 * if needed, then reads its settings. It turns them into one component whose properties are
 * isEnabled, excludedUserAgents, landingPages, unprotectedURLs and denialAction, and writes the
 * full settings to a data file. deploy looks up that component by the same runtime name, copies
 * its properties into a pipeline and calls the save service. Both paths count successes and
 * failures and report them through the inherited summary handlers.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of <code>DeployerIF</code> to export/import
 * the CSRF Guard configuration.
 *
 */
public class CSRFGuardDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Service under wm.server.csrfguard that deploy calls to apply the imported settings.
	 */
	private static final String SAVE_CSRF_GUARD_SETTINGS = "saveCSRFGuardSettings";

	/**
	 * @see DeployerIF#extract
	 */
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Holds at most one entry, because CSRF Guard has only one configuration.
		ArrayList<ComponentConfig> componentConfigList = new ArrayList<ComponentConfig>();
		ComponentConfig componentConfig = null;
		int successCount = 0, failCount = 0;
		
		try {
			// Must run before getInstance, which may otherwise return null when the manager was
			// never started.
			initializeCSRFGuardManager(fileHandler);
			CSRFGuardManager mgr = CSRFGuardManager.getInstance();
			// When nothing is configured, the list stays empty and the summary reports zero
			// successes and zero failures.
			if (mgr.isCSRFGuardConfigured()) {
				IData iData = mgr.getCSRFGuardConfig();
				// The clone is taken before createComponentConfig removes keys from iData, so the
				// data file receives every setting, not only the leftovers.
				IData clonedIData = IDataUtil.clone(iData);				
				IDataCursor cursor = iData.getCursor();

				componentConfig = createComponentConfig(cursor);
				componentConfigList.add(componentConfig);

				// Write details to file.
				String fileName = fileHandler.getDataFileName(getAssetImplementationType());
				// The file name comes from getAssetImplementationType, so the data file is tied to
				// the "iscsrfguardconfig" type.
				fileHandler.addFile(null, fileName, clonedIData);
				
				cursor.destroy();
				successCount++;
			} 
			
		} catch (Exception e) {
			// componentConfig is still null if the failure happened before createComponentConfig
			// returned.
			handleErrorOnExtract(messages,e,componentConfig);
			failCount++;
		}
		
		handleSummaryOnExtract(messages,successCount, failCount);
		return componentConfigList;
	}


	/**
	 * Initializes the CSRF Guard manager offline from the file handler's root
	 * directory if it has no instance yet.
	 *
	 * @throws DeployerException if the initialization fails
	 */
	private void initializeCSRFGuardManager(FileHandler fileHandler) throws DeployerException {
		try {
			// Initializes only once; an existing instance is left as it is.
			if(null ==CSRFGuardManager.getInstance()){
				CSRFGuardManager.initializeOffline(fileHandler.getResources().getRootDir());
			}
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/**
	 * @see DeployerIF#getAssetImplementationType
	 */
	public String getAssetImplementationType() {
		// Also used as the second part of the runtime component name in both createComponentConfig
		// and deploy.
		return "iscsrfguardconfig";
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#assetExists(java.lang.String)
	 */
	@Override
	protected boolean assetExists(String assetName) {
		// The name is ignored because there is only one configuration; it exists exactly when CSRF
		// Guard is configured.
		CSRFGuardManager mgr = CSRFGuardManager.getInstance();
		return mgr.isCSRFGuardConfigured();
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#deleteAsset(java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		IData in = IDataFactory.create();
		// resetCSRFConfig takes no inputs, so an empty pipeline is enough.
		IData out = executeService(getServiceInterfaceName(),"resetCSRFConfig",in);
		addDeleteMessageFromIData(messages,out,"message",assetId); 
	}


	/**
	 * @see AbstractDeployerImpl#getServiceInterfaceName()
	 */
	protected String getServiceInterfaceName() {
		return "wm.server.csrfguard";
	}


	/**
	 * @see DeployerIF#deploy
	 */
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Builds the same runtime name as createComponentConfig, so a component exported by
		// extract is found here.
		ComponentConfig component = compositeConfig.getComponent(DeployerUtils.formRuntimeComponentName("CSRFGuardConfig", getAssetImplementationType()));
		int successCount = 0, failCount = 0;
		
		try {
			// If the composite has no such component, nothing is deployed and both counts stay
			// zero.
			if (null != component) {
				List<PropertyConfig> properties = component.getProperties();
				IData pipeline = IDataFactory.create();
				IDataCursor cursor = pipeline.getCursor();
				
				for (PropertyConfig propertyConfig : properties) {
					// Every value goes in as the property's string, so isEnabled arrives as "true"
					// or "false".
					IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				
				// This overload also gets the component and messages, so service results can be
				// reported against this component.
				executeService(getServiceInterfaceName(), SAVE_CSRF_GUARD_SETTINGS, pipeline, component, messages);

				cursor.destroy();
				successCount++;
			}
		} catch (Exception ex) {
			handleErrorOnDeploy(messages, ex, component);
			failCount++;
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Builds the component config from the CSRF Guard settings, removing each
	 * consumed entry from the cursor.
	 *
	 * @param cursor cursor over the CSRF Guard settings
	 * @return the component config
	 */
	private ComponentConfig createComponentConfig(IDataCursor cursor) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("CSRFGuardConfig", getAssetImplementationType()), getAssetImplementationType());

		// String.valueOf turns the boolean into "true" or "false" before it becomes a property
		// value.
		PropertyConfig propConfig = new PropertyConfig("isEnabled",
				String.valueOf(IDataUtil.getBoolean(cursor, "isEnabled")), getDisplayName("isEnabled"));
		componentCfg.addProperty(propConfig);
		IDataUtil.remove(cursor, "isEnabled");

		
		addSubstitutionParamFromString(cursor, componentCfg, "excludedUserAgents");
		// getProperty finds the property that the previous call just added under the same key.
		componentCfg.getProperty("excludedUserAgents").setDataType("text");
		
		addSubstitutionParamFromString(cursor, componentCfg, "landingPages");
		componentCfg.getProperty("landingPages").setDataType("text");
		
		addSubstitutionParamFromString(cursor, componentCfg, "unprotectedURLs");
		componentCfg.getProperty("unprotectedURLs").setDataType("text");
		
		// Unlike the three list-like settings above, denialAction keeps its default data type.
		addSubstitutionParamFromString(cursor, componentCfg, "denialAction");
		
		componentCfg.setDisplayName("CSRFGuardConfig");

		return componentCfg;
	}

	/**
	 * Adds the string value stored under the given key as a property and
	 * removes it from the cursor.
	 *
	 * @param cursor cursor over the CSRF Guard settings
	 * @param componentCfg component config to add the property to
	 * @param dataType key of the value, also used as property name
	 */
	private void addSubstitutionParamFromString(IDataCursor cursor, ComponentConfig componentCfg, String dataType) {

		// The key doubles as property name and display-name lookup. For example, "landingPages"
		// gives a property named landingPages holding that key's string.
		componentCfg.addProperty(new PropertyConfig(dataType, IDataUtil.getString(cursor, dataType),
				getDisplayName(dataType)));
		// Removing the key marks it as consumed on the shared cursor.
		IDataUtil.remove(cursor, dataType);

	}




	/**
	 * @see DeployerIF#getOutputFolderName
	 */
	public String getOutputFolderName() {
		return "csrfguardconfig";
	}

	
	/**
	 * @see com.wm.app.b2b.server.deployer.processors.DeployerIF#createPartialContribution(java.util.List, com.wm.app.b2b.server.deployer.config.CompositeConfig, com.wm.app.b2b.server.deployer.config.CompositeConfig, com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig , CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		
		// Uses the singleton helper because this asset type has only one instance.
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getConfigFile(com.wm.app.b2b.server.deployer.repository.FileHandler)
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The configuration lives as csrfguard.cnf in the handler's CSRF directory.
		return new File(fileHandler.getResources().getCSRFDir(), "csrfguard.cnf");
	}
}
