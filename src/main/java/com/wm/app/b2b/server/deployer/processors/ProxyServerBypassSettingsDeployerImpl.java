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
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Implementation class for ProxyServerBypass deployer asset.
 *
 */
public class ProxyServerBypassSettingsDeployerImpl extends AbstractDeployerImpl {

	public static final String WATT_NET_PROXY_SKIP_LIST = "watt.net.proxySkipList";
	
	/**
	 * configFile for ProxyServerBypass asset.
	 */
	private final String CONFIG_FILE = "server.cnf";

	/**
	 * Constructor for ProxyServerBypassSettingsDeployerImpl.
	 */
	public ProxyServerBypassSettingsDeployerImpl() {
	}
	
	/*
	 * Returns the configFile ie., server.cnf.
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}

	/*
	 * Implementation of extract method for ProxyServerBypass asset.
	 * (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#extract(com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		try {
			int successCount = 0;
			int failCount = 0;
			// read config file
			Properties serverCnf = loadServerCnf(fileHandler);
			// A missing key yields null, which is treated like the default and contributes
			// nothing.
			String propValue = (String) serverCnf.get(WATT_NET_PROXY_SKIP_LIST);
			// contribute this asset only when we have custom address
			// should contribute only if the proxy server bypass list is other than default value
			if (null != propValue && !propValue.equals("localhost")) {
				// A single singleton component is contributed, so one server.cnf yields at most
				// one ProxyServerBypass asset.
				ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("ProxyServerBypass", getAssetImplementationType()), getAssetImplementationType());
				componentConfig.setDisplayName(DeployerUtils.formatMessage("proxyServerSettings"));
				components.add(componentConfig);
				// The null branch cannot be taken here because the enclosing check already rejects
				// null; it only keeps the property value non-null.
				PropertyConfig addressesPropConfig = new PropertyConfig("addresses", propValue == null ? "" : propValue, getDisplayName("addresses"));
				componentConfig.addProperty(addressesPropConfig);
				// write all properties into one txt file
				String fileName = fileHandler.getDataFileName(getAssetImplementationType());
				Properties properties = new Properties();
				// The data file stores the value under the server.cnf key itself, not under
				// "addresses", so it can be applied back as that setting.
				properties.setProperty(WATT_NET_PROXY_SKIP_LIST, propValue);
				fileHandler.addFile(null, fileName, properties);
				
				successCount++;
			}
			// add success and failure counts to the messages & log
			handleSummaryOnExtract(messages, successCount, failCount);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
		return components;	
	}

	/*
	 * Implementation of deploy method for ProxyServerBypass asset.
	 * (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#deploy(com.wm.app.b2b.server.deployer.config.CompositeConfig, com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		int successCount = 0;
		int failCount = 0;
		// loop through components and build up properties object
		for (ComponentConfig component : components) {
			List<PropertyConfig> properties = component.getProperties();
			// push the changes
			for (PropertyConfig propertyConfig : properties) {
				// Every property of every component is written to the same key, so if several
				// exist the last one iterated wins; the "addresses" name is ignored.
				IDataUtil.put(cursor, WATT_NET_PROXY_SKIP_LIST, propertyConfig.getValue());
				successCount++;
			}
		}
		// call only once
		if (successCount > 0) {
			// Failures from this call are not counted in failCount; the summary reports
			// successCount as the number of properties pushed.
			executeService("wm.server.admin", "setSettings", input, null, messages);
		}
		// add success and failure counts to the messages & log
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/*
	 * Implementation of createPartialContribution method for ProxyServerBypass asset.
	 * (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#createPartialContribution(java.util.List, com.wm.app.b2b.server.deployer.config.CompositeConfig, com.wm.app.b2b.server.deployer.config.CompositeConfig, com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// The bypass list is a single server-wide setting, so partial contribution uses the
		// singleton handling.
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	
	protected String getAssetName() {
		return "ProxyServerBypass";
	}
	
	@Override
	public String getAssetImplementationType() {
		return "isproxyserverbypass";
	}

	/**
	 * Folder in which the ProxyServerBypass asset data is stored.
	 */
	@Override
	protected String getOutputFolderName() {
		return "proxyserverbypass";
	}
	
	/**
	 * Deletion of ProxyServerByPass asset means - removing the custom value so the default applies.
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		Properties properties = Config.getProperties();
		String propValue = (String) properties.get(WATT_NET_PROXY_SKIP_LIST);
		// Empty, blank or "localhost" values count as the default, matching assetExists, so
		// deletion is a no-op and adds no message.
		if(null == propValue || propValue.trim().length() == 0 || propValue.equals("localhost")) {
			// nothing to be done
			// skip the message too.
		} else {
			try {
				// Removing the key edits the live server properties before saving; the in-memory
				// change persists even if the save throws.
				properties.remove(WATT_NET_PROXY_SKIP_LIST);
				Server.saveConfiguration();
			} catch (IOException e) {
				throw new DeployerException(e);
			}
		}
	}

	/**
	 * ProxyServerBypass asset exists only when a non-default bypass list is set.
	 */
	@Override
	protected boolean assetExists(String assetName) {
		Properties properties = Config.getProperties();
		String propValue = (String) properties.get(WATT_NET_PROXY_SKIP_LIST);
		// Unlike extract, a whitespace-only value is also treated as absent here.
		if(null == propValue || propValue.trim().length() == 0 || propValue.equals("localhost")) {
			return false;
		} else {
			return true;
		}
	}
}
