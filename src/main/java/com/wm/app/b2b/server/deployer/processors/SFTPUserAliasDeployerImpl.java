/*
 * Moves SFTP user aliases between an Integration Server and a deployment archive. extract reads
 * each alias from SFTPClientManager, copies the private key file for public-key aliases, and turns
 * the alias settings into properties. It writes the alias data into the "sftpuseraliases" folder
 * with the password and passphrase removed, so those values travel only as secure properties.
 * deploy copies each stored alias, lays every property value from the composite over it through
 * fetchData, and maps an unchanged private key name back to the shipped file. It then calls
 * createUserAlias or updateUserAlias, and each user alias references its server alias through
 * SFTPServerAliasDeployerImpl.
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
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deployer for the "issftpuseralias" asset type; bookkeeping, zip writing and service calls come
 * from AbstractDeployerImpl.
 */
public class SFTPUserAliasDeployerImpl extends AbstractDeployerImpl{

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		// The alias definitions are read from sftpUserAliases.cnf inside the SFTP directory of the
		// resources behind fileHandler.
		return new File(fileHandler.getResources().getSFTPDir(), "sftpUserAliases.cnf");
	}
	
	/**
	 * The component name is formed from the "SFTPUserAlias" prefix and the alias name. A "run"
	 * reference to the alias's SFTP server alias is added when the alias names one.
	 */
	private ComponentConfig createComponentConfigForSFTPUserAlias(IData aliasData) {
		String aliasName = ValuesEmulator.getString(aliasData, "alias");
		String sftpServerAlias = ValuesEmulator.getString(aliasData, "sftpServerAlias");
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils
				.formRuntimeComponentName("SFTPUserAlias", aliasName), getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		SFTPServerAliasDeployerImpl.addSFTPServerAliasReference(componentCfg, sftpServerAlias);
		return componentCfg;
	}
	
	/**
	 * Returns the target server's user aliases from the "SFTPUserAliases" output entry, or null
	 * when it is absent; in that case deploy sends every alias to createUserAlias.
	 */
	private IData[] getAllSFTPUserAliasesFromServer() throws DeployerException {
		IData[] usrAliasList = null;
		IData pipeline = executeService(getServiceInterfaceName(), "listUserAliases", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		if (cursor.first("SFTPUserAliases")) {
			usrAliasList = (IData[]) cursor.getValue();
		}
		cursor.destroy();
		return usrAliasList;
	}
	
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.sftpclient";
	}

	@Override
	protected String getOutputFolderName() {
		return "sftpuseraliases";
	}

	@Override
	public String getAssetImplementationType() {
		return "issftpuseralias";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> sftpUsrAliasConfig = new ArrayList<ComponentConfig>();
		SFTPClientManager manager = SFTPClientManager.getInstance();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;
		// When no manager is running, it is initialized offline from the archive root directory; a
		// failure there aborts the whole extract.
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
			// An exception while listing counts as one failure, and a null or empty list gives an
			// empty result; either way a summary is still written.
			IData[] usrAliasList = manager.listUserAliases();
			IData usrAliases = IDataFactory.create();
			IDataCursor cursor = usrAliases.getCursor();
			IDataUtil.put(cursor, "SFTPUserAliases", usrAliasList);
			if (usrAliasList != null && usrAliasList.length > 0) {
				for (IData usrAlias : usrAliasList) {
					try {
						config = createComponentConfigForSFTPUserAlias(usrAlias);
						// Only public-key aliases, matched here ignoring case, carry a key file.
						// The manager resolves the stored name to a file location, the file is
						// copied into the output folder under its base name, and the alias data
						// keeps only that name.
						String authType = ValuesEmulator.getString(usrAlias, "authenticationType");
						if ("publicKey".equalsIgnoreCase(authType)) {
							String privateKeyFileName = ValuesEmulator.getString(usrAlias, "privateKeyFileLocation");
							String privateKeyFileLocation = manager.getPrivateKeyFile(privateKeyFileName);
							File privateKeyFile = new File(privateKeyFileLocation);
							fileHandler.addFile(getOutputFolderName(), privateKeyFile.getName(), privateKeyFile);
							ValuesEmulator.put(usrAlias, "privateKeyFileLocation", privateKeyFile.getName());
						}
						// Must run before addDataToZipFile, because it moves the decoded secrets
						// into properties and removes them from the alias data that is written.
						addSubstitutableParameters(usrAlias, config);
						addDataToZipFile(usrAlias, config.getName(), fileHandler);
						sftpUsrAliasConfig.add(config);
						successCount++;
					} catch (Exception e) {
						// A failing alias is reported with config and counted, and the loop
						// continues with the next alias.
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
		return sftpUsrAliasConfig;
	}
	
	/**
	 * For "password" aliases, matched case-sensitively, the stored handle is replaced by the plain
	 * password so the property can carry it. Every other type is treated as key-based: the
	 * passphrase handle is resolved when present and the key location is cut to its base name,
	 * e.g. "config/keys/id_key" becomes "id_key".
	 */
	private void addSubstitutableParameters(IData usrAlias, ComponentConfig config) throws PasswordManagerException {
		String authType = ValuesEmulator.getString(usrAlias, "authenticationType");
		String passwordHandle = "";
		String passPhraseHandle = "";
		String keyFileLocation = "";
		String pass = null;
		String phrase = null;

		if ("password".equals(authType)) {
			passwordHandle = ValuesEmulator.getString(usrAlias, "password");
			pass = DeployerUtils.retrievePasswordFromHandle(passwordHandle);
			ValuesEmulator.put(usrAlias, "password", pass);
		}
		else {
			passPhraseHandle = ValuesEmulator.getString(usrAlias, "passPhrase");
			keyFileLocation = ValuesEmulator.getString(usrAlias, "privateKeyFileLocation");
			keyFileLocation = new File(keyFileLocation).getName();
			ValuesEmulator.put(usrAlias, "privateKeyFileLocation", keyFileLocation);
			if (passPhraseHandle != null) {
				phrase = DeployerUtils.retrievePasswordFromHandle(passPhraseHandle);
			}
			// A missing passphrase handle leaves phrase null, so the passPhrase property ends up
			// as an empty string.
			ValuesEmulator.put(usrAlias, "passPhrase", phrase);
		}
		// Property names equal the IData keys. strictHostKeyChecking is among them, and fetchData
		// falls back to "yes" when it is missing at deploy time.
		Map<String, String> keyPropMap = new HashMap<String, String>();
		keyPropMap.put("userName", "userName");
		keyPropMap.put("authenticationType", "authenticationType");
		keyPropMap.put("password", "password");
		keyPropMap.put("privateKeyFileLocation", "privateKeyFileLocation");
		keyPropMap.put("passPhrase", "passPhrase");
		keyPropMap.put("sftpServerAlias", "sftpServerAlias");
		keyPropMap.put("maximumRetries", "maximumRetries");
		keyPropMap.put("connectionTimeout", "connectionTimeout");
		keyPropMap.put("sessionTimeout", "sessionTimeout");
		keyPropMap.put("compression", "compression");
		keyPropMap.put("compressionLevel", "compressionLevel");

		keyPropMap.put("strictHostKeyChecking", "strictHostKeyChecking");
		
		// After the properties are built, password and passPhrase are marked secure and both keys
		// are removed from the alias data, so the data file written afterwards holds neither.
		List<PropertyConfig> propList = substitutableIDataKeys(usrAlias, keyPropMap);
		config.addProperties(propList);
		config.getProperty("password").setSecure(true);
		config.getProperty("passPhrase").setSecure(true);
		IDataCursor aliasCursor = usrAlias.getCursor();
		IDataUtil.remove(aliasCursor, "password");
		IDataUtil.remove(aliasCursor, "passPhrase");
		aliasCursor.destroy();
	}
	
	/**
	 * A missing value becomes an empty string. userName, password and sftpServerAlias are marked
	 * dynamic, and every other property is explicitly marked non-dynamic.
	 */
	private List<PropertyConfig> substitutableIDataKeys(IData svrAlias, Map<String, String> keyPropMap) {
		List<PropertyConfig> propertyList = new ArrayList<PropertyConfig>();
		Set<String> keySet = keyPropMap.keySet();
		for (String key : keySet) {
			String value = ValuesEmulator.getString(svrAlias, key);
			String propName = keyPropMap.get(key);
			PropertyConfig paramProp = new PropertyConfig(propName, value != null ? value : "",
					getDisplayName(propName));
			if(key.equals("userName") || key.equals("password")
					|| key.equals("sftpServerAlias")) {
				paramProp.setDynamic(true);
			}
			else
				paramProp.setDynamic(false);
			
			propertyList.add(paramProp);
		}
		return propertyList;
	}
	
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		
		String folderName = getOutputFolderName();
		String fileName;
		IData data, in;
		ComponentConfig component = null;
		int successCount = 0;
		int failCount = 0;
		
		// The alias names already on the target decide, for each component, between
		// updateUserAlias and createUserAlias.
		IData[] usrAliases = getAllSFTPUserAliasesFromServer();
		Set<String> aliasSet = new HashSet<String>();
		if (usrAliases != null) {
			for (int i = 0; i < usrAliases.length; i++) {
				IData svrAlias = usrAliases[i];
				String aliasName = IDataUtil.getString(svrAlias.getCursor(), "alias");
				aliasSet.add(aliasName);
			}
		}
		
		for (Iterator<ComponentConfig> iter = components.iterator(); iter.hasNext();) {
			component = iter.next();
			try {
				fileName = fileHandler.getDataFileName(component.getName());
				data = fileHandler.getFileAsIData(folderName, fileName);
				in = IDataFactory.create();
				// in is a copy that receives the property values, while data keeps the extracted
				// values so the private key name can be compared below.
				IDataUtil.copy(data, in);
				
				fetchData(component, in);
				String aliasName = ValuesEmulator.getString(data, "alias");
				String authType = component.getProperty("authenticationType").getValue();
				if("publicKey".equals(authType)) {
					String oriPvtKeyLocation = ValuesEmulator.getString(data, "privateKeyFileLocation");
					String pvtKeyLocation = component.getProperty("privateKeyFileLocation").getValue();
					// When the property still equals the stored base name, the key file shipped in
					// the archive is used through its absolute path under the root directory. A
					// changed or null property value is passed on as fetchData set it.
					if(pvtKeyLocation != null && pvtKeyLocation.equals(oriPvtKeyLocation)) {
						File hostKeyFile = fileHandler.constructFileObjectFromRootDir(getOutputFolderName(), oriPvtKeyLocation);
						pvtKeyLocation = hostKeyFile.getAbsolutePath();
						ValuesEmulator.put(in, "privateKeyFileLocation", pvtKeyLocation);
					}
				}
				executeService(getServiceInterfaceName(),
						aliasSet.contains(aliasName) ? "updateUserAlias" : "createUserAlias", in,
						component, messages);
				successCount++;
			}
			catch (Exception ex) {
				// An error on one component is reported and counted without stopping the remaining
				// components.
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Writes every user alias property from the component into data, overwriting the extracted
	 * values. strictHostKeyChecking defaults to "yes" when the property or its value is null, so a
	 * component without that property is deployed with strict checking.
	 */
	protected void fetchData(ComponentConfig component, IData data) {
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "userName", component.getProperty("userName").getValue());
		IDataUtil.put(cursor, "authenticationType", component.getProperty("authenticationType").getValue());
		IDataUtil.put(cursor, "sftpServerAlias", component.getProperty("sftpServerAlias").getValue());
		
		// The password and passphrase are available only from the properties, since extract
		// removed them from the stored data.
		IDataUtil.put(cursor, "password", component.getProperty("password").getValue());
		IDataUtil.put(cursor, "privateKeyFileLocation", component.getProperty("privateKeyFileLocation").getValue());
		IDataUtil.put(cursor, "passPhrase", component.getProperty("passPhrase").getValue());
		
		IDataUtil.put(cursor, "maximumRetries", component.getProperty("maximumRetries").getValue());
		IDataUtil.put(cursor, "connectionTimeout", component.getProperty("connectionTimeout").getValue());
		IDataUtil.put(cursor, "sessionTimeout", component.getProperty("sessionTimeout").getValue());
		
		PropertyConfig hostKeyCheckingProp = component.getProperty("strictHostKeyChecking");
		String hostKeyCheckingVal = "yes";
		if(hostKeyCheckingProp != null && hostKeyCheckingProp.getValue() != null)
			hostKeyCheckingVal = hostKeyCheckingProp.getValue();
		IDataUtil.put(cursor, "strictHostKeyChecking", hostKeyCheckingVal);
		
		IDataUtil.put(cursor, "compression", component.getProperty("compression").getValue());
		IDataUtil.put(cursor, "compressionLevel", component.getProperty("compressionLevel").getValue());
		
		cursor.destroy();
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Looks the alias up by name on the SFTPClientManager singleton.
		return SFTPClientManager.getInstance().sftpUserAliasExists(assetName);
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Deletes through removeUserAlias and turns the output's "message" value into a report
		// entry for assetId.
		IData in = IDataFactory.create(new Object[][] { { "alias", assetName } });
		IData out = executeService(getServiceInterfaceName(), "removeUserAlias", in);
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
				// The data file of each selected component is always copied. The private key file
				// is copied only when the data names a non-empty one, so an alias without a key
				// file name contributes just its data file.
				if (assetNames.contains(componentName)) {
					String fileName = fileHandler.getDataFileName(componentName);
					IData data = fileHandler.getFileAsIData(dirName, fileName);
					String privateKeyFile = ValuesEmulator.getString(data, "privateKeyFileLocation");
					fileHandler.copyFile(dirName, fileName);
					if(privateKeyFile != null && privateKeyFile.length() > 0)
						fileHandler.copyFile(dirName, privateKeyFile);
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
