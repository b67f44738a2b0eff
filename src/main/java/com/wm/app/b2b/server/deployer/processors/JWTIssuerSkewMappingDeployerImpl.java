/*
 * Copies per-issuer JWT clock-skew mappings out of the server's JWT configuration into deployable
 * components and adds them back on a target. extract gets the mappings from JWTConfigManager and
 * makes one component per issuer. It then writes the full listing as this processor's data file.
 * deploy reads that file and recovers the issuer from each component name. It sends the matching
 * record to the addIssuerSkewMapping service only when that issuer has no skew mapping yet.
 * deleteAsset removes a mapping by issuer through removeIssuerSkewMapping.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.util.IDataMap;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JWTIssuerSkewMappingDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Display-name prefix; the issuer name is appended in single quotes.
	 */
	private static final String JWT_ISSUER_SKEW_MAPPING_ASSET_NM_PREFIX = "JWT Issuer Skew Mapping";
	/**
	 * These service names are called on the "wm.server.jwt" interface for adding a mapping on
	 * deploy and removing one on delete.
	 */
	private static final String SVC_ADDISSUERSKEWMAPPING = "addIssuerSkewMapping";
	private static final String SVC_REMOVEISSUERSKEWMAPPING = "removeIssuerSkewMapping";

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {

		ArrayList<ComponentConfig> issuerSkewMappingComponentConfigList = new ArrayList<>();
		// When no manager instance exists yet, it is initialised offline from the resources root
		// directory; a failure there aborts extraction as a DeployerException.
		JWTConfigManager jwtConfigManager = JWTConfigManager.getInstance();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;
		if (jwtConfigManager == null) {
			File rootDir = fileHandler.getResources().getRootDir();
			try {
				JWTConfigManager.initializeOffline(rootDir);
				jwtConfigManager = JWTConfigManager.getInstance();
			} catch (Exception e) {
				throw new DeployerException(e);
			}
		}

		IData issuerSkewMappingData = IDataFactory.create();

		jwtConfigManager.listIssuerSkewMappings(issuerSkewMappingData);
		IDataCursor cursor = issuerSkewMappingData.getCursor();
		// The records sit under "issuerSkewMappings", the same key deploy reads back from the data
		// file.
		IData[] issuerSkewList = IDataUtil.getIDataArray(cursor, "issuerSkewMappings");
		cursor.destroy();
		String issuerName = null;

		// With an empty or missing list, no data file is written and the summary reports zero
		// counts.
		if (null != issuerSkewList && issuerSkewList.length > 0) {
			for (IData record : issuerSkewList) {
				try {
					// Only the issuer name is used to build the component; the skew value stays in
					// the data file.
					IDataMap recordMap = new IDataMap(record);
					issuerName = recordMap.getAsString("issuer");
					config = createComponentConfig(issuerName);
					issuerSkewMappingComponentConfigList.add(config);
					successCount++;
				} catch (Exception e) {
					handleErrorOnExtract(messages, e, config);
					failCount++;
				}
			}
			// The full listing is written once after the loop, including records whose component
			// creation failed.
			String fileName = fileHandler.getDataFileName(getAssetImplementationType());

			fileHandler.addFile(null, fileName, issuerSkewMappingData);
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return issuerSkewMappingComponentConfigList;
	}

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
			// A missing data file, unreadable data or a null component list leaves both counts at
			// zero.
			if ((null != data) && (null != components)) {
				IData[] mappings = IDataUtil.getIDataArray(data.getCursor(), "issuerSkewMappings");
				for (ComponentConfig component : components) {
					try {
						String componentName = component.getName();
						// The issuer is the text after the first '.' in the component name, or the
						// whole name if there is no dot; for example "X.issuerA" gives "issuerA".
						String issuerName = componentName.substring(componentName.indexOf('.') + 1).trim();
						IData mappingData = getIssuerDataFromFileData(mappings, issuerName);
						// Issuers that already have a skew mapping are skipped, but they are still
						// counted as successes.
						if (!JWTConfigManager.getInstance().issuerSkewMappingExists(issuerName)) {
							executeService(getServiceInterfaceName(), SVC_ADDISSUERSKEWMAPPING, mappingData, component,
									messages);
						}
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
	 * Finds the record whose "issuer" equals the key by linear search; if none matches, an empty
	 * IData is returned and passed to the add service.
	 */
	private IData getIssuerDataFromFileData(IData[] mappings, String key) {
		for (IData mapping : mappings) {
			String issuerName = IDataUtil.getString(mapping.getCursor(), "issuer");
			if (issuerName.equals(key))
				return mapping;
		}
		return IDataFactory.create();
	}

	/**
	 * The runtime name joins the fixed "JWTIssuerSkewMapping" with the issuer, and a reference to
	 * that trusted issuer is added.
	 */
	private ComponentConfig createComponentConfig(String issuerName) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("JWTIssuerSkewMapping", issuerName), getAssetImplementationType());
		componentCfg.setDisplayName(JWT_ISSUER_SKEW_MAPPING_ASSET_NM_PREFIX + " '" + issuerName + "'");
		JWTTrustedIssuersDeployerImpl.addIssuerReference(componentCfg, issuerName);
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
		// Uses the shared singleton helper to filter the input components into the output
		// composite.
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	@Override
	protected void deleteAsset(String assetId, String name, List<AcdlReportMessage> messages) throws DeployerException {
		// The asset name is sent as "issuer", and the service's "message" output becomes the
		// delete report entry.
		IData in = IDataFactory.create(new Object[][] { { "issuer", name } });
		IData out = executeService(getServiceInterfaceName(), SVC_REMOVEISSUERSKEWMAPPING, in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	/**
	 * Returns the unique asset implementation type for this processor
	 */
	@Override
	public String getAssetImplementationType() {
		// This type string selects both the data file name and the components that deploy handles.
		return "isjwtissuerskewmappings";
	}

	/**
	 * Determines whether the issuer skew mapping exists in the IS
	 */
	@Override
	protected boolean assetExists(String mapping) {
		// Checks existence by issuer name, the same value deploy takes from the component name.
		return JWTConfigManager.getInstance().issuerSkewMappingExists(mapping);
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The mappings live in jwt.cnf under the JWT resources directory.
		return new File(fileHandler.getResources().getJWTDir(), "jwt.cnf");
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jwt";
	}
}
