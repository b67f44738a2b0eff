package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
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

	/**
	 * Creates each alias, or updates the one of its name, through the dispatcher's runtime
	 * configuration, as the dispatcher creates its aliases.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		int successCount = 0, failCount = 0;
		for (ComponentConfig component : compositeConfig.getComponents(getAssetImplementationType())) {
			try {
				IData data = getIDataFromComponent(component, fileHandler, getOutputFolderName());
				Values entry = Values.use(data);
				ConnectionAlias.TYPE type = ConnectionAlias.TYPE.value(entry.getString("type"), ConnectionAlias.TYPE.UM);
				RuntimeConfiguration aliases = DispatchFacade.getRuntimeConfigurationIfNotNull();
				if (isSimulate) {
					executeService(getServiceInterfaceName(), null, data, component, messages);
				} else if (aliases.doesConnectionAliasExist(getAliasName(entry))) {
					// the dispatcher changes an enabled messaging alias only stopped: it is stopped and started again
					ConnectionAlias alias = aliases.getConnectionAlias(getAliasName(entry));
					boolean restart = alias.isMessagingType() && alias.isEnabled();
					if (restart) {
						aliases.stopConnectionAlias(alias.getName(), true);
					}
					aliases.updateConnectionAlias(type, alias.getName(), data);
					if (restart) {
						aliases.enableConnectionAlias(alias.getName());
					}
				} else {
					aliases.createConnectionAlias(type, data);
				}
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	@Override
	protected String getDeleteServiceName() {
		return "deleteConnectionAlias";
	}
}
