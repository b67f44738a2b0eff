/*
 * Moves SFTP server aliases between an Integration Server and a deployment archive. extract reads
 * each alias from SFTPClientManager and turns it into a ComponentConfig with substitutable
 * properties and a proxy-alias reference. It then writes the alias data and its host key file into
 * the "sftpserveraliases" folder. deploy reads those files back, lays the composite's property
 * values over them, and calls the wm.server.sftpclient services to create or update each alias.
 * The archive stores the host key path as a bare file name, and deploy turns it back into an
 * absolute path under the root directory, so both methods depend on the same output folder.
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
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deployer for the "issftpserveralias" asset type; the shared extract and deploy bookkeeping, zip
 * writing and service calls come from AbstractDeployerImpl.
 */
public class SFTPServerAliasDeployerImpl extends AbstractDeployerImpl{

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The alias definitions are read from sftpServerAliases.cnf inside the SFTP directory of
		// the resources behind fileHandler.
		return new File(fileHandler.getResources().getSFTPDir(), "sftpServerAliases.cnf");
	}
	
	/**
	 * Builds the component for one alias. Its name is formed from the "SFTPServerAlias" prefix and
	 * the alias name, and its display name is the bare alias name. A reference to the alias's
	 * proxy alias is attached through ProxyServerAliasDeployerImpl.
	 */
	private ComponentConfig createComponentConfigForSFTPServerAlias(IData aliasData) {
		String aliasName = ValuesEmulator.getString(aliasData, "alias");
		String proxyAlias = ValuesEmulator.getString(aliasData, "proxyAlias");
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils
				.formRuntimeComponentName("SFTPServerAlias", aliasName), getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		ProxyServerAliasDeployerImpl.addProxyAliasReference(componentCfg, proxyAlias);
		return componentCfg;
	}
	
	/**
	 * Asks the target server for its current server aliases and returns null when the output
	 * pipeline has no "SFTPServerAliases" entry; deploy treats null as no existing aliases.
	 */
	private IData[] getAllSFTPServerAliasesFromServer() throws DeployerException {
		IData[] svrAliasList = null;
		IData pipeline = executeService(getServiceInterfaceName(), "listServerAliases", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		if (cursor.first("SFTPServerAliases")) {
			svrAliasList = (IData[]) cursor.getValue();
		}
		cursor.destroy();
		return svrAliasList;
	}
	
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.sftpclient";
	}

	@Override
	protected String getOutputFolderName() {
		return "sftpserveraliases";
	}

	@Override
	public String getAssetImplementationType() {
		return "issftpserveralias";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// The two counters feed handleSummaryOnExtract; config is declared outside the loop so
		// that error reports can be given a component.
		ArrayList<ComponentConfig> sftpSvrAliasConfig = new ArrayList<ComponentConfig>();
		SFTPClientManager manager = SFTPClientManager.getInstance();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;
		// When no manager is running, it is initialized offline from the archive root directory; a
		// failure there aborts the whole extract with a DeployerException.
		if (manager == null) {
			File rootDir = fileHandler.getResources().getRootDir();
			try {
				SFTPClientManager.initializeOffline(rootDir);
				manager = SFTPClientManager.getInstance();
			}
			catch (Exception e) {
				throw new DeployerException(e);
			}
		}
		try {
			// An exception while listing counts as a single failure and still produces a summary;
			// a null or empty list yields an empty result with zero counts.
			IData[] svrAliasList = manager.listServerAliasesForDeployment();
			if (svrAliasList != null && svrAliasList.length > 0) {
				for (IData svrAlias : svrAliasList) {
					try {
						config = createComponentConfigForSFTPServerAlias(svrAlias);
						// The host key file is copied into the output folder under its base name,
						// and the alias data is rewritten to that name, e.g. "keys/hostkey" is
						// stored as "hostkey"; deploy uses this to spot an unchanged location.
						String hostkeyFileName = ValuesEmulator.getString(svrAlias, "hostKeyLocation");
						File hostKeyFile = new File(hostkeyFileName);
						fileHandler.addFile(getOutputFolderName(), hostKeyFile.getName(), hostKeyFile);
						ValuesEmulator.put(svrAlias, "hostKeyLocation", hostKeyFile.getName());
						// Properties are taken after the rewrite, so the hostKeyLocation property
						// also holds the base name that deploy compares against.
						addSubstitutableParameters(svrAlias, config);
						addDataToZipFile(svrAlias, config.getName(), fileHandler);
						sftpSvrAliasConfig.add(config);
						successCount++;
					} catch (Exception e) {
						// A failing alias is reported and counted, and the loop continues with the
						// next alias.
						handleErrorOnExtract(messages, e, config);
						failCount++;
					}
				}
			}
		} catch (Exception e) {
			handleErrorOnExtract(messages, e, config);
			failCount++;
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return sftpSvrAliasConfig;
	}
	
	/**
	 * Exposes hostName, port, proxyAlias and hostKeyLocation as properties whose names equal their
	 * IData keys.
	 */
	private void addSubstitutableParameters(IData svrAlias, ComponentConfig config) {
		Map<String, String> keyPropMap = new HashMap<String, String>();
		keyPropMap.put("hostName", "hostName");
		keyPropMap.put("port", "port");
		keyPropMap.put("proxyAlias", "proxyAlias");
		keyPropMap.put("hostKeyLocation", "hostKeyLocation");
		
		List<PropertyConfig> propList = substitutableIDataKeys(svrAlias, keyPropMap);
		config.addProperties(propList);
	}
	
	/**
	 * Each mapped key is read from the alias data, and a missing value becomes an empty string.
	 * Only hostKeyLocation is explicitly marked non-dynamic; the other properties keep whatever
	 * PropertyConfig sets by default.
	 */
	private List<PropertyConfig> substitutableIDataKeys(IData svrAlias, Map<String, String> keyPropMap) {
		List<PropertyConfig> propertyList = new ArrayList<PropertyConfig>();
		Set<String> keySet = keyPropMap.keySet();
		for (String key : keySet) {
			String value = ValuesEmulator.getString(svrAlias, key);
			String propName = keyPropMap.get(key);
			PropertyConfig paramProp = new PropertyConfig(propName, value != null ? value : "",
					getDisplayName(propName));
			
			if(key.equals("hostKeyLocation"))
				paramProp.setDynamic(false);
			propertyList.add(paramProp);
		}
		return propertyList;
	}
	
	/**
	 * Lets other deployers, such as the user alias deployer, record a "run" reference to a server
	 * alias under its runtime component name; a null or empty alias name adds nothing.
	 */
	public static void addSFTPServerAliasReference(ComponentConfig componentConfig, String sftpServerAlias) {
		if (!Strings.isEmpty(sftpServerAlias)) {
			componentConfig.addReference(sftpServerAlias,
					DeployerUtils.formRuntimeComponentName("SFTPServerAlias", sftpServerAlias),
					sftpServerAlias, "run");
		}
	}
	
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		// A composite with no server alias components returns at once, without a summary message.
		if (components == null) {
			return;
		}
		
		String folderName = getOutputFolderName();
		String fileName;
		IData data;
		IDataCursor dataCur;
		ComponentConfig component = null;
		int successCount = 0;
		int failCount = 0;
		
		// Collects the alias names already on the target. Each component then goes to
		// updateServerAlias if its alias is in this set, and to createServerAlias otherwise.
		IData[] svrAliases = getAllSFTPServerAliasesFromServer();
		Set<String> aliasSet = new HashSet<String>();
		if (svrAliases != null) {
			for (int i = 0; i < svrAliases.length; i++) {
				IData svrAlias = svrAliases[i];
				String aliasName = IDataUtil.getString(svrAlias.getCursor(), "alias");
				aliasSet.add(aliasName);
			}
		}
		
		if (components != null) {
			for (Iterator<ComponentConfig> iter = components.iterator(); iter.hasNext();) {
				component = iter.next();
				try {
					// Loads the extracted alias data for this component. hostName, port,
					// hostKeyLocation and proxyAlias are then overwritten with the composite's
					// property values.
					fileName = fileHandler.getDataFileName(component.getName());
					data = fileHandler.getFileAsIData(folderName, fileName);
					dataCur = data.getCursor();
					String aliasName = IDataUtil.getString(dataCur, "alias");
					String hostName = component.getProperty("hostName").getValue();
					String port = component.getProperty("port").getValue();
					String proxyAlias = component.getProperty("proxyAlias").getValue();
					String hostKeyLocation = component.getProperty("hostKeyLocation").getValue();
					String oriHostKeyLocation = IDataUtil.getString(dataCur, "hostKeyLocation");
					// If the hostKeyLocation property still equals the stored base name, it refers
					// to the file shipped in the archive and is resolved to that file's absolute
					// path. For example, "hostkey" becomes the absolute path of
					// sftpserveraliases/hostkey under the root directory. Any other value is
					// passed on as given.
					if(oriHostKeyLocation.equals(hostKeyLocation)) {
						File hostKeyFile = fileHandler.constructFileObjectFromRootDir(getOutputFolderName(), oriHostKeyLocation);
						hostKeyLocation = hostKeyFile.getAbsolutePath();
					}
					
					IDataUtil.put(dataCur, "hostName", hostName);
					IDataUtil.put(dataCur, "port", port);
					IDataUtil.put(dataCur, "hostKeyLocation", hostKeyLocation);
					// A null proxy alias is sent as an empty string; any other value is trimmed.
					if (proxyAlias == null) {
						proxyAlias = "";
					}
					else {
						proxyAlias = proxyAlias.trim();
					}
					IDataUtil.put(dataCur, "proxyAlias", proxyAlias);
					
					// The cursor is released before data is handed to the create or update
					// service.
					dataCur.destroy();
					executeService(getServiceInterfaceName(),
							aliasSet.contains(aliasName) ? "updateServerAlias" : "createServerAlias", data,
							component, messages);
					successCount++;
				}
				catch (Exception ex) {
					// An error on one component is reported and counted without stopping the
					// remaining components.
					handleErrorOnDeploy(messages, ex, component);
					failCount++;
				}
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		// Looks the alias up by name on the SFTPClientManager singleton.
		return SFTPClientManager.getInstance().sftpServerAliasExists(assetName);
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Removes the alias through deleteServerAlias and turns the output's "message" value into
		// a report entry for assetId.
		IData in = IDataFactory.create(new Object[][] { { "alias", assetName } });
		IData out = executeService(getServiceInterfaceName(), "deleteServerAlias", in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}
	
	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeCfg,
			CompositeConfig outCompositeCfg, FileHandler fileHandler, List<AcdlReportMessage> messages)
					throws DeployerException {

		String dirName = getOutputFolderName();
		List<ComponentConfig> components = inCompositeCfg.getComponents(getAssetImplementationType());
		try {
			for (ComponentConfig component : components) {
				String componentName = component.getName();
				// Only components named in assetNames are carried over, together with their data
				// file and the host key file that data names.
				if (assetNames.contains(componentName)) {
					String fileName = fileHandler.getDataFileName(componentName);
					IData data = fileHandler.getFileAsIData(dirName, fileName);
					String hostKeyFileName = ValuesEmulator.getString(data, "hostKeyLocation");
					fileHandler.copyFile(dirName, fileName);
					fileHandler.copyFile(dirName, hostKeyFileName);
					outCompositeCfg.addComponent(component);
				}
			}
		}
		catch(DeployerException de) {
			throw de;
		}
		catch (Exception e) {
			DeployerException de = new DeployerException(e);
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}
}
