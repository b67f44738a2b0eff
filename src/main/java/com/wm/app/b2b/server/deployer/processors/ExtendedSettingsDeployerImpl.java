/*
 * Treats each server.cnf setting named in watt.server.extendedSettingsList as its own deployable
 * asset. Extract reads server.cnf, creates one component per listed key holding its value and
 * restart flag, and stores the whole file. Deploy sends every property of every component in one
 * setSettings call, then marks those keys visible together with the keys already listed in the
 * system property. Deletion removes a key from the live configuration and saves it.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerConfiguration;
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
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class ExtendedSettingsDeployerImpl extends AbstractDeployerImpl {

	private final String CONFIG_FILE = "server.cnf";

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}

	/**
	 * Splits the semicolon-separated list and copies each named key that has a value: "a;b" yields
	 * a and b, and a listed key absent from the file is skipped. Without the list, the result is
	 * empty.
	 */
	private Properties getExtendedSettingsVisible(Properties serverCnf) {
		Properties extendedSettingsVisible = new Properties();
		String value = serverCnf.getProperty("watt.server.extendedSettingsList");
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				String visiblePropertyKey = st.nextToken();
				String visiblePropertyValue = serverCnf.getProperty(visiblePropertyKey);
				if (visiblePropertyKey != null && visiblePropertyValue != null) {
					extendedSettingsVisible.put(visiblePropertyKey, visiblePropertyValue);
				}
			}
		}
		return extendedSettingsVisible;
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		Properties serverCnf = null;
		try {
			serverCnf = loadServerCnf(fileHandler);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
		Properties extendedProperties = getExtendedSettingsVisible(serverCnf);
		Iterator iter = extendedProperties.keySet().iterator();
		int successCount = 0;
		// Never incremented; every listed key counts as a success.
		int failCount = 0;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("ISProperty", key),
					getAssetImplementationType());
			componentConfig.setDisplayName(key);
			// Marks the component when changing this key needs a server restart.
			addRestartParameter(componentConfig, ServerConfiguration.isRestartRequired(key));
			components.add(componentConfig);
			String value = (String) extendedProperties.get(key);
			PropertyConfig propConfig = new PropertyConfig(key, value);
			componentConfig.addProperty(propConfig);
			successCount++;
		}

		String fileName = fileHandler.getDataFileName(getAssetImplementationType());
		// Stores all of server.cnf, not only the visible entries.
		fileHandler.addFile(null, fileName, serverCnf);

		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Every component's properties are merged into one input, so successCount counts
		// properties, not components.
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		int successCount = 0;
		int failCount = 0;
		Values visibleProperties = new Values();

		for (ComponentConfig component : components) {
			List<PropertyConfig> properties = component.getProperties();
			for (PropertyConfig propertyConfig : properties) {
				IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
				successCount++;
				// "on" flags the key as visible for setExtendedSettingsVisible below.
				visibleProperties.put(propertyConfig.getName(), "on");
			}
		}

		// With no properties, neither admin service is called and the summary reports zero.
		if (successCount > 0) {
			executeService("wm.server.admin", "setSettings", input, null, messages);
			// Keep the settings already listed as visible in the system properties
			String visibleProps = System.getProperty("watt.server.extendedSettingsList");
			if (visibleProps != null) {
				StringTokenizer st = new StringTokenizer(visibleProps, ";");
				while (st.hasMoreTokens()) {
					String visiblePropertyKey = st.nextToken();
					if (visiblePropertyKey != null) {
						visibleProperties.put(visiblePropertyKey, "on");
					}
				}
			}
			// Sends the union of deployed keys and already visible keys, so deployed settings join
			// the list without removing existing ones.
			executeService("wm.server.admin", "setExtendedSettingsVisible", visibleProperties, null, messages);
		}

		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Checks the running server's configuration, not the extracted file.
		Properties properties = Config.getProperties();
		if (properties.containsKey(assetName)) {
			return true;
		}
		return false;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		Properties properties = Config.getProperties();
		// Removes the key from the live properties, then persists them; a save failure is wrapped
		// and no delete message is added.
		properties.remove(assetName);
		try {
			Server.saveConfiguration();
			addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId }), assetId);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	protected String getAssetName() {
		return "ISProperty";
	}

	@Override
	public String getAssetImplementationType() {
		return "isproperty";
	}

}
