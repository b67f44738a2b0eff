/*
 * Copies JWT issuer-to-certificate mappings out of the server's JWT configuration into deployable
 * components and adds them back on a target. extract gets the mappings from JWTConfigManager and
 * makes one component per mapping, keyed as issuer_truststoreAlias_certificateAlias. It then
 * writes the full listing as this processor's data file. deploy reads that file back and recovers
 * each component's key from its name. It finds the matching record and calls the
 * addIssuerCertMapping service only when the key is not already mapped. getKey is shared by both
 * directions, so extract and deploy always build the same key format.
 */
package com.wm.app.b2b.server.deployer.processors;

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

public class JWTIssuerCertificateMappingDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Display-name prefix; createComponentConfig appends the mapping key in single quotes.
	 */
	private static final String JWT_ISSUER_CERT_MAPPING_ASSET_NM_PREFIX = "JWT Issuer Certificate Mapping";

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {

		ArrayList<ComponentConfig> issuerCertMappingList = new ArrayList<>();
		// When no manager instance exists yet, it is initialised offline from the resources root
		// directory and fetched again; any failure there aborts the whole extraction as a
		// DeployerException.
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

		IData issuerCertMappingData = IDataFactory.create();

		jwtConfigManager.listCertMapping(issuerCertMappingData);
		IDataCursor cursor = issuerCertMappingData.getCursor();
		// The listing holds its records under "issuerCertificateMappings"; the cursor is destroyed
		// once the array has been read.
		IData[] issuerList = IDataUtil.getIDataArray(cursor, "issuerCertificateMappings");
		cursor.destroy();
		String issuerName = null;
		String trustStoreAlias = null;
		String certAlias = null;
		String key = null;

		// With no mappings, no components are made and no data file is written, but a summary with
		// zero counts is still reported.
		if (null != issuerList && issuerList.length > 0) {
			for (IData ti : issuerList) {
				try {
					IDataCursor lCur = ti.getCursor();
					issuerName = IDataUtil.getString(lCur, "issuer");
					trustStoreAlias = IDataUtil.getString(lCur, "truststoreAlias");
					certAlias = IDataUtil.getString(lCur, "certificateAlias");
					// For issuer "iss1", truststore alias "ts" and certificate alias "c1", the key
					// is "iss1_ts_c1".
					key = getKey(issuerName, trustStoreAlias, certAlias);
					lCur.destroy();
					config = createComponentConfig(key, issuerName, trustStoreAlias);
					issuerCertMappingList.add(config);
					successCount++;
				} catch (Exception e) {
					handleErrorOnExtract(messages, e, config);
					failCount++;
				}
			}
			// The whole listing is written once after the loop, including records whose component
			// creation failed.
			String fileName = fileHandler.getDataFileName(getAssetImplementationType());

			fileHandler.addFile(null, fileName, issuerCertMappingData);
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return issuerCertMappingList;
	}

	/**
	 * Joins the three values with underscores; StringBuilder.append writes a null value as the
	 * text "null", so a missing field still yields a key.
	 */
	private String getKey(String issuerName, String trustStoreAlias, String certAlias) {
		String key = new StringBuilder().append(issuerName).append("_").append(trustStoreAlias).append("_")
				.append(certAlias).toString();
		return key;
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
				IData[] mappings = IDataUtil.getIDataArray(data.getCursor(), "issuerCertificateMappings");
				for (ComponentConfig component : components) {
					try {
						String componentName = component.getName();
						// The key is the text after the first '.' in the component name, or the
						// whole name if there is no dot; for example "X.iss1_ts_c1" gives
						// "iss1_ts_c1".
						String mappingKey = componentName.substring(componentName.indexOf('.') + 1).trim();
						IData mappingData = getIssuerDataFromFileData(mappings, mappingKey);
						// A mapping that already exists is skipped, but it is still counted as a
						// success.
						if (!JWTConfigManager.getInstance().issuerCertMappingExists(mappingKey)) {
							executeService(getServiceInterfaceName(), "addIssuerCertMapping", mappingData, component,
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
	 * Searches the records one by one and rebuilds each record's key with getKey, so the key
	 * matches the one extract stored in the component name.
	 */
	private IData getIssuerDataFromFileData(IData[] mappings, String key) {
		String lKey = null;
		for (IData mapping : mappings) {
			lKey = getKey(IDataUtil.getString(mapping.getCursor(), "issuer"),
					IDataUtil.getString(mapping.getCursor(), "truststoreAlias"),
					IDataUtil.getString(mapping.getCursor(), "certificateAlias"));
			if (key.equals(lKey))
				return mapping;
		}
		// When no record matches, an empty IData is returned, and deploy passes it to the add
		// service unchanged.
		return IDataFactory.create();
	}

	/**
	 * The runtime name joins the fixed "JWTIssuerCertificateMapping" with the key; the issuer and
	 * truststore-alias references are added through the static helpers of those processors.
	 */
	private ComponentConfig createComponentConfig(String mapping, String issuerName, String trustStoreAlias) {
		ComponentConfig componentCfg = ComponentConfigFactory
				.createComponentConfig(DeployerUtils.formRuntimeComponentName("JWTIssuerCertificateMapping", mapping), getAssetImplementationType());
		componentCfg.setDisplayName(JWT_ISSUER_CERT_MAPPING_ASSET_NM_PREFIX + " '" + mapping + "'");
		JWTTrustedIssuersDeployerImpl.addIssuerReference(componentCfg, issuerName);
		TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentCfg, trustStoreAlias);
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
		// The asset name is sent as the "key" to removeCertMappingForKey, and the service's
		// "message" output becomes the delete report entry.
		IData in = IDataFactory.create(new Object[][] { { "key", name } });
		IData out = executeService(getServiceInterfaceName(), "removeCertMappingForKey", in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	/**
	 * Returns the unique asset implementation type for this processor
	 */
	@Override
	public String getAssetImplementationType() {
		// This type string selects both the data file name and the components that deploy handles,
		// so it must not change.
		return "isjwtissercertificatemappings";
	}

	/**
	 * Determines whether the issuer certificate mapping exists in the IS
	 */
	@Override
	protected boolean assetExists(String mapping) {
		// Checks existence by the combined issuer_truststore_certificate key.
		return JWTConfigManager.getInstance().issuerCertMappingExists(mapping);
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
