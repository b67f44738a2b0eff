package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deploys the aliases kept in one configuration file of the server (one component per alias, its
 * settings as the component's data file), through the add and delete services of the alias type.
 */
public abstract class AbstractCnfAliasDeployerImpl extends AbstractDeployerImpl {

	/** The file in the config folder that holds the aliases. */
	protected abstract String getConfigFileName();

	/** The prefix of the component names (formRuntimeComponentName). */
	protected abstract String getComponentPrefix();

	/** The alias entries of the decoded configuration file. */
	protected abstract List<Values> getEntries(Values config);

	protected abstract String getAliasName(Values entry);

	protected abstract String getDeleteServiceName();

	/** Adds references to the assets that the alias uses; none by default. */
	protected void addDependencies(ComponentConfig componentConfig, Values entry) {
	}

	/** Adds the properties that the deploy puts into the alias's settings (its password, say); none by default. */
	protected void addProperties(ComponentConfig componentConfig, Values entry) throws Exception {
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(getConfigFileName());
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		File file = getConfigFile(fileHandler);
		if (file.exists()) {
			for (Values entry : getEntries(fileHandler.getFileAsValues(file))) {
				String alias = getAliasName(entry);
				ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(
						DeployerUtils.formRuntimeComponentName(getComponentPrefix(), alias), getAssetImplementationType());
				componentConfig.setDisplayName(alias);
				try {
					addDependencies(componentConfig, entry);
					addProperties(componentConfig, entry);
					addDataToZipFile(entry, componentConfig.getName(), fileHandler);
					components.add(componentConfig);
					successCount++;
				} catch (Exception ex) {
					handleErrorOnExtract(messages, ex, componentConfig);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	/** The alias's settings of the export, the component's properties put in. */
	@Override
	protected IData getIDataFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName) throws DeployerException, IOException {
		IData data = super.getIDataFromComponent(component, fileHandler, folderName);
		IDataCursor c = data.getCursor();
		for (PropertyConfig property : component.getProperties()) {
			IDataUtil.put(c, property.getName(), property.getValue());
		}
		c.destroy();
		return data;
	}

	@Override
	protected boolean assetExists(String assetName) {
		File file = Server.getResources().getConfigFile(getConfigFileName());
		if (!file.exists()) {
			return false;
		}
		try {
			for (Values entry : getEntries(new XMLCoder().readFromFile(file))) {
				if (assetName != null && assetName.equals(getAliasName(entry))) {
					return true;
				}
			}
		} catch (Exception e) {
			// an unreadable file holds no alias
		}
		return false;
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		if (assetExists(assetName)) {
			IData out = executeService(getServiceInterfaceName(), getDeleteServiceName(), getDeleteInput(assetName));
			addDeleteMessageFromIData(messages, out, "message", assetId);
		} else {
			addDeleteMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", new Object[] { assetId }), assetId);
		}
	}

	/** The input of the delete service for the alias of that name: alias. */
	protected IData getDeleteInput(String assetName) {
		return IDataFactory.create(new Object[][] { { "alias", assetName } });
	}

	/** The Values entries of a configuration that maps each alias name to its settings. */
	protected static List<Values> valuesOf(Values config) {
		return valuesOf(config, "alias");
	}

	/** The same, the name put into the settings under nameKey where they lack it. */
	protected static List<Values> valuesOf(Values config, String nameKey) {
		List<Values> list = new ArrayList<Values>();
		if (config != null) {
			for (java.util.Enumeration<String> e = config.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				Values v = config.getValues(key);
				if (v != null) {
					if (v.getString(nameKey) == null) {
						v.put(nameKey, key);
					}
					list.add(v);
				}
			}
		}
		return list;
	}
}
