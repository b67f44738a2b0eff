/*
 * Extracts the server's remote server aliases from remote.cnf, one component per alias except the
 * one named "local", and deploys them back through the wm.server.remote services. Each alias
 * component carries host, port, user, a secure password and retryServer as substitutable
 * properties. It also records references to the alias's ACL and keystore alias. The alias Values
 * are stored as a data file under the component name. Deployment reads each stored Values back,
 * overlays the component's properties and calls addServer for both new and existing aliases. The
 * status returned by that service decides whether the alias is counted as deployed or failed.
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
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class RemoteServerAliasDeployerImpl extends AbstractDeployerImpl {

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getConfigDir(), "remote.cnf");
	}

	/**
	 * The component name combines the fixed prefix "RemoteServerAlias" with the alias, while the
	 * display name is the bare alias.
	 */
	private ComponentConfig createComponentConfigForRemoteServerAlias(Values aliasData) {
		String aliasName = aliasData.getString("alias");
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("RemoteServerAlias", aliasName),
				this.getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		return componentCfg;
	}

	private void addDependency(ComponentConfig componentConfig, Values remoteServerAlias) {
		// Links this alias to the ACL and keystore alias it names, using the static helpers of
		// those asset types' deployers.
		ACLsDeployerImpl.addAclReference(componentConfig, remoteServerAlias.getString("acl"));
		KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, remoteServerAlias.getString("keyStoreAlias"));
	}

	private void addSubstitutableParameter(ComponentConfig componentConfig, Values remoteServerAlias) throws PasswordManagerException {
		String propValue = remoteServerAlias.getString("host");
		// A missing value becomes an empty string, so every component carries all five properties.
		// For example, an alias with no "user" entry still gets a "user" property of "".
		componentConfig.addProperty(new PropertyConfig("host", propValue != null ? propValue : "", getDisplayName("host")));

		propValue = remoteServerAlias.getString("port");
		componentConfig.addProperty(new PropertyConfig("port", propValue != null ? propValue : "", getDisplayName("port")));

		propValue = remoteServerAlias.getString("user");
		componentConfig.addProperty(new PropertyConfig("user", propValue != null ? propValue : "", getDisplayName("user")));

		// The password is resolved from the stored handle, and the handle is then removed from the
		// Values. The Values written to the package afterwards therefore carry no handle, and the
		// password travels only in the secure "pass" property.
		propValue = DeployerUtils.retrievePasswordFromHandle(remoteServerAlias.getString("handle"));
		remoteServerAlias.remove("handle");
		PropertyConfig property = new PropertyConfig("pass", propValue != null ? propValue : "", getDisplayName("pass"));
		property.setSecure(true);
		property.setDynamicVariableKey("password");
		componentConfig.addProperty(property);

		propValue = remoteServerAlias.getString("retryServer");
		componentConfig.addProperty(new PropertyConfig("retryServer", propValue != null ? propValue : "", getDisplayName("retryServer")));
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> remoteServerAliases = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;

		File remoteCnfFile = fileHandler.getResources().getConfigFile("remote.cnf");
		// If remote.cnf is absent, the result is an empty list and the summary reports 0 and 0.
		if (remoteCnfFile.exists()) {
			Values remoteAliasesValues = fileHandler.getFileAsValues(remoteCnfFile);
			Enumeration values = remoteAliasesValues.elements();
			while (values.hasMoreElements()) {
				Values remoteServerAlias = (Values) values.nextElement();
				String aliasName = remoteServerAlias.getString("alias");
				// skip "local" remote alias
				if (!"local".equals(aliasName)) {
					// Created before the try block so the catch can name the failing alias in its
					// report.
					ComponentConfig componentConfig = this.createComponentConfigForRemoteServerAlias(remoteServerAlias);
					try {
						// Must run before addDataToZipFile, because it removes "handle" from the
						// same Values that are then stored.
						this.addSubstitutableParameter(componentConfig, remoteServerAlias);
						this.addDependency(componentConfig, remoteServerAlias);
						// Store the data
						addDataToZipFile(remoteServerAlias, componentConfig.getName(), fileHandler);
						remoteServerAliases.add(componentConfig);
						successCount++;
					} catch (Exception ex) {
						// A failure on one alias is reported and counted, and the loop continues
						// with the next alias.
						handleErrorOnExtract(messages, ex, componentConfig);
						failCount++;
					}
				}
			}

		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return remoteServerAliases;
	}

	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;

		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		Values remoteServerAlias = null;

		for (ComponentConfig component : components) {
			try {
				// Loads the Values that extract stored for this component from the "remoteservers"
				// folder.
				remoteServerAlias = getValuesFromComponent(component, fileHandler, dirNm);
				List<PropertyConfig> properties = component.getProperties();
				for (PropertyConfig propertyConfig : properties) {
					// Property values overwrite the stored entries with the same key, so
					// substituted host, port, user, pass and retryServer values reach the service.
					remoteServerAlias.put(propertyConfig.getName(), propertyConfig.getValue());
				}
				// This call will take care of add/update both
				IData outData = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), remoteServerAlias, component, messages);

				// The outcome is taken from the status and message in the
				// returned IData.
				String message = IDataUtil.getString(outData.getCursor(), "message");
				String status = IDataUtil.getString(outData.getCursor(), "status");
				AcdlReportMessage.MessageType messageType = null;
				// Only the exact status "SUCCESS" counts as deployed. A null or other status
				// counts as a failure even though no exception was thrown.
				if (status != null && status.equals("SUCCESS")) {
					successCount++;
					messageType = AcdlReportMessage.MessageType.MESSAGE;
				} else {
					failCount++;
					messageType = AcdlReportMessage.MessageType.ERROR;
				}
				// The service message is reported only when it is non-empty, as MESSAGE on success
				// and ERROR otherwise.
				if (message != null && message.length() > 0) {
					messages.add(new AcdlReportMessage(messageType, message, component.getName(), component.getImplementationType()));
				}
			} catch (Exception e) {
				handleErrorOnDeploy(messages, e, component);
				failCount++;
			}
		}

		handleSummaryOnDeploy(messages, successCount, failCount);

	}

	@Override
	protected String getOutputFolderName() {
		return "remoteservers";
	}

	public String getAssetImplementationType() {
		return "isremoteserveralias";
	}

	protected String getServiceInterfaceName() {
		return "wm.server.remote";
	}

	/**
	 * Returns the Add/Update service name
	 */
	@Override
	protected String getAddOrUpdateServiceName() {
		return "addServer";
	}

	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		IData in = IDataFactory.create(new Object[][] { { "alias", assetName } });
		IData out;
		try {
			// Any failure of the delete call, including a missing "message" in the output, is
			// rethrown as DeployerException.
			out = executeService(getServiceInterfaceName(), "deleteServer", in);
			addDeleteMessageFromIData(messages, out, "message", assetId);
		} catch (Exception e) {
			throw new DeployerException(e);
		}
	}

	protected boolean assetExists(String assetName) {
		IData in = IDataFactory.create(new Object[][] { { "alias", assetName } });
		boolean exists = false;
		IData out;
		try {
			// A DeployerException from the call leaves exists false, so a failed check reads as
			// "does not exist".
			out = executeService("wm.server.remote", "aliasExists", in);
			exists = IDataUtil.getBoolean(out.getCursor(), "exists");
		} catch (DeployerException e) {

		}
		return exists;
	}

}
