package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deploys the web service endpoint aliases of wsendpoints.cnf. An alias is known by its name,
 * its type (provider or consumer) and its transport, so the component name holds all three.
 */
public class WebserviceEndpointAliasDeployerImpl extends AbstractCnfAliasDeployerImpl {

	private static final String PREFIX = "WebserviceEndpointAlias";

	private static String aliasId(String alias, String transportType, String wsType) {
		return alias + "_" + (transportType == null ? "" : transportType.toUpperCase()) + "_" + wsType;
	}

	/** Makes the component depend on the endpoint alias that a web service descriptor uses. */
	public static void addWebserviceEndpointAliasReference(ComponentConfig componentConfig, String alias,
			String transportType, WSEndpoint.WSEndpointAliasType wsType) {
		if (!Strings.isEmpty(alias)) {
			String id = aliasId(alias, transportType, wsType == null ? null : wsType.name());
			componentConfig.addReference(alias, DeployerUtils.formRuntimeComponentName(PREFIX, id), alias, "run");
		}
	}

	@Override
	public String getAssetImplementationType() {
		return "iswsendpointalias";
	}

	@Override
	protected String getOutputFolderName() {
		return "webserviceendpointaliases";
	}

	@Override
	protected String getConfigFileName() {
		return WSEndpointManager.CONFIG_FILE;
	}

	@Override
	protected String getComponentPrefix() {
		return PREFIX;
	}

	@Override
	protected List<Values> getEntries(Values config) {
		Values[] endpoints = config == null ? null : config.getValuesArray("endpoints");
		return endpoints == null ? new ArrayList<Values>() : new ArrayList<Values>(Arrays.asList(endpoints));
	}

	@Override
	protected String getAliasName(Values entry) {
		return aliasId(entry.getString("alias"), entry.getString("transportType"), entry.getString("type"));
	}

	@Override
	protected void addDependencies(ComponentConfig componentConfig, Values entry) {
		Values transport = entry.getValues("transportInfo");
		if (transport != null) {
			KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, transport.getString("keyStoreAlias"));
			TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig, transport.getString("trustStoreAlias"));
		}
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.ws";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addEndpoint";
	}

	@Override
	protected String getDeleteServiceName() {
		return "deleteEndpoint";
	}

	/** The alias, transportType and type that the asset's name (aliasId) joins; the type's name may hold '_' too. */
	@Override
	protected IData getDeleteInput(String assetName) {
		for (WSEndpoint.WSEndpointAliasType type : WSEndpoint.WSEndpointAliasType.values()) {
			if (assetName.endsWith("_" + type.name())) {
				String rest = assetName.substring(0, assetName.length() - type.name().length() - 1);
				int at = rest.lastIndexOf('_');
				return IDataFactory.create(new Object[][] { { "alias", rest.substring(0, at) },
						{ "transportType", rest.substring(at + 1) }, { "type", type.name() } });
			}
		}
		return super.getDeleteInput(assetName);
	}
}
