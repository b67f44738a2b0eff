/*
 * Extracts a server's broker transport settings from its dispatch configuration file into one
 * component config with editable properties, and applies such components back to a server on
 * deploy. Extract reads the TRANSPORTPROPERTIES block and names the component after the first
 * BROKER alias. It records endpoint values and stored passwords as properties and embeds Base64
 * keystore and truststore contents into the endpoint data before that data is archived. Deploy
 * reads the archived data per component, may write the embedded store files to disk, merges
 * property values with the remaining endpoint fields and calls the dispatcher's setBrokerSettings
 * service.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.sc.codec.Base64;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Files;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrokerDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Keys under which Base64 store contents are added to the DEFAULT_ENDPOINT data during extract
	 * and read back during deploy.
	 */
	public static final String BROKER_KEYSTORE_CONTENT = "certfileContent";
	public static final String BROKER_TRUSTSTORE_CONTENT = "truststoreContent";
	
	public static final String ENCODING = "UTF-8";
	/**
	 * Read by getBrokerSettingsAsIData and returned by getConfigFile, both resolved through the
	 * file handler's resources.
	 */
	private static final String BROKER_CONFIG_FILE = "dispatch.cnf";

	@Override
	public String getAssetImplementationType() {
		return "isbrokersettings";
	}

	@Override
	protected String getOutputFolderName() {
		return "broker";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(BROKER_CONFIG_FILE);
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> brokerCfgs = new ArrayList<ComponentConfig>();
		ComponentConfig componentConfig = null;
		int successCount = 0;
		int failCount = 0;

		// Stays null both when the file does not exist and when reading it failed.
		IData brokerIData = null;
		try {
			brokerIData = getBrokerSettingsAsIData(fileHandler);
		} catch (Exception e) {
			handleErrorOnExtract(messages, e, null);
			failCount++;
		}

		if (brokerIData != null) {

			try {
				componentConfig = createComponentConfigForBrokerSettings(fileHandler);
				// Must run before addDataToZipFile, because it adds the keystore and truststore
				// contents to brokerIData; reversing the order would archive the settings without
				// them.
				addSubstitutableParameter(componentConfig, brokerIData, fileHandler);

				// add broker settings, including keystore and truststore contents, to the archive
				addDataToZipFile(brokerIData, componentConfig.getName(), fileHandler);

				brokerCfgs.add(componentConfig);
				successCount++;
			} catch (Exception e) {
				// componentConfig is still null here if creating the component itself failed.
				handleErrorOnExtract(messages, e, componentConfig);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);

		return brokerCfgs;
	}

	/**
	 * Returns the aliasName of the first alias whose type is exactly "BROKER". It returns null
	 * when no alias data exists, when nothing matches, or when the match has no aliasName. Each
	 * cursor is destroyed right after its single read.
	 */
	private String getBrokerAlias(FileHandler fileHandler) {
		File rootDir = fileHandler.getResources().getRootDir();
		IData[] aliases = RuntimeConfiguration.getAliasesData(rootDir);
		if (aliases == null) {
			return null;
		}
		return Arrays.stream(aliases).filter(alias -> {
			IDataCursor cursor = alias.getCursor();
			String aliasType = IDataUtil.getString(cursor, "type");
			cursor.destroy();
			return "BROKER".equals(aliasType);
		}).findFirst().map(alias -> {
			IDataCursor cursor = alias.getCursor();
			String aliasName = IDataUtil.getString(cursor, "aliasName");
			cursor.destroy();
			return aliasName;
		}).orElse(null);
	}

	private ComponentConfig createComponentConfigForBrokerSettings(FileHandler fileHandler) {
		String name = getBrokerAlias(fileHandler);
		// For example, an alias "main" gives the display name "main" and a runtime name formed
		// from "Broker" and "main"; with no alias both use "DefaultEndPoint".
		String endPointName = name == null ? "DefaultEndPoint" : name;
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Broker", endPointName), getAssetImplementationType());
		componentCfg.setDisplayName(endPointName);
		// Applying these settings is flagged as needing a restart.
		addRestartParameter(componentCfg, true);
		return componentCfg;
	}

	private void addSubstitutableParameter(ComponentConfig componentConfig, IData brokerIData, FileHandler fileHandler) throws DeployerException  {

		// Walks BROKERTRANSPORTFACTORY, then ENDPOINTS, then DEFAULT_ENDPOINT; the chain assumes
		// each level is present.
		IData transFacIData = IDataUtil.getIData(brokerIData.getCursor(), "BROKERTRANSPORTFACTORY");
		IData endPointsIData = IDataUtil.getIData(transFacIData.getCursor(), "ENDPOINTS");
		IData endPointIData = IDataUtil.getIData(endPointsIData.getCursor(), "DEFAULT_ENDPOINT");
		IDataCursor endPointCursor = endPointIData.getCursor();
		
		// Both flags default to true; transformToSvcInputs reads them to decide whether the
		// embedded store contents are written out on the target.
		PropertyConfig propertyConfig = new PropertyConfig("useSourceBrokerKeystore",PropertyConfig.VALUE_TRUE,getDisplayName("useSourceBrokerKeystore"));
		componentConfig.addProperty(propertyConfig);
		
		propertyConfig = new PropertyConfig("useSourceBrokerTruststore",PropertyConfig.VALUE_TRUE,getDisplayName("useSourceBrokerTruststore"));
		componentConfig.addProperty(propertyConfig);

		String propValue = IDataUtil.getString(endPointCursor, "brokerHost");
		// A missing value becomes an empty string, so the property is still created and can be
		// substituted.
		componentConfig.addProperty(new PropertyConfig("brokerHost", propValue != null ? propValue : "", getDisplayName("brokerHost")));

		propValue = IDataUtil.getString(endPointCursor, "brokerName");
		componentConfig.addProperty(new PropertyConfig("brokerName", propValue != null ? propValue : "", getDisplayName("brokerName")));
		
		propValue = IDataUtil.getString(endPointCursor, "clientGroupName");
		componentConfig.addProperty(new PropertyConfig("clientGroupName", propValue != null ? propValue : "", getDisplayName("clientGroupName")));
		
		// The client prefix lives on the transport factory level, not on the endpoint.
		propValue = IDataUtil.getString(transFacIData.getCursor(), "CLIENTPREFIX");
		componentConfig.addProperty(new PropertyConfig("CLIENTPREFIX", propValue != null ? propValue : "", getDisplayName("CLIENTPREFIX")));

		propValue = IDataUtil.getString(endPointCursor, "brokerUser");
		componentConfig.addProperty(new PropertyConfig("brokerUser", propValue != null ? propValue : "", getDisplayName("brokerUser")));

		try {
			// Passwords come from the password manager through a handle built from the name, not
			// from the endpoint data, and are marked secure; manager failures are wrapped as
			// DeployerException.
			propValue = retrieveSecurityCredential("brokerPassword");
			propertyConfig = new PropertyConfig("brokerPassword", propValue != null ? propValue : "", getDisplayName("brokerPassword"));
			propertyConfig.setSecure(true);
			componentConfig.addProperty(propertyConfig);
		} catch (PasswordManagerException pme) {
			throw new DeployerException(pme);
		}
		propValue = IDataUtil.getString(endPointCursor, "certfile");
		componentConfig.addProperty(new PropertyConfig("certfile", propValue != null ? propValue : "", getDisplayName("certfile")));
		// Contents are embedded only for a non-empty path; a path that names no existing file adds
		// nothing and raises no error.
		if (!Strings.isEmpty(propValue)) {
			try {
				addFileContentToIData(propValue,BROKER_KEYSTORE_CONTENT, endPointIData, fileHandler);
			}catch(IOException io) {
				throw new DeployerException(io);	
			}
		}
	
		try {
		 	propValue = retrieveSecurityCredential("password");
			propertyConfig = new PropertyConfig("password", propValue != null ? propValue : "", getDisplayName("password"));
			propertyConfig.setSecure(true);
			componentConfig.addProperty(propertyConfig);
		} catch (PasswordManagerException pme) {
			throw new DeployerException(pme);
		}

		propValue = IDataUtil.getString(endPointCursor, "truststore");
		componentConfig.addProperty(new PropertyConfig("truststore", propValue != null ? propValue : "", getDisplayName("truststore")));
		if (!Strings.isEmpty(propValue)) {
			try {
				addFileContentToIData(propValue,BROKER_TRUSTSTORE_CONTENT, endPointIData, fileHandler);
			}catch(IOException io) {
				throw new DeployerException(io);	
			}
		}
		endPointCursor.destroy();
	}

	private IData getBrokerSettingsAsIData(FileHandler fileHandler) throws DeployerException {
		// Returns null when the file is absent; any failure while reading or parsing is wrapped as
		// DeployerException.
		IData brokerIData = null;
		try {
			File dispatchCnfFile = fileHandler.getResources().getConfigFile(BROKER_CONFIG_FILE);
			if (dispatchCnfFile.exists()) {
				IData dispatchIData = fileHandler.getFileAsIData(dispatchCnfFile);
				brokerIData = IDataUtil.getIData(dispatchIData.getCursor(), "TRANSPORTPROPERTIES");
			}
		} catch (Exception ex) {
			throw new DeployerException(ex);
		}
		return brokerIData;
	}

	private void addFileContentToIData(String fileName, String keyName, IData endPointIData, FileHandler fileHandler) throws IOException {
		
			// Reads the whole file, Base64-encodes it and stores the result as a UTF-8 string
			// under keyName, replacing any earlier value for that key.
			File file = new File(fileName);
			// A relative path is resolved against the server root before its existence is checked.
			if(!file.isAbsolute()) {
				file = new File(fileHandler.getResources().getRootDir().getAbsolutePath(), fileName);
			}
			if(file.exists()) {
			
				byte[] fileAsBytes = Files.readFully(file);
				IDataUtil.put(endPointIData.getCursor(), keyName, new String(Base64.encode(fileAsBytes), ENCODING));
			}
	}
	
	/**
	 * Reverses addFileContentToIData. Nothing is written when the key is missing or empty. A
	 * relative path is resolved against the running server's root rather than the extract-side
	 * file handler, and the decoded bytes are written to the file, creating or replacing it. IO
	 * failures are wrapped with a message naming the key and path.
	 */
	public void writeIDataToFile(String fileName, String keyName, IData endPointIData) throws DeployerException {
		String base64Str = IDataUtil.getString(endPointIData.getCursor(), keyName);
		try {
		if (!Strings.isEmpty(base64Str)) {
				byte[] ksAsBase64Bytes = base64Str.getBytes(ENCODING);
				File file = new File(fileName);
				if (!file.isAbsolute()) {
					file = new File(Server.getResources().getRootDir().getAbsolutePath(), fileName);
				}

				Files.write(file, Base64.decode(ksAsBase64Bytes));
			}
	}
	catch(IOException io) {
		throw new DeployerException("Couldn't write contents of " + keyName + " to " + fileName + ", " + io.getMessage(), io);
	}
 }
	
	/**
	 * Unlike writeIDataToFile, this writes only when the target file already exists, and IO
	 * failures are thrown unwrapped.
	 */
	public void writeIDataToFileDeprecated(String fileName, String keyName, IData endPointIData) throws IOException {
		String base64Str = IDataUtil.getString(endPointIData.getCursor(), keyName);
		byte[] ksAsBase64Bytes = base64Str.getBytes(ENCODING);
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(Server.getResources().getRootDir().getAbsolutePath(), fileName);
		}
		if (file.exists()) {
			Files.write(file, Base64.decode(ksAsBase64Bytes));
		}

	}
	
	/**
	 * Builds the dispatcher's password handle for the given name and resolves it to the stored
	 * value.
	 */
	private String retrieveSecurityCredential(String whichPassword) throws PasswordManagerException {
		String passwordHandle = Configurator.constructPasswordHandle(whichPassword);
		return DeployerUtils.retrievePasswordFromHandle(passwordHandle);
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		for (ComponentConfig component : components) {
			try {
				// Loads the settings archived during extract from the "broker" output folder for
				// this component.
				IData acdlBrokerIData = getIDataFromComponent(component, fileHandler, dirNm);
				IData newBrokerIData = transformToSvcInputs(component, acdlBrokerIData);
				executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), newBrokerIData, component, messages);				
				successCount++;
			} catch (Exception e) {
				handleErrorOnDeploy(messages, e, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Copies every component property into the service input under its own name, including the two
	 * use-source flags and the passwords. Store files are written as a side effect when the
	 * certfile or truststore property is reached. The path used is the one in the archived
	 * endpoint data, not the property value. So if certfile was changed to a new path but the
	 * archive holds "config/ks.jks", the content goes to config/ks.jks under the server root while
	 * the service receives the new path.
	 */
	private IData transformToSvcInputs(ComponentConfig component, IData acdlBrokerIData) throws DeployerException {
		
		IDataCursor acdlCursor = acdlBrokerIData.getCursor();
		IData outBrokerIData = IDataFactory.create();
		IDataCursor outCursor = outBrokerIData.getCursor();

		
		IData transFacIData = IDataUtil.getIData(acdlBrokerIData.getCursor(), "BROKERTRANSPORTFACTORY");
		IData endPointsIData = IDataUtil.getIData(transFacIData.getCursor(), "ENDPOINTS");
		IData endPointIData = IDataUtil.getIData(endPointsIData.getCursor(), "DEFAULT_ENDPOINT");
		IDataCursor endPointCursor = endPointIData.getCursor();
		
		List<PropertyConfig> properties = component.getProperties();
		
		for (PropertyConfig propertyConfig : properties) {
			
			IDataUtil.put(outCursor, propertyConfig.getName(), propertyConfig.getValue());
			if("certfile".equals(propertyConfig.getName())){	
				
				String ksLocation = IDataUtil.getString(endPointCursor,"certfile");
				if(!Strings.isEmpty(ksLocation)) {
					
					// Expects the flag property added during extract; only the exact VALUE_TRUE
					// value triggers the write.
					String useSourceBrokerKeystore = component.getProperty("useSourceBrokerKeystore").getValue();
					if(PropertyConfig.VALUE_TRUE.equals(useSourceBrokerKeystore)) {
						writeIDataToFile(ksLocation,BROKER_KEYSTORE_CONTENT, endPointIData);
					}	
				}
			}
			else if("truststore".equals(propertyConfig.getName())) {
				String tsLocation = IDataUtil.getString(endPointCursor,"truststore");
				if(!Strings.isEmpty(tsLocation)) {
					
					String useSourceBrokerTruststore = component.getProperty("useSourceBrokerTruststore").getValue();
					if(PropertyConfig.VALUE_TRUE.equals(useSourceBrokerTruststore)) {
						writeIDataToFile(tsLocation,BROKER_TRUSTSTORE_CONTENT, endPointIData);
					}
				}
			}
		}
		
		// These endpoint fields are not exposed as properties, so they pass from the archive to
		// the service unchanged.
		IDataUtil.put(outCursor, "isClientPrefixShared", IDataUtil.getString(endPointCursor, "isClientPrefixShared"));
		IDataUtil.put(outCursor, "clientAuth", IDataUtil.getString(endPointCursor, "clientAuth"));
		IDataUtil.put(outCursor, "certfileType", IDataUtil.getString(endPointCursor, "certfileType"));
		IDataUtil.put(outCursor, "truststoreType", IDataUtil.getString(endPointCursor, "truststoreType"));
		IDataUtil.put(outCursor,  "dname", IDataUtil.getString(endPointCursor, "dname"));
		
		// Any value other than exactly "true", including a missing one, is sent as "false".
		String isEncrypted = IDataUtil.getString(endPointCursor, "isEncrypted");
		if("true".equals(isEncrypted)) {
			IDataUtil.put(outCursor, "isEncrypted", "true");
		}
		else{
			IDataUtil.put(outCursor, "isEncrypted" , "false");
		}
		// Read from the transport factory level, like CLIENTPREFIX.
		IDataUtil.put(outCursor, "BROKERCONFIGURATION", IDataUtil.getString(transFacIData.getCursor(), "BROKERCONFIGURATION"));
		endPointCursor.destroy();
		outCursor.destroy();
		acdlCursor.destroy();
		return outBrokerIData;
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.dispatcher";
	}
	
	@Override
	protected String getAddOrUpdateServiceName() {
		return "setBrokerSettings";
	}
	
	@Override
	protected boolean assetExists(String assetName) {
		return Configurator.isBrokerConfigured();
	}
	
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		if(Configurator.isBrokerConfiguredPersisted()) {
			 IData inData = executeService(getServiceInterfaceName(), "getBrokerSettings", IDataFactory.create());
			 IDataUtil.put(inData.getCursor(), "BROKERCONFIGURATION", "false");
			 executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), inData);
			 addDeleteMessage(messages, DeployerUtils.formatMessage("disableBrokerSettings"), assetId);
		}
		else{
			addDeleteMessage(messages, DeployerUtils.formatMessage("disableBrokerSettings"), DeployerUtils.formRuntimeComponentName("Broker", assetName));
		}	
	}

}
