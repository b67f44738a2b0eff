/*
 * Extracts the XML parsing manager's settings as a single component and deploys them through
 * wm.server.parsing saveSettings. Extract reads the parsing config file into Values and keeps only
 * the six keys listed in SETTINGS that have a value. Deploy sends each component's properties in
 * one call, and counts a success or failure per component. Partial contributions use the singleton
 * path, and the existence check always answers true.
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
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deploys the settings of the XML parsing manager (config/parsing.cnf: partition sizes, heap and
 * document limits, caching) as one component; deploying passes them to wm.server.parsing.
 */
public class ParsingManagerDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Only these keys are extracted, in this order; any other entry of the parsing file is left
	 * out of the component.
	 */
	private static final String[] SETTINGS = { ParsingManager.DEFAULT_PARTITION_BYTES, ParsingManager.USE_CACHE,
			ParsingManager.MAX_HEAP_BYTES, ParsingManager.MAX_DOC_BYTES, ParsingManager.USE_BIG_MEM, ParsingManager.MAX_BIG_MEM };

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(ParsingManager.CONFIG_FILENAME);
	}

	@Override
	public String getAssetImplementationType() {
		return "isparsingmanager";
	}

	@Override
	protected String getOutputFolderName() {
		return "parsing";
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.parsing";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "saveSettings";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		// The code allows for a null result here, which is treated like a file with none of the
		// keys.
		Values settings = fileHandler.getFileAsValues(getConfigFile(fileHandler));
		ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("ParsingManager", getAssetImplementationType()), getAssetImplementationType());
		componentConfig.setDisplayName("ParsingManager");
		for (String key : SETTINGS) {
			Object value = settings == null ? null : settings.get(key);
			// Absent keys produce no property, and each present value is stored through toString,
			// so numbers and booleans travel as text.
			if (value != null) {
				componentConfig.addProperty(new PropertyConfig(key, value.toString(), getDisplayName(key)));
			}
		}
		int successCount = 0;
		// When none of the six keys is set, no component is returned and the summary reports 0
		// successes.
		if (!componentConfig.getProperties().isEmpty()) {
			components.add(componentConfig);
			successCount++;
		}
		handleSummaryOnExtract(messages, successCount, 0);
		return components;
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		int successCount = 0;
		int failCount = 0;
		// Each component gets its own input and service call, so one failing component does not
		// stop the rest.
		for (ComponentConfig component : compositeConfig.getComponents(getAssetImplementationType())) {
			IData input = IDataFactory.create();
			IDataCursor cursor = input.getCursor();
			for (PropertyConfig property : component.getProperties()) {
				IDataUtil.put(cursor, property.getName(), property.getValue());
			}
			// The cursor is released once all properties are put and before the input is passed to
			// the service.
			cursor.destroy();
			try {
				executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), input, component, messages);
				successCount++;
			} catch (DeployerException ex) {
				handleErrorOnDeploy(messages, ex, component);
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

	/** The parsing settings always exist: the server has defaults for them. */
	@Override
	protected boolean assetExists(String assetName) {
		return true;
	}
}
