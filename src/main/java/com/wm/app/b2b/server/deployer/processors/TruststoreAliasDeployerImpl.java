/*
 * Deploys truststore aliases by filling in the truststore-specific parts of the keystore-alias
 * deployer base. It supplies the asset type, output folder, name prefix, store type and the
 * source-truststore property name. Listing, reading and creating truststores go to
 * ISKeyStoreManager, and any ServerException is rewrapped as DeployerException. Deletion calls the
 * wm.server.security.keystore deleteStore service. A static helper lets other deployers record a
 * reference to a truststore alias.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class TruststoreAliasDeployerImpl extends AbstractKeystoreAliasDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "istruststorealias";
	}

	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		// Extraction is offered only when the config location exists and holds at least one entry
		// whose lower-cased name ends in _ts_config.xml, so a name such as A_TS_CONFIG.XML also
		// matches. listFiles returns null when the location is not a directory, and that case
		// yields false.
		if (getConfigFile(fileHandler).exists()) {
			File[] listFiles = getConfigFile(fileHandler).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.toLowerCase().endsWith("_ts_config.xml")) {
						return true;
					}
					return false;
				}
			});
			if (listFiles != null && listFiles.length > 0) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	protected String getOutputFolderName() {
		return "truststorealiases";
	}
	
	@Override
	protected String getAliasNamePrefix() {
		return "TruststoreAlias";
	}

	@Override
	protected String[] listAliases() throws DeployerException {
		try {
			return ISKeyStoreManager.getInstance().listTrustStoreNames();
		} catch (ServerException e) {
			throw new DeployerException(e);
		}
	}

	@Override
	protected IData getAsIData(String ksAlias) throws DeployerException {
		try {
			return ISKeyStoreManager.getInstance().getTrustStoreAsIData(ksAlias);
		} catch (ServerException e) {
			throw new DeployerException(e);
		}
	}

	@Override
	protected WmSecureString getStorePassword(String alias) {
		return ISKeyStoresHelper.getTrustStorePassword(alias);
	}
	
	@Override
	protected String getStoreType() {
		return "trust";
	}
	
	@Override
	protected void createStore(Values in)
			throws DeployerException {
		try {
			ISKeyStoreManager.getInstance().createTrustStore(in);
		} catch (ServerException e) {
			throw new DeployerException(e);
		}		
	}
	
	@Override
	protected String getUseSourceKeystorePropertyName() {
		return "useSourceTruststore";
	}
	
    
	/**
	 * Nothing is added when Strings.isEmpty reports the alias empty. Otherwise a "run" reference
	 * is added to the component named from the TruststoreAlias prefix, the same prefix that
	 * getAliasNamePrefix returns.
	 */
	public static void addTruststoreAliasReference(ComponentConfig componentConfig, String truststoreAlias) {
		if (!Strings.isEmpty(truststoreAlias)) {
			componentConfig.addReference(truststoreAlias,
					DeployerUtils.formRuntimeComponentName("TruststoreAlias", truststoreAlias),
					truststoreAlias, "run");
		}
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		try {
			// The type "trust" is the value getStoreType returns. The service's "message" output
			// becomes the delete report for assetId, and any failure, including one from the
			// service call, is rethrown as DeployerException.
			IData input = IDataFactory.create(new Object[][]{{"keyStoreName", assetName}, {"type", "trust"}});
			IData out = executeService("wm.server.security.keystore", "deleteStore", input);
			addDeleteMessageFromIData(messages, out, "message", assetId);
		} catch (Exception e) {
			throw new DeployerException(e);
		}
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		try {
			// The check uses exact, case-sensitive equality against the current truststore names.
			// A null list or any exception counts as absent, so this check never throws.
			String[] keystores = ISKeyStoreManager.getInstance().listTrustStoreNames();
			if (keystores == null) {
				return false;
			}
			for (String keystore : keystores) {
				if (keystore.equals(assetName)) {
					return true;
				}
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
