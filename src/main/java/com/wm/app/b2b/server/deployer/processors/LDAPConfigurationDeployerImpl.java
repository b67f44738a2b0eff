/*
 * Exports and imports LDAP directory server settings as deployable components. extract reads every
 * configured server from the running LDAP user manager, or from ldap.cnf when no instance exists,
 * and makes one component per server with url, principal and a secure credential as properties.
 * The rest of each server's data goes into the archive under the "ldap" folder. deploy reads that
 * data back, overlays the property values, checks the JNDI provider setting and the default group,
 * and then calls addConfiguredServer. deleteAsset and assetExists map an asset name back to a
 * server by its index suffix or its URL, and each server that fails is caught, reported to the
 * messages list and counted.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ldap.ConfiguredServer;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.app.b2b.server.ldap.resources.LDAPBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.Function;

/**
 * @exclude
 */
@SuppressWarnings("nls")
public class LDAPConfigurationDeployerImpl extends AbstractDeployerImpl {

	private static final String LDAP_DISPLAY_NAME_PREFIX = "LDAP Directory ";
	private static final String LDAP_CONFIG_FILE = "ldap.cnf";
	private static final String GROUP_KEY = "group";
	/**
	 * Used as the dynamic variable key of the secure credential property, and as the property name
	 * for the blank password in dynamic-variable components.
	 */
	private static final String PASSWORD_KEY = "password";

	@Override
	public String getAssetImplementationType() {
		// Also used in deploy to select the components that belong to this deployer.
		return "isldapdirectory";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, 
			List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> ldapCfgs = new ArrayList<ComponentConfig>();

		LDAPUserManagerV2 ldapMgr = LDAPUserManagerV2.getInstance();
		// With no live manager instance, a fresh one is loaded offline from the ldap.cnf held by
		// the file handler's resources.
		if (null == ldapMgr) {
			ldapMgr = new LDAPUserManagerV2();
			ldapMgr.initializeOffline(fileHandler.getResources().getConfigFile(LDAP_CONFIG_FILE));
		}
		
		IData ldapData = ldapMgr.getAsData();
		IDataCursor ldapDataCur = ldapData.getCursor();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;
		IData configuredServers[] = IDataUtil.getIDataArray(ldapDataCur, "ConfiguredServers");
		for (int i = 0; i < configuredServers.length; i++) {
			try{
				IData ldapServerData = configuredServers[i];
				IDataCursor serverAsDataCur = ldapServerData.getCursor();		
				String ldapURL = IDataUtil.getString(serverAsDataCur, "url");
				ldapURL = ldapURL.substring(ldapURL.indexOf("//") + 2);
				// name of the ldap component: URL without protocol, a dot and the 1-based server index
				String ldapDirName = ldapURL + "." + (i+1); 
				config = createComponentConfigForLDAPServer(ldapDirName, IDataUtil.getString(serverAsDataCur, GROUP_KEY));
				config.setDisplayName(LDAP_DISPLAY_NAME_PREFIX + "'" + ldapDirName + "'");
				addRestartParameter(config, true);
				config.setDynamicVariableKey(ldapURL);
				// This removes url, prin and cred from ldapServerData, so it must run before
				// addDataToZipFile; those values then travel only as component properties.
				addSubstitutableParameters(ldapServerData, config);
				addDataToZipFile(ldapServerData, config.getName(), fileHandler);
				ldapCfgs.add(config);
				successCount++;
			} catch(Exception ex) {
				handleErrorOnExtract(messages, ex, config);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);		
		return ldapCfgs;
	}
	
	@Override
	protected String getOutputFolderName() {
		return "ldap";
	}


	@SuppressWarnings("null")
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		// Same folder as getOutputFolderName, which is where extract stored the server data.
		String dirNm = "ldap";
		// Read once before the loop, but checked inside it after the property overlay, so when it
		// is unset every component fails with the same message.
		String provider = Config.getProperty("watt.server.jndi.provider");
		int successCount = 0;
		int failCount = 0;
		String gDefaultGroup = null;
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.ldap.resources.LDAPBundle");
		for(ComponentConfig component: components){
			try{
				IData newLDAPServerData = getLDAPDetailsFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = newLDAPServerData.getCursor();
														

				List<PropertyConfig> properties = component.getProperties();
				for (PropertyConfig propertyConfig : properties) {
	
					// An empty url value is not written, leaving the stored data's url entry as it
					// was.
					if ("url".equals(propertyConfig.getName()) && 0 == propertyConfig.getValue().length()) {
						continue;
					}								
					// Property values from the component overwrite entries of the same name in the
					// stored server data.
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
	
				}
	
				if (provider == null || provider.length() == 0)
					throw new DeployerException(BundleUtil.getString(bundle, LDAPBundle.LDAP_E_NOLUM));
				
				
				gDefaultGroup = IDataUtil.getString(ccCursor, GROUP_KEY);
				if (null != gDefaultGroup && 0 != gDefaultGroup.length()) {
					// try to get group, and it's an error if it doesn't exist
					if (UserManager.getGroup(gDefaultGroup) == null) {
						throw new DeployerException(BundleUtil.getString(bundle, "46", new Object[]{gDefaultGroup}));
					}	
				}
				
				ccCursor.destroy();
				// The merged server data, including the overlaid url, principal and credential, is
				// passed to the server-side service that registers the directory.
				executeService("wm.server.ldap", "addConfiguredServer", 
						newLDAPServerData, component, messages);
				successCount ++;
			}catch(Exception ex){
				handleErrorOnDeploy(messages, ex, component);
				failCount ++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		final int idx = assetName.lastIndexOf('.');
		String num = assetName.substring(idx + 1);  // get the index after the last dot
		// For the asset "host.389.2", the text after the last dot is "2", which gives the
		// zero-based index 1. A suffix that is not numeric makes parseInt throw
		// NumberFormatException.
		int ldapSvrIdx = Integer.parseInt(num) - 1;  // config idx is ldapIdx - 1
		
		LDAPUserManagerV2 ldapMgr = LDAPUserManagerV2.getInstance();
		if(ldapMgr == null){
			addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", new Object[]{assetId}), assetId);
			return;
		}
		ConfiguredServer ldapSvr = ldapMgr.getConfiguredServer(ldapSvrIdx);

		if (ldapSvr != null) {
			String ldapURL = ldapSvr.getURL();
			final String ldapDir = 
					ldapURL.substring(ldapURL.indexOf("//") + 2).replace(':', '.');
			// check the asset belongs to the server at this index
			if (assetName.startsWith(ldapDir)) {
				// The delete service receives the zero-based index as a string.
				IData in = IDataFactory.create(new Object[][]{
					{"index", Integer.toString(ldapSvrIdx)}
				});
				executeService("wm.server.ldap", "deleteConfiguredServer", in);
				addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[]{assetId}), assetId);
			} else {
				addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", new Object[]{assetId}), assetId);
			}
		} else {
			addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", new Object[]{assetId}), assetId);
		}
	}
	
	/**
	 * Copies url, principal and the decrypted credential into properties, using "" for a missing
	 * url or principal, then removes them from the server data. The "credhandle" entry stays in
	 * the data.
	 */
	private void addSubstitutableParameters(IData ldapData, ComponentConfig config) throws PasswordManagerException {
		IDataCursor cur = ldapData.getCursor();
		String ldapURL = IDataUtil.getString(cur, "url");
		String secPrincipal = IDataUtil.getString(cur, "prin");
		String credhandle = IDataUtil.getString(cur, "credhandle");
		String secCredintial =  retrieveSecurityCredential(credhandle);

		config.addProperty(new PropertyConfig("url", ldapURL != null ? ldapURL : "", getDisplayName("url") ));
		config.addProperty(new PropertyConfig("prin", secPrincipal != null ? secPrincipal : "", getDisplayName("prin")));
		PropertyConfig propConfig = new PropertyConfig("cred", secCredintial, getDisplayName("cred"));
		// Marked secure and keyed "password" so the credential can be supplied as a dynamic
		// variable.
		propConfig.setSecure(true);
		propConfig.setDynamicVariableKey(PASSWORD_KEY);
		config.addProperty(propConfig);
		IDataUtil.remove(cur, "url");
		IDataUtil.remove(cur, "prin");
		IDataUtil.remove(cur, "cred");
		cur.destroy();
	}
	
	private String retrieveSecurityCredential(String handle) throws PasswordManagerException{
		return DeployerUtils.retrievePasswordFromHandle(handle);
	}
	
	/**
	 * The component name is formed from "LDAPDirectoryName" and the directory name, and a
	 * reference to the server's default group is attached through GroupsDeployerImpl.
	 */
	private ComponentConfig createComponentConfigForLDAPServer(String ldapDirName, String groupName) {
		ComponentConfig componentCfg = 
				ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName(
						"LDAPDirectoryName", ldapDirName), getAssetImplementationType());
		
		GroupsDeployerImpl.addGroupReference(componentCfg, groupName);
		return componentCfg;
	}
	
	/**
	 * Loads the data file that extract wrote for this component from the given folder.
	 */
	private IData getLDAPDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException {
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsIData(dirNm, fileNm);
	}
	
	/**
	 * Unlike createComponentConfigForLDAPServer, this also carries url, prin, a blank password and
	 * uuid as properties taken straight from the server data.
	 */
	private ComponentConfig createComponentConfigForDynamicVariables(String ldapDirName, IDataCursor serverData, String groupName) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("LDAPDirectoryName",
						ldapDirName), getAssetImplementationType());
		GroupsDeployerImpl.addGroupReference(componentCfg, groupName);
		componentCfg.addProperty(new PropertyConfig("url", IDataUtil.getString(serverData, "url"), getDisplayName("url")));
		componentCfg.addProperty(new PropertyConfig("prin", IDataUtil.getString(serverData, "prin"),
				getDisplayName("prin")));
		componentCfg.addProperty(new PropertyConfig(PASSWORD_KEY, "", getDisplayName(PASSWORD_KEY))); // password is left blank here
		componentCfg.addProperty(new PropertyConfig("uuid", IDataUtil.getString(serverData, "uuid"), getDisplayName("uuid")));
		return componentCfg;
	}
	@Override
	protected boolean assetExists(String assetName) {
		// Any exception, including a missing manager instance, makes the asset count as absent.
		try {
			String url = assetName;
			// keep only the part before the last dot
			int index = assetName.lastIndexOf('.');
			// Drops the index suffix, so "host:389.2" becomes "host:389". A name with no dot, or
			// with its only dot at position 0, is compared whole.
			if(index>0) {
				url = assetName.substring(0, index);
			}
			Vector<ConfiguredServer> servers = LDAPUserManagerV2.getInstance().getConfiguredServers();
			for(int i=0;i<servers.size();i++) {
				// Matches if any configured server's URL, with its protocol removed, equals the
				// stripped asset name.
				if(compareLDAPUrl(url,servers.elementAt(i).getURL())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	//assetURL is always without protocol
	private boolean compareLDAPUrl(String assetURL,String configuredUrl) {
		// Removes everything up to and including the first "//".
		String url = configuredUrl.substring(configuredUrl.indexOf("//") + 2);
		return url.equals(assetURL);
	}
	
	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException{
		// The work is deferred until the returned function is applied to the export parameters,
		// which supply both the file handler and the messages list.
		return deployerExportParams -> {
			ArrayList<ComponentConfig> ldapCfgs = new ArrayList<ComponentConfig>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			LDAPUserManagerV2 ldapMgr = LDAPUserManagerV2.getInstance();
			if (null == ldapMgr) {
				ldapMgr = new LDAPUserManagerV2();
				ldapMgr.initializeOffline(fileHandler.getResources().getConfigFile(LDAP_CONFIG_FILE));
			}
			
			IData ldapData = ldapMgr.getAsData();
			IDataCursor ldapDataCur = ldapData.getCursor();
			int successCount = 0;
			int failCount = 0;
			ComponentConfig config = null;
			IData configuredServers[] = IDataUtil.getIDataArray(ldapDataCur, "ConfiguredServers");
			for (int i = 0; i < configuredServers.length; i++) {
				try{
					IData ldapServerData = configuredServers[i];
					IDataCursor serverAsDataCur = ldapServerData.getCursor();
					String ldapURL = IDataUtil.getString(serverAsDataCur, "url");
					ldapURL = ldapURL.substring(ldapURL.indexOf("//") + 2);
					// name of the ldap component: URL without protocol, a dot and the 1-based server index
					String ldapDirName = ldapURL + "." + (i+1);
					String ldapUUID = IDataUtil.getString(serverAsDataCur, "uuid");
					// When the server has a uuid, the uuid replaces the URL-based name as the
					// component name and dynamic variable key, while the display name still uses
					// the URL-based name. No restart parameter is added here, unlike in extract.
					config = createComponentConfigForDynamicVariables(ldapUUID == null ? ldapDirName : ldapUUID, serverAsDataCur, IDataUtil.getString(serverAsDataCur, GROUP_KEY));
					config.setDisplayName(LDAP_DISPLAY_NAME_PREFIX + "'" + ldapDirName + "'");
					config.setDynamicVariableKey(ldapUUID == null ? ldapDirName : ldapUUID);
					addSubstitutableParameters(ldapServerData, config);
					addDataToZipFile(ldapServerData, config.getName(), fileHandler);
					ldapCfgs.add(config);
					successCount++;
				} catch(Exception ex) {
					handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
					failCount++;
				}
			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return ldapCfgs;
		};
	}
}
