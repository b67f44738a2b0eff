package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.List;

/**
 * Deploys the proxy server aliases of proxy.cnf, one component per alias.
 */
public class ProxyServerAliasDeployerImpl extends AbstractCnfAliasDeployerImpl {

	public static void addProxyAliasReference(ComponentConfig componentConfig, String proxyAlias) {
		if (!Strings.isEmpty(proxyAlias)) {
			componentConfig.addReference(proxyAlias,
					DeployerUtils.formRuntimeComponentName("ProxyServerAlias", proxyAlias), proxyAlias, "run");
		}
	}

	@Override
	public String getAssetImplementationType() {
		return "isproxyserveralias";
	}

	@Override
	protected String getOutputFolderName() {
		return "proxyserveraliases";
	}

	@Override
	protected String getConfigFileName() {
		return "proxy.cnf";
	}

	@Override
	protected String getComponentPrefix() {
		return "ProxyServerAlias";
	}

	@Override
	protected List<Values> getEntries(Values config) {
		return valuesOf(config, "proxyAlias");
	}

	@Override
	protected String getAliasName(Values entry) {
		return entry.getString("proxyAlias");
	}

	@Override
	protected void addDependencies(ComponentConfig componentConfig, Values entry) {
		KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, entry.getString("keyStoreAlias"));
	}

	/** The alias's password, kept under its handle, as a secure property that addProxyServer stores under it. */
	@Override
	protected void addProperties(ComponentConfig componentConfig, Values entry) throws Exception {
		String pass = DeployerUtils.retrievePasswordFromHandle(entry.getString("handle"));
		PropertyConfig property = new PropertyConfig("pass", pass != null ? pass : "", getDisplayName("pass"));
		property.setSecure(true);
		property.setDynamicVariableKey("password");
		componentConfig.addProperty(property);
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.proxy";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addProxyServer";
	}

	@Override
	protected String getDeleteServiceName() {
		return "deleteProxyServer";
	}
}
