/*
 * Carries the server's reliable-messaging settings between an offline server image and a running
 * server as a single asset that has no name of its own. Extraction first initializes the shared
 * ReliableMessagingConfigManager from the resources root directory. It builds a component only
 * when that manager does not report the default configuration. The configuration is read as IData,
 * a clone is stored as the package data file, and eleven named settings become properties of one
 * component. Deployment looks that component up under the same runtime name and sends its
 * properties to the set service. Existence checks read the same shared manager instance, and
 * deletion calls the delete service with an empty pipeline.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReliableMessagingDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Service names called under the interface returned by getServiceInterfaceName.
	 */
	private static final String SET_RELIABLE_MESSAGING_CONFIGURATION = "setReliableMessagingConfiguration";
	private static final String DELETE_RELIABLE_MESSAGING_CONFIGURATION = "deleteReliableMessagingConfiguration"; 

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("reliableMessaging.cnf");
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Holds at most one component, because only one reliable-messaging configuration is
		// extracted.
		ArrayList<ComponentConfig> componentConfigList = new ArrayList<ComponentConfig>();
		// Declared outside the try block so the catch can pass it to the error handler. It is
		// still null if the failure happens before the component is built.
		ComponentConfig componentConfig = null;
		int successCount = 0;
		int failCount = 0;
		
		try {
			// Initialize the Reliable messaging manager
			initializeReliableMessagingConfigManager(fileHandler);
			
			// Retrieve the Reliable messaging manager instance 
			ReliableMessagingConfigManager mgr = ReliableMessagingConfigManager.getInstance();

			// Retrieve the parameters and create component configurations only if the configurations are available (i.e., if it is not default configuration)
			if (!mgr.isDefaultConfiguration()) {
				IData iData = mgr.getReliableMessagingConfigurationAsIData();
				
				// Clone the data for storing in the package
				IData clonedIData = IDataUtil.clone(iData);

				// Retrieve the parameters from IData and store it in the component configuration
				IDataCursor cursor = iData.getCursor();
				// createComponentConfig removes each key it reads from iData through this cursor.
				// The stored file must therefore come from the clone made earlier, or it would
				// lack those eleven settings.
				componentConfig = createComponentConfig(cursor);
				componentConfigList.add(componentConfig);
				
				// Store the newly retrieved data
				String fileName = fileHandler.getDataFileName(getAssetImplementationType());
				// The file name depends only on the implementation type, so each package holds one
				// reliable-messaging data file.
				fileHandler.addFile(null, fileName, clonedIData);
				cursor.destroy();
				successCount++;
			}
		} catch (Exception e) {
			// Any failure is reported and counted instead of propagated, including a
			// DeployerException from initialization. The result is then an empty list with
			// failCount 1.
			handleErrorOnExtract(messages, e, componentConfig);
			failCount++;
		}
		// With the default configuration nothing is extracted, so the summary reports 0 successes
		// and 0 failures.
		handleSummaryOnExtract(messages, successCount, failCount);
		return componentConfigList;
	}

	/**
	 * Wraps both checked exceptions from offline initialization in DeployerException so extract's
	 * single catch handles them.
	 */
	private void initializeReliableMessagingConfigManager(FileHandler fileHandler) throws DeployerException {
		try {
			ReliableMessagingConfigManager.initializeOffline(fileHandler.getResources().getRootDir());
		} catch (IOException e) {
			throw new DeployerException(e);
		} catch (ValidationException e) {
			throw new DeployerException(e);
		}
	}
	
	@Override
	public String getAssetImplementationType() {
		return "isreliablemessaging";
	}

	@Override
	protected boolean assetExists(String assetName) {
		// assetName is ignored because there is only one configuration. The answer depends on the
		// state of the shared manager instance.
		ReliableMessagingConfigManager mgr = ReliableMessagingConfigManager.getInstance();
		
		// Asset exists only if it is not the default configuration
		return !(mgr.isDefaultConfiguration());
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// The delete service gets an empty pipeline. assetId is used only to label the reported
		// message.
		IData in = IDataFactory.create();
		IData out = executeService(getServiceInterfaceName(), DELETE_RELIABLE_MESSAGING_CONFIGURATION, in);
		// The outcome text is read from the "message" key of the service output.
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

    @Override
    protected String getServiceInterfaceName() {
    	return "wm.server.ws";
    }

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// The name is formed the same way as in createComponentConfig, so deploy finds only the
		// component that extract produced.
		ComponentConfig component = compositeConfig.getComponent(DeployerUtils.formRuntimeComponentName("ReliableMessagingConfig", getAssetImplementationType()));
		int successCount = 0;
		int failCount = 0;
		
		try {
			// If the composite has no such component, nothing is deployed and the summary reports
			// 0 and 0.
			if (null != component) {
				// Get the properties from the component and form the pipeline
				List<PropertyConfig> properties = component.getProperties();
				IData pipeline = IDataFactory.create();
				IDataCursor cursor = pipeline.getCursor();
				
				for(PropertyConfig propertyConfig : properties) {
					// Each property goes into the pipeline under its own name, so the pipeline
					// keys are the same eleven setting names read during extraction.
					IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
				}
			
				// Execute the set reliable messaging configuration service with the above pipeline
				executeService(getServiceInterfaceName(), SET_RELIABLE_MESSAGING_CONFIGURATION, pipeline, component, messages);
				cursor.destroy();
				successCount++;
			}
		} catch (Exception ex) {
			// Reached only when a component exists, since a null component skips the whole try
			// body.
			handleErrorOnDeploy(messages, ex, component);
			failCount++;
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Builds the single component from the cursor's settings and marks it with a restart parameter
	 * of true.
	 */
	private ComponentConfig createComponentConfig(IDataCursor cursor) {
		String rmRuntimeComponentName = DeployerUtils.formRuntimeComponentName("ReliableMessagingConfig", getAssetImplementationType());
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(rmRuntimeComponentName, getAssetImplementationType());

		// Add the individual substitution parameters from the cursor
		addSubstitutionParamFromString(cursor, componentCfg, "retransmissionInterval");
		addSubstitutionParamFromString(cursor, componentCfg, "acknowledgementInterval");
		addSubstitutionParamFromString(cursor, componentCfg, "exponentialBackoff");
		addSubstitutionParamFromString(cursor, componentCfg, "inactivityTimeout");
		addSubstitutionParamFromString(cursor, componentCfg, "inactivityTimeoutMeasure");
		addSubstitutionParamFromString(cursor, componentCfg, "sequenceRemovalTimeout");
		addSubstitutionParamFromString(cursor, componentCfg, "sequenceRemovalTimeoutMeasure");
		addSubstitutionParamFromString(cursor, componentCfg, "invokeInOrder");
		addSubstitutionParamFromString(cursor, componentCfg, "maximumRetransmissionCount");
		addSubstitutionParamFromString(cursor, componentCfg, "houseKeepingInterval");
		addSubstitutionParamFromString(cursor, componentCfg, "storageType");
		componentCfg.setDisplayName("ReliableMessagingConfig");
		addRestartParameter(componentCfg, true);
		return componentCfg;
	}

	// Retrieves the string value for the data type passed from the cursor and adds it as a property in the component configuration
	private void addSubstitutionParamFromString(IDataCursor cursor, ComponentConfig componentCfg, String dataType) {
		// The value is stored exactly as IDataUtil.getString returns it, with no default
		// substituted for a missing key.
		componentCfg.addProperty(new PropertyConfig(dataType, IDataUtil.getString(cursor, dataType), getDisplayName(dataType)));
		// Removing the key changes the IData behind the cursor. This is why extract stores a clone
		// rather than the original.
		IDataUtil.remove(cursor, dataType);
	}

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
    	// Delegates to the singleton variant, because this asset type has a single instance.
    	createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
    }
}
