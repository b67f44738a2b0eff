/*
 * Collects one group of server.cnf settings, those whose names begin with a prefix from
 * getSettingPrefixes, and deploys them as a single component. Extract reads server.cnf, copies the
 * matching entries into a property set and the component, and writes them as the type's data file.
 * Deploy merges every matching property of all the type's components into one input and calls
 * setSettings once. The existence check and delete work on the running server's Config properties,
 * and delete saves the configuration only when something was removed.
 */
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
import java.util.TreeSet;

/**
 * Deploys a group of server settings (the watt properties of server.cnf whose names start with one
 * of the group's prefixes) as one component; deploying sets them through wm.server.admin:setSettings.
 */
public abstract class AbstractServerSettingsDeployerImpl extends AbstractDeployerImpl {

	/** Names, or beginnings of names, of the settings in the group. */
	protected abstract String[] getSettingPrefixes();

	/** The prefix of the component name and its display name. */
	protected abstract String getComponentPrefix();

	/**
	 * Every subclass reads the same file; only the prefixes differ.
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("server.cnf");
	}

	/**
	 * Matches by prefix, so the key "watt.server.email.from" is in the group with the prefix
	 * "watt.server.email.from", and so is any longer name that starts with it. An empty prefix
	 * array puts no key in the group.
	 */
	private boolean inGroup(String key) {
		for (String prefix : getSettingPrefixes()) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive, so a key ending in "Password" or "SECRET" marks its property secure.
	 */
	private static boolean isSecret(String key) {
		String k = key.toLowerCase();
		return k.contains("password") || k.contains("secret");
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		Properties serverCnf;
		try {
			serverCnf = loadServerCnf(fileHandler);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
		Properties settings = new Properties();
		ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName(getComponentPrefix(), getAssetImplementationType()), getAssetImplementationType());
		componentConfig.setDisplayName(getComponentPrefix());
		// The TreeSet sorts the names, so the properties are added in a fixed order whatever the
		// order of the Properties table.
		for (String key : new TreeSet<String>(serverCnf.stringPropertyNames())) {
			if (inGroup(key)) {
				String value = serverCnf.getProperty(key);
				settings.setProperty(key, value);
				PropertyConfig property = new PropertyConfig(key, value, getDisplayName(key));
				property.setSecure(isSecret(key));
				componentConfig.addProperty(property);
			}
		}
		int successCount = 0;
		// At most one component comes out; with no matching keys nothing is written and the
		// summary reports 0 successes.
		if (!settings.isEmpty()) {
			fileHandler.addFile(null, fileHandler.getDataFileName(getAssetImplementationType()), settings);
			components.add(componentConfig);
			successCount++;
		}
		handleSummaryOnExtract(messages, successCount, 0);
		return components;
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		int count = 0;
		for (ComponentConfig component : compositeConfig.getComponents(getAssetImplementationType())) {
			for (PropertyConfig property : component.getProperties()) {
				// Names outside the group are skipped, so a composite that holds other properties
				// sends only this group's settings.
				if (inGroup(property.getName())) {
					IDataUtil.put(cursor, property.getName(), property.getValue());
					count++;
				}
			}
		}
		cursor.destroy();
		int successCount = 0;
		int failCount = 0;
		// Nothing is called when no property matched, and the whole group counts as one success or
		// one failure.
		if (count > 0) {
			try {
				executeService("wm.server.admin", "setSettings", input, null, messages);
				successCount++;
			} catch (DeployerException ex) {
				handleErrorOnDeploy(messages, ex, null);
				failCount++;
			}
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
		// True as soon as one running setting is in the group; the asset name is not looked at.
		for (String key : Config.getProperties().stringPropertyNames()) {
			if (inGroup(key)) {
				return true;
			}
		}
		return false;
	}

	/** Removes the group's settings, so that their defaults apply again. */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		Properties properties = Config.getProperties();
		boolean changed = false;
		// stringPropertyNames returns a set that is not backed by the table, so removing keys
		// during this loop does not disturb it.
		for (String key : properties.stringPropertyNames()) {
			if (inGroup(key)) {
				properties.remove(key);
				changed = true;
			}
		}
		if (changed) {
			try {
				Server.saveConfiguration();
			} catch (IOException e) {
				throw new DeployerException(e);
			}
		}
		// The delete message is added even when no key matched and nothing was saved.
		addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId }), assetId);
	}
}
