/*
 * Handles messaging connection aliases from messaging.cnf through the shared alias deployer. Each
 * entry of the "Configuration" list becomes one component named after its aliasName, and the
 * wm.server.messaging add and delete services apply it.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Deploys the messaging connection aliases of messaging.cnf (its "Configuration" list), one
 * component per alias.
 */
public class MessagingDeployerImpl extends AbstractCnfAliasDeployerImpl {

	@Override
	public String getAssetImplementationType() {
		return "ismessaging";
	}

	@Override
	protected String getOutputFolderName() {
		return "messaging";
	}

	@Override
	protected String getConfigFileName() {
		return "messaging.cnf";
	}

	@Override
	protected String getComponentPrefix() {
		return "MessagingAlias";
	}

	@Override
	protected List<Values> getEntries(Values config) {
		List<Values> list = new ArrayList<Values>();
		// A null config, or one with no "Configuration" array, gives an empty list; null items in
		// the array are skipped.
		IData[] items = config == null ? null : config.getIDataArray("Configuration");
		if (items != null) {
			for (IData item : items) {
				if (item != null) {
					list.add(Values.use(item));
				}
			}
		}
		return list;
	}

	@Override
	protected String getAliasName(Values entry) {
		return entry.getString("aliasName");
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.messaging";
	}

	@Override
	protected String getAddOrUpdateServiceName() {
		return "addConnectionAlias";
	}

	@Override
	protected String getDeleteServiceName() {
		return "deleteConnectionAlias";
	}
}
