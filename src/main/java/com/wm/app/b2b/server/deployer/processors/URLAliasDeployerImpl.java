/*
 * Handles HTTP URL aliases through the shared alias deployer. Entries come from the file named by
 * URLAliasAdmin.URL_ALIAS_FILE, each becomes one component keyed by its "alias" value, and the
 * wm.server.httpUrlAlias addAlias and deleteAlias services apply and remove them.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.util.Values;

import java.util.List;

/**
 * Deploys the HTTP URL aliases of urlalias.cnf, one component per alias.
 */
public class URLAliasDeployerImpl extends AbstractCnfAliasDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "isurlalias";
	}

	@Override
	protected String getOutputFolderName() {
		return "urlaliases";
	}

	@Override
	protected String getConfigFileName() {
		return URLAliasAdmin.URL_ALIAS_FILE;
	}

	@Override
	protected String getComponentPrefix() {
		return "URLAlias";
	}

	@Override
	protected List<Values> getEntries(Values config) {
		return valuesOf(config);
	}

	@Override
	protected String getAliasName(Values entry) {
		return entry.getString("alias");
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.httpUrlAlias";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addAlias";
	}

	@Override
	protected String getDeleteServiceName() {
		return "deleteAlias";
	}
}
