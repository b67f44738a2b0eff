package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Processor for the single JWT global claim settings asset: extracts audience and global skew into
 * one component and writes them back on deploy.
 */
public class JWTGlobalSettingsDeployerImpl extends AbstractDeployerImpl {

	private static final String JWT_ISSUER_ASSET_NM_PREFIX = "JWT Global Claim Settings";

	/**
	 * Performs the actual extraction of the JWT global claim settings from the
	 * IS.<br>
	 * Writes the data file with the global settings extracted from the IS and
	 * creates a component config for the JWT global claim.
	 *
	 * @param fileHandler
	 *            object used to manage files associated with component configs.
	 * @param messages
	 *            List used to hold report messages.
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		ArrayList<ComponentConfig> globalConfig = new ArrayList<ComponentConfig>();
		JWTConfigManager jwtConfigManager = JWTConfigManager.getInstance();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;
		// No live config manager means the deployer is running outside a server, so it loads the
		// JWT configuration from the repository root instead.
		if (jwtConfigManager == null) {
			File rootDir = fileHandler.getResources().getRootDir();
			try {
				JWTConfigManager.initializeOffline(rootDir);
				jwtConfigManager = JWTConfigManager.getInstance();
			} catch (Exception e) {
				throw new DeployerException(e);
			}
		}

		IData in = IDataFactory.create();

		jwtConfigManager.getGlobalSettings(in);
		String audience = IDataUtil.getString(in.getCursor(), "audience");

		// Only if required fields are populated globalConfig will be extracted
		Integer maxGlobalSkew = getMaxGlobalSkew(in);

		// A component is produced when either the audience is non-empty or the skew parses as a
		// non-negative integer; with neither set, no data file is written and an empty list is
		// returned.
		if (!Strings.isEmpty(audience) || maxGlobalSkew != null) {
			try {
				config = createComponentConfig("JWTGlobalSettings");
				addSubstitutableParameters(in, config);
				globalConfig.add(config);
				successCount++;
			} catch (Exception e) {
				handleErrorOnExtract(messages, e, config);
				failCount++;
			}
			// The data file holds the whole settings IData and is written even if building the
			// component failed, so deploy may find a file with no matching component.
			String fileName = fileHandler.getDataFileName(getAssetImplementationType());
			fileHandler.addFile(null, fileName, in);
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return globalConfig;
	}

	/**
	 * Returns the skew only when it parses as a non-negative int; a missing, non-numeric or
	 * negative value gives null. For example "30" gives 30, while "-5" and "abc" both give null.
	 */
	private Integer getMaxGlobalSkew(IData in) {
		String maxSkewString = IDataUtil.getString(in.getCursor(), "maxGlobalSkew");
		Integer maxSkew = null;

		try {
			maxSkew = Integer.parseInt(maxSkewString);
		} catch (NumberFormatException nfe) {
			return null;
		}
		if (maxSkew < 0)
			return null;
		return maxSkew;
	}

	/**
	 * Performs the actual deployment of the JWT global claim configuration.<br>
	 * Reads the global claim settings from the IData, applies the substituted
	 * property values and updates the global settings on the IS.
	 *
	 * @param compositeConfig
	 *            RuntimeConfig object containing components for JWT global claim.
	 * @param fileHandler
	 *            FileHandler object used to manage all the versioned runtime files.
	 * @param messages
	 *            List used to hold report messages.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {

		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		String fileName = fileHandler.getDataFileName(getAssetImplementationType());
		File configFile = fileHandler.constructFileObjectFromRootDir(fileName);
		if (configFile.exists()) {
			IData data = fileHandler.getFileAsIData(null, fileName);
			// Only exactly one component is accepted, since the global settings are a singleton;
			// with zero or several components nothing is deployed and both counts stay zero.
			if ((null != data) && (null != components) && (components.size() == 1)) {
				IDataCursor cursor = data.getCursor();
				for (ComponentConfig component : components) {
					try {
						List<PropertyConfig> properties = component.getProperties();
						for (PropertyConfig propertyConfig : properties) {
							// Remove-then-put replaces the file value with the substituted
							// property value, so target-specific overrides win over what was
							// extracted.
							IDataUtil.remove(cursor, propertyConfig.getName());
							IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
						}
						executeService(getServiceInterfaceName(), "updateGlobalSettings", data, component, messages);
						successCount++;
					} catch (Exception ex) {
						handleErrorOnDeploy(messages, ex, component);
						failCount++;
					}
				}
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Add the substitutable parameters for the JWT global claim.
	 *
	 * @param data
	 *            - The IData form of the global claim configuration.
	 * @param config
	 *            - The ComponentConfig object into which properties will be added.
	 */
	private void addSubstitutableParameters(IData data, ComponentConfig config) throws PasswordManagerException {
		// Both properties are added even when their values are null, so the substitution list
		// always offers audience and maxGlobalSkew.
		IDataCursor cur = data.getCursor();
		String audience = IDataUtil.getString(cur, "audience");
		PropertyConfig propConfig = new PropertyConfig("audience", audience, getDisplayName("audience"));
		config.addProperty(propConfig);
		
		String maxGlobalSkew = IDataUtil.getString(cur, "maxGlobalSkew");
		PropertyConfig propGlobalSkewConfig = new PropertyConfig("maxGlobalSkew", maxGlobalSkew, getDisplayName("maxGlobalSkew"));
		config.addProperty(propGlobalSkewConfig);

		cur.destroy();
	}

	/**
	 * Creates a component config for JWT Global Claim Settings.
	 */
	private ComponentConfig createComponentConfig(String config) {
		ComponentConfig componentCfg = ComponentConfigFactory
				.createComponentConfig(DeployerUtils.formRuntimeComponentName(config, getAssetImplementationType()), getAssetImplementationType());
		componentCfg.setDisplayName(JWT_ISSUER_ASSET_NM_PREFIX);
		return componentCfg;
	}

	/**
	 * Method to create a partial contribution .
	 * 
	 * @param assetNames
	 *            the component descriptions containing the asset names to be
	 *            matched
	 * @param inCompositeConfig
	 *            the composite config object that contains all the config
	 *            components.
	 * @param outCompositeConfig
	 *            the composite config that contain all the config components that
	 *            are filtered.
	 * @param fileHandler
	 *            - The file handler used to write component files to persistent
	 *            storage.
	 * @param messages
	 *            - The list of AcdlReportMessage objects used to return information
	 *            regarding the processor operation.
	 */
	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig,
			CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	@Override
	protected void deleteAsset(String assetId, String name, List<AcdlReportMessage> messages) throws DeployerException {
		// Deleting means sending an empty audience to updateGlobalSettings; the skew is not sent
		// in this request.
		IData in = IDataFactory.create(new Object[][] { { "audience", "" } });
		IData out = executeService(getServiceInterfaceName(), "updateGlobalSettings", in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	/**
	 * Returns the unique asset implementation type for this processor
	 */
	@Override
	public String getAssetImplementationType() {
		return "isjwtglobalclaimsettings";
	}

	/**
	 * Determines whether the global claim settings are configured in the IS
	 */
	@Override
	protected boolean assetExists(String issuer) {
		// The issuer argument is ignored; existence depends only on whether global claims are
		// configured.
		return JWTConfigManager.getInstance().isGlobalClaimsConfigured();
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getJWTDir(), "jwt.cnf");
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jwt";
	}
}
