/*
 * Moves the server's account locking settings between a server and a deployment archive as a
 * single component. On extract, the locking manager fills an IData with the current settings. A
 * clone of that IData is written to the archive's data file, and its fields become the properties
 * of one component. On deploy, that component's properties are rebuilt into a pipeline and passed
 * to the update service. Deletion calls the reset service, and partial contributions go through
 * the singleton path.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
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

public class AccountLockingSettingsDeployerImpl extends AbstractDeployerImpl {

	private static final String DISPLAY_NAME = "Account Locking Settings";

	private static final String UPDATE_ACCOUNT_LOCKING_SETTINGS = "updateAccountLockingSettings";
	private static final String RESET_ACCOUNT_LOCKING_SETTINGS = "resetAccountLockingSettings";

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> componentConfigList = new ArrayList<ComponentConfig>();
		ComponentConfig componentConfig = null;
		int successCount = 0;
		int failCount = 0;
		// The manager is set up outside the try, so if it cannot be started the DeployerException
		// leaves extract instead of being counted as a failed extract.
		AccountLockingManager mgr = initAccountLockingManager(fileHandler);
		
		try {
			IData iData = IDataFactory.create();
			mgr.populateAccountLockingData(iData);
			// The clone is taken before createComponentConfig removes keys through the cursor, so
			// the archived file still holds isEnabled and every field that becomes a property.
			IData clonedIData = IDataUtil.clone(iData);
			IDataCursor cursor = iData.getCursor();
			componentConfig = createComponentConfig(cursor);
			componentConfigList.add(componentConfig);
			String fileName = fileHandler.getDataFileName(getAssetImplementationType());
			fileHandler.addFile(null, fileName, clonedIData);
			cursor.destroy();
			successCount ++;
		} catch (Exception e) {
			// componentConfig is still null here if the failure happened before the component was
			// built.
			handleErrorOnExtract(messages, e, componentConfig);
			failCount++;
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return componentConfigList;
	}

	private AccountLockingManager initAccountLockingManager(FileHandler fileHandler) throws DeployerException {
		AccountLockingManager mgr = AccountLockingManager.getInstance();
		// Only when no manager instance exists is it initialised offline from the file handler's
		// root directory, and then the instance is fetched again.
		if (mgr == null) {
			File rootDir = fileHandler.getResources().getRootDir();
			try {
				AccountLockingManager.initializeOffline(rootDir);
				mgr = AccountLockingManager.getInstance();
			} catch (Exception e) {
				throw new DeployerException(e);
			}
		}
		return mgr;
	}

	@Override
	public String getAssetImplementationType() {
		return "isaccountlockingsettings";
	}

	@Override
	protected boolean assetExists(String assetName) {
			AccountLockingManager mgr = AccountLockingManager.getInstance();
			// The settings count as existing only while locking is enabled, so disabled settings
			// are reported as absent.
			return mgr.getAccountLockingSetting().isEnabled();
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		IData in = IDataFactory.create();
		// The reset service is called with an empty input, and its "message" output is recorded as
		// the delete message for this asset.
		IData out = executeService(getServiceInterfaceName(), RESET_ACCOUNT_LOCKING_SETTINGS, in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.access";
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// This name must match the one built in createComponentConfig. If no component matches,
		// nothing is deployed and the summary reports zero successes and zero failures.
		ComponentConfig component = compositeConfig.getComponent(DeployerUtils.formRuntimeComponentName("AccountLockingSettings", getAssetImplementationType()));
		int successCount = 0;
		int failCount = 0;
		try {
			if(null != component) {
				List<PropertyConfig> properties = component.getProperties();
				IData pipeline = IDataFactory.create();
				IDataCursor cursor = pipeline.getCursor();
				for(PropertyConfig propertyConfig : properties) {
					// Each property becomes a string entry under its own name, so the update
					// service receives isEnabled as text such as "true".
					IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				executeService(getServiceInterfaceName(), UPDATE_ACCOUNT_LOCKING_SETTINGS, pipeline, component, messages);
				cursor.destroy();
				successCount ++;
			}
		} catch(Exception ex) {
			handleErrorOnDeploy(messages, ex, component);
			failCount ++;
		}
		handleSummaryOnDeploy(messages, successCount, failCount);	
	}

	private ComponentConfig createComponentConfig(IDataCursor cursor) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("AccountLockingSettings", getAssetImplementationType()), getAssetImplementationType());
		// The boolean is stored as the string "true" or "false". Its key is then removed so the
		// cursor keeps only the fields not yet turned into properties.
		PropertyConfig propConfig = new PropertyConfig("isEnabled", String.valueOf(IDataUtil.getBoolean(cursor, "isEnabled")), getDisplayName("isEnabled"));
		componentCfg.addProperty(propConfig);
		IDataUtil.remove(cursor, "isEnabled");
		addSubstitutionParamFromString(cursor, componentCfg, "maximumLoginAttempts");
		addSubstitutionParamFromString(cursor, componentCfg, "timeInterval");
		addSubstitutionParamFromString(cursor, componentCfg, "timeIntervalUnit");
		addSubstitutionParamFromString(cursor, componentCfg, "blockDuration");
		addSubstitutionParamFromString(cursor, componentCfg, "blockDurationUnit");
		addSubstitutionParamFromString(cursor, componentCfg, "appliesToUsers");
		componentCfg.setDisplayName(DISPLAY_NAME);
		return componentCfg;
	}
	/**
	 * Adds the string value of the named field as a property, with its display name, and then
	 * removes the field from the cursor.
	 */
	private void addSubstitutionParamFromString(IDataCursor cursor, ComponentConfig componentCfg, String dataType) {
		componentCfg.addProperty(new PropertyConfig(dataType, IDataUtil.getString(cursor, dataType), getDisplayName(dataType)));
		IDataUtil.remove(cursor, dataType);
	}

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig,
			CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Account locking settings form a single asset, so partial contributions use the singleton
		// handling.
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getConfigDir(), "accountLockingSettings.cnf");
	}

}
