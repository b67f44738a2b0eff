package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesEncryptor;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A {@code MessagingDynamicVariablesProcessor} is a processor for processing messaging configurations.
 * <pre>
 * 
 * The {@code Properties} instance is expected to have the following fields for {@code UM} alias types:
 * ALIAS_NAME.type - the type of the alias to create or update: <b>UM</b> to create/update 
 *                      an UM alias
 * ALIAS_NAME.user - the alias user name
 * ALIAS_NAME.password - the user password
 * ALIAS_NAME.url - an UM server URL
 * ALIAS_NAME.default - when present, sets this alias as the default one
 * 
 * The {@code Properties} instance is expected to have the following fields for {@code BROKER} alias types:
 * ALIAS_NAME.type - the type of the alias to create or update: <b>BROKER</b> to create/update 
 *                                      a BROKER alias
 * ALIAS_NAME.user - the user name for the broker
 * ALIAS_NAME.password - the password for the broker
 * ALIAS_NAME.keystorePassword - the broker keystore password
 * ALIAS_NAME.CLIENTPREFIX - the broker client prefix
 * ALIAS_NAME.default - when present, sets this alias as the default one
 * 
 * Any other key is set on the field of the same name in the alias configuration.
 * </pre>
 */
public class MessagingDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	/**
	 * The constant MESSAGING_CONFIG_FILE specifies the configuration file path containing
	 * UM/Messaging alias data.
	 */
	private static final String MESSAGING_CONFIG_FILE = "messaging.cnf";

	/**
	 * The constant DISPATCH_CONFIG_FILE specifies the configuration file path containing
	 * the Broker dispatch data.
	 */
	private static final String DISPATCH_CONFIG_FILE = "dispatch.cnf";
	
	/**
	 * The value to use to specify password fields.
	 */
	private static final String PASSWORD_KEY = "password";
	
	/**
	 * The name for keystorePassword.
	 */
	private static final String KEYSTORE_PSW_KEY = "keystorePassword";
	
	/**
	 * The constant ARRAY_KEY represents the array key in the config file.
	 */
	private static final String ARRAY_KEY = "Configuration";
	
	/**
	 * The constant RECORD_KEY represents the record key in the config file
	 */
	private static final String RECORD_KEY = "aliasName";
	
	/**
	 * The name for type.
	 */
	private static final String TYPE_KEY = "type";
	
	/**
	 * The constant for user.
	 */
	private static final String USER_KEY = "user";
	
	/**
	 * The constant for URL.
	 */
	private static final String URL_KEY = "url";
	
	/**
	 * The password handle for the broker alias.
	 */
	private static final String BROKER_PSW_HANDLE_KEY = "handle";
	
	/**
	 * The key for the default alias.
	 */
	private static final String DEFAULT_ALIAS_KEY = "defaultAlias";
	
	/**
	 * The default alias.
	 */
	private static final String DEFAULT_KEY = "default";
	
	private static final String LOCAL_UM_HANDLE_INFIX = ".WmMessagingAlias.";
	
	private static final String DEFAULT_BROKER_PSW_HANDLE = "wm.is.admin.brokerTransport.client.default";
	
	private static final String BROKER_KEYSTORE_PW_HANDLE_PREFIX = "wm.is.admin.messagingConnectionAlias.";
	
	/**
	 * The constant type for UM.
	 */
	private static final String UM_TYPE = "UM";
	
	/**
	 * The constant type for Broker.
	 */
	private static final String BROKER_TYPE = "BROKER";

	/**
	 * The DES type.
	 */
	private static final String DES_TYPE = "DES";
	
	/**
	 * The LOCAL type.
	 */
	private static final String LOCAL_TYPE = "LOCAL";
	
	@Override
	public String getType() {
		return "messaging";
	}

	/**
	 * Returns the property type which is passowrd field. The passowrd field is not used in
	 * {@code MessagingDynamicVariablesProcessor}, so a instance of {@code Properties} is
	 * returned.
	 *
	 * @return Instance of {@link Properties} which has the value of password fields.
	 */
	@Override
	protected Properties getPasswordFields() {
		return new Properties();
	}
	
	/**
	 * Processes the messaging configuration.
	 *
	 * @param p Instance of {@link Properties} to process for messaging configuration.
	 * @throws DynamicVariablesException if any error occurs
	 */
	@Override
	public void process(Properties p) throws DynamicVariablesException {
		// Get all the messaging aliases from the properties
		Map<String, Properties> messagingProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> messaging = messagingProperties.keySet();
		
		// Get the configuration file
		File config = new File(Server.getConfDir(), MESSAGING_CONFIG_FILE);
		
		// Check configuration file for validity and recreate if necessary
		checkAndRecreateFile(config);
		
		// Load the messaging configuration
		IData root = loadMessagingConfig(config);
		IDataCursor cursor = root.getCursor();
		IData[] aliases = null;
	
		if (cursor.first(ARRAY_KEY)) {
			aliases = ((IData[]) cursor.getValue());
		}
  
		// Each alias either only sets the default, updates an existing record or is appended;
		// appending replaces the local array, so later lookups in this loop also see aliases
		// created earlier in the same run.
		for (String msg : messaging) {
			IData data = findMessagingAlias(aliases, msg);
			Properties aliasProps = messagingProperties.get(msg);
			// A "default" key with a type still goes on to create or update the alias; if several
			// aliases carry it, the one processed last wins.
			if (aliasProps.containsKey(DEFAULT_KEY)) {
				setDefaultAlias(cursor, msg);
				// Without a type, the alias only sets the default and is not created or updated
				if (!aliasProps.containsKey(TYPE_KEY)) {
					continue;
				}
			}
			if (data != null) {
				// There already is an entry present for this messaging key. Just update the properties.
				updateExistingAlias(data, messagingProperties, msg);
			} else {
				// Doesn't exist, create a new alias
				aliases = createNewAlias(aliases, msg, aliasProps, config);
			}
		}
		// The array is written back only if the key existed when the file was loaded;
		// createEmptyConfig always inserts it, so a file made here keeps its new aliases.
		if (cursor.first(ARRAY_KEY)) {
			cursor.setValue(aliases);
		}
		cursor.destroy();
		save(root, config);
	}
	
	/**
	 * Sets the default alias to the given name. If the {@code defaultAlias} key is not found
	 * within the root cursor, it's inserted after the current cursor position.
	 * Otherwise, just sets the value of the current key. In both the cases, the supplied name is
	 * set as the value of the key.
	 * 
	 *
	 * @param rootCursor Instance of {@link IDataCursor} to where the {@code defaultAlias} key is expected.
	 * @param aliasName The value to which {@code defaultAlias} key has to be set.
	 */
	private void setDefaultAlias(IDataCursor rootCursor, String aliasName) {
		if (rootCursor.first(DEFAULT_ALIAS_KEY)) {
			rootCursor.setValue(aliasName);
		} else {
			rootCursor.insertAfter(DEFAULT_ALIAS_KEY, aliasName);
		}
	}
	
	/**
	 * Replaces dynamic variable and sets it in the messaging configuration corresponding
	 * to the alias.
	 * 
	 * @param type Type of messaging configuration alias.
	 * @param key The key which corresponds to the messaging configuration that needs to be processed.
	 * @param alias The alias for the messaging configuration.
	 * @param msgingCursor Instance of {@link IDataCursor} at the location where key is
	 * 		  expected. If the key value is found, the section containing the value is altered.
	 * @param aliasProps Instance of {@link Properties} to process for the messaging configuration.
	 * @throws DynamicVariablesException if any error occurs
	 */
	private void processKey(String type, String key, String alias, IDataCursor msgingCursor, Properties aliasProps) throws DynamicVariablesException {
		String resolvedVariable = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(key));
		if (type.equals(BROKER_TYPE)) {
			if (key.equals(PASSWORD_KEY) && msgingCursor.first("brokerPassword")) {
				String handle = getBrokerHandle(msgingCursor);
				setPassword(handle, resolvedVariable);
			} else if (key.equals(USER_KEY) && msgingCursor.first("brokerUser")) {
				String user = resolvedVariable;
				msgingCursor.setValue(user);
			} else if (key.equals(KEYSTORE_PSW_KEY) && msgingCursor.first(PASSWORD_KEY)) { 
				String handle = BROKER_KEYSTORE_PW_HANDLE_PREFIX + alias;
				setPassword(handle, resolvedVariable);
			}
		} else if (type.equals(UM_TYPE)) {
			if (key.equals(PASSWORD_KEY) && msgingCursor.first("umPassword")) {
				String handle = getUMPasswordHandle(alias);
				setPassword(handle, resolvedVariable);
			} else if (key.equals(USER_KEY) && msgingCursor.first("umUser")) {
				String user = resolvedVariable;
				msgingCursor.setValue(user);
			} else if (key.equals(URL_KEY) && msgingCursor.first("um_rname")) {
				String url = resolvedVariable;
				msgingCursor.setValue(url);
			} 
		}
		
		// After the type-specific branch the same key is also written to a field of its own name
		// when one exists; otherwise error 22 is logged. This also happens for keys the branch
		// already handled, except the Broker user password, whose same-named field holds the
		// keystore password.
		if (type.equals(BROKER_TYPE) && key.equals(PASSWORD_KEY)) {
			// The Broker user password is kept only in the password store
		} else if (msgingCursor.first(key)) {
			msgingCursor.setValue(resolvedVariable);
		} else {
			DynamicVariablesLogger.logError(22, new Object[] { alias, key });
		}
	}
	
	/**
	 * Update the existing alias with values from input properties.
	 * 
	 * @param data The instance of {@link IData} to process for messaging configuration.
	 * @param messagingProperties Map containing input messaging properties. The key corresponds to
	 * 		  messaging configuration name to process for, the value containing the new values.
	 * @param alias The messaging configuration name to process.
	 * @throws DynamicVariablesException if any error occurs
	 */
	private void updateExistingAlias(IData data, Map<String, Properties> messagingProperties, String alias) throws DynamicVariablesException {
		String type = "";
		IDataCursor msgingCursor = data.getCursor();
		if (msgingCursor.first(TYPE_KEY)) {
			type = (String) msgingCursor.getValue();
		}
		Properties aliasProps = messagingProperties.get(alias);
		Set<Object> keys = aliasProps.keySet();
		for (Object k : keys) {
			String key = (String) k;
			// if the type is DES or LOCAL, the user can be skipped
			if (key.equals(USER_KEY) && (type.equals(DES_TYPE) || type.equals(LOCAL_TYPE)))
			{
				continue;
			}
			processKey(type, key, alias, msgingCursor, aliasProps);
		}
		
		// Updating a Broker alias also rewrites the dispatch file so that its default endpoint
		// matches the new values.
		if(BROKER_TYPE.equals(type))
		{
			processDispatch(aliasProps);		
		}
		
		msgingCursor.destroy();
	}
	
	/**
	 * Creates a new messaging configuration alias.
	 * 
	 * @param aliases Array of IData containing names of the aliases. 
	 * @param alias The messaging configuration name to process for.
	 * @param aliasProps Instance of {@link Properties} to process for messaging configuration.
	 * @param config Configuration file to update new configuration property.
	 * @return Array of IData containing names of the updated aliases. 
	 * @throws DynamicVariablesException if any error occurs
	 */
	private IData[] createNewAlias(IData[] aliases, String alias, Properties aliasProps, File config) throws DynamicVariablesException {
		String aliasType = (String) aliasProps.get(TYPE_KEY);
		
		
		// A missing or empty type defaults to UM, and it is written back so that later steps see
		// the type.
		if (aliasType == null || "".equals(aliasType)) {
			aliasType = UM_TYPE;
			aliasProps.put(TYPE_KEY, aliasType);
		}
		
		// Any type other than UM or BROKER is rejected with message 36 before anything is written.
		if (!(UM_TYPE.equals(aliasType) || BROKER_TYPE.equals(aliasType))) {
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(36, new Object[] { alias }));
		}
		
		if (UM_TYPE.equals(aliasType)) {
			return processNewUMAlias(aliases, alias, aliasProps, config);
		} else if (BROKER_TYPE.equals(aliasType)) {
			return processNewBrokerAlias(aliases, alias, aliasProps, config);
		}
		
		return aliases;
	}
	
	/**
	 * Finds the messaging configuration alias property.
	 * 
	 * @param aliases Array of IData containing names of the aliases. 
	 * @param name Name of the messaging configuration alias to find for.
	 * @return IData instance containing the messaging configuration property.
	 */
	private IData findMessagingAlias(IData[] aliases, String name) {
		if (aliases == null)
			return null;
		
		IData aliasData = null;
		IDataCursor c;
		for (IData alias : aliases) {
			c = alias.getCursor();
			if (c.first(RECORD_KEY)) {
				String aliasName = (String) c.getValue();
				// Names are matched exactly and case-sensitively, and the first record with that
				// name is returned. Records without an alias name are skipped.
				if (aliasName.equals(name)) {
					aliasData = alias;
					c.destroy();
					break;
				}
			}
			c.destroy();
		}
		
		return aliasData;
	}
	
	/**
	 * Check if an alias of type Broker currently exists.
	 * 
	 * @param aliases List containing aliases of messaging configurations. 
	 * @return IData instance containing the messaging configuration property if present.
	 */
	private IData checkBrokerSingleton(List<IData> aliases) {
		// Returns the first record whose type is exactly "BROKER", or null. Records without a type
		// do not count.
		return aliases.stream().filter(alias -> {
			IDataCursor aliasCursor = alias.getCursor();
			if (aliasCursor.first(TYPE_KEY)) {
				String typeName = (String) aliasCursor.getValue();
				if (typeName.equals(BROKER_TYPE)) {
					aliasCursor.destroy();
					return true;
				}
			}
			
			aliasCursor.destroy();
			return false;
		}).findFirst().orElse(null);
	}
	
	/**
	 * Processes new Broker alias.
	 * 
	 * @param aliases Array of IData containing names of the aliases. 
	 * @param aliasName The messaging configuration name to process for.
	 * @param aliasProps Instance of {@link Properties} to process for messaging configuration.
	 * @param config Configuration file to update new configuration property.
	 * @return Array of IData containing names of the updated aliases. 
	 * @throws DynamicVariablesException if any error occurs
	 */
	private IData[] processNewBrokerAlias(IData[] aliases, String aliasName, Properties aliasProps, File config) throws DynamicVariablesException {
		DynamicVariablesConfig varConfig = new DynamicVariablesConfig(config);
		varConfig.setTemplateFileName("Messaging_Broker_Template.xml");
		
		varConfig.setArrayKey(ARRAY_KEY);
		
		IData templateData = getTemplateRecordData(varConfig);
		List<IData> arrayData = new ArrayList<>();
		if (aliases != null) {
			arrayData = Arrays.stream(aliases).collect(Collectors.toList());
			// Only one Broker alias may exist, so creating a second one fails, whatever its name.
			if (checkBrokerSingleton(arrayData) != null) {
				throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(37, new Object[] {aliasName}));
			}
		}
		
		// The alias name is placed in the properties so that template substitution and the error
		// log in processValues can use it.
		aliasProps.put(RECORD_KEY, aliasName);
		
		IData resultData = DynamicVariablesHelper.substituteRequiredValues(templateData, aliasProps);
		IDataCursor dataCursor = resultData.getCursor();

		// The input key "user" is stored under the configuration key "brokerUser"
		if (aliasProps.getProperty(USER_KEY) != null) {
			// The input "user" key is renamed so that processValues writes it to the "brokerUser"
			// field; getAuthType still sees "brokerUser" and reports "basic".
			aliasProps.put("brokerUser", DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(USER_KEY)));
			aliasProps.remove(USER_KEY);
		}
		if (aliasProps.getProperty(PASSWORD_KEY) != null) { // process broker password and store in passstore
			// The Broker password handle is always the shared default handle, and it is recorded
			// only when the template has a handle field. The password is dropped otherwise.
			if (dataCursor.first(BROKER_PSW_HANDLE_KEY)) {
				String handle = DEFAULT_BROKER_PSW_HANDLE;
				setPassword(handle, DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(PASSWORD_KEY)));
				dataCursor.setValue(handle);
			}
			aliasProps.remove(PASSWORD_KEY);
		}
		if (aliasProps.getProperty(KEYSTORE_PSW_KEY) != null) { // process keystore password and store in passstore
			String handle = BROKER_KEYSTORE_PW_HANDLE_PREFIX + aliasName;
			setPassword(handle, DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(KEYSTORE_PSW_KEY)));
			aliasProps.remove(KEYSTORE_PSW_KEY);
		}
		dataCursor.destroy();
		
    	// process the rest of the values so as to replace all the variables
		processValues(resultData, aliasProps);
		
		// A new Broker alias also rebuilds the default endpoint in the dispatch file; this runs
		// after the renames, so the auth type is worked out from "brokerUser".
		processDispatch(aliasProps);
		
		arrayData.add(resultData);
		return arrayData.toArray(new IData[0]);
	}
	
	/**
	 * Creates the dispatch file from the dispatch template.
	 * 
	 * @param dispatchFile File to write the broker dispatch configuration to.
	 */
	private void createEmptyDispatch(File dispatchFile) throws DynamicVariablesException {		
		IData templateData = getIDataTemplate("Messaging_Dispatch_Template.xml");
		save(templateData, dispatchFile);
	}
	
	/**
	 * Process Broker dispatch configuration in the config directory.
	 * 
	 * @param aliasProps Instance of {@link Properties} to process for dispatch configuration properties.
	 */
	private void processDispatch(Properties aliasProps) throws DynamicVariablesException {
		// Get configuration file
		File dispatchFile = new File(Server.getConfDir(), DISPATCH_CONFIG_FILE);
		
		// A missing dispatch file is first created from the template so that the read below always
		// has the expected structure.
		if(!dispatchFile.exists())
		{
			createEmptyDispatch(dispatchFile);
		}
		
		IDataXMLCoder coder = new IDataXMLCoder();
		
		IData dispatchConfig = null;
		
		try 
		{
			dispatchConfig = coder.readFromFile(dispatchFile);
			
			IData dispatchTemplateData = getIDataTemplate("Messaging_Dispatch_Template.xml");
			
			IDataCursor dispatchTemplateCursor = dispatchTemplateData.getCursor();
			IDataCursor configCursor = dispatchConfig.getCursor();
			
			dispatchTemplateCursor.first("TRANSPORTPROPERTIES");
			configCursor.first("TRANSPORTPROPERTIES");
			
			IData transportTemplateProperties = (IData)dispatchTemplateCursor.getValue();
			IData transportPropertiesConfig = (IData)configCursor.getValue();
			
			IDataCursor transportTemplateCursor = transportTemplateProperties.getCursor();
			IDataCursor transportCursorOriginal = transportPropertiesConfig.getCursor();
			
			transportTemplateCursor.first("BROKERTRANSPORTFACTORY");
			transportCursorOriginal.first("BROKERTRANSPORTFACTORY");
			
			IData brokerTemplateFactory = (IData)transportTemplateCursor.getValue();
			IData brokerFactoryOriginal = (IData)transportCursorOriginal.getValue();
			
			IDataCursor brokerTemplateFactoryCursor = brokerTemplateFactory.getCursor();
			IDataCursor brokerFactoryCursorOriginal = brokerFactoryOriginal.getCursor();
			
			// The client prefix is overwritten even when the input has none, in which case the
			// resolved value is written as it is.
			brokerFactoryCursorOriginal.first("CLIENTPREFIX");
			brokerFactoryCursorOriginal.setValue(DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty("CLIENTPREFIX")));
			
			brokerTemplateFactoryCursor.first("ENDPOINTS");
			brokerFactoryCursorOriginal.first("ENDPOINTS");
				
			IData endpointsTemplate = (IData)brokerTemplateFactoryCursor.getValue();
			IData endpointsOriginal = (IData)brokerFactoryCursorOriginal.getValue();
			
			IDataCursor endpointsTemplateCursor = endpointsTemplate.getCursor();
			IDataCursor endpointsCursorOriginal = endpointsOriginal.getCursor();
			
			endpointsTemplateCursor.first("DEFAULT_ENDPOINT");
			endpointsCursorOriginal.first("DEFAULT_ENDPOINT");
					
			IData defaultEndpointTemplate = (IData)endpointsTemplateCursor.getValue();
			
			// The default endpoint is built fresh from the template, filled from the alias
			// properties, and replaces the stored one completely.
			processValues(defaultEndpointTemplate, aliasProps);
			
			// here we should replace all the placeholder values with empty strings so as to avoid having unsubstituted variables in dispatch.cnf
			setEmptyValues(defaultEndpointTemplate);
			
			IDataCursor defaultEndpointCursor = defaultEndpointTemplate.getCursor();
				
			defaultEndpointCursor.first("clientAuth");
			defaultEndpointCursor.setValue(getAuthType(aliasProps));
				
			defaultEndpointCursor.first("CLIENTS");
			// The endpoint's client list is always reset to the server's default Broker clients.
			defaultEndpointCursor.setValue(Configurator.createDefaultBrokerClients());
				
			endpointsCursorOriginal.setValue(defaultEndpointTemplate);
			save(dispatchConfig, dispatchFile);
		} 
		catch (IOException e) 
		{
			throw new DynamicVariablesException(e);
		}
	}
	
	/**
	 * Replaces all unsubstituted placeholder values (enclosed in %) in the configuration with empty strings.
	 * 
	 * @param resultData IData representing new configuration.
	 */
	private void setEmptyValues(IData resultData) {
		IDataCursor dataCursor = resultData.getCursor();
		
		while (dataCursor.next()) {
			if(dataCursor.getValue() instanceof String) {
				String value = (String) dataCursor.getValue();
				if (value.startsWith("%") && value.endsWith("%")) {
					dataCursor.setValue("");
				}
			}
		}
		
		dataCursor.destroy();
	}
	
	/**
	 * Returns autentication type for broker alias configuration.
	 * 
	 * @param aliasProps aliasProps properties corresponding to a broker alias configuration.
	 * @return "ssl", "basic" or "none".
	 */
	private String getAuthType(Properties aliasProps) {
		// Certificate-based auth takes priority: "certfile" gives "ssl" even if a user is also
		// present.
		String type = "none";
		
		if (aliasProps.containsKey("certfile")) {
			type = "ssl"; 
		} else if (aliasProps.containsKey("user") || aliasProps.containsKey("brokerUser")) {
			type = "basic"; 
		}
		
		return type;
	}
	
	/**
	 * Creates new alias for a UM server.
	 * 
	 * @param aliases Array of IData containing names of the aliases. 
	 * @param aliasName The messaging configuration name to process for.
	 * @param aliasProps Instance of {@link Properties} to process for messaging configuration.
	 * @param config Configuration file to update new configuration property.
	 * @return Array of IData containing names of the updated aliases. 
	 * @throws DynamicVariablesException if any error occurs
	 */
	private IData[] processNewUMAlias(IData[] aliases, String aliasName, Properties aliasProps, File config) throws DynamicVariablesException {
		DynamicVariablesConfig varConfig = new DynamicVariablesConfig(config);
		varConfig.setTemplateFileName("Messaging_UM_Template.xml");
		
		varConfig.setArrayKey(ARRAY_KEY);
		
		IData templateData = getTemplateRecordData(varConfig);
		
		List<IData> arrayData = aliases == null ? new ArrayList<>() : Arrays.stream(aliases).collect(Collectors.toList());

		aliasProps.put(RECORD_KEY, aliasName);
		
		IData resultData = DynamicVariablesHelper.substituteRequiredValues(templateData, aliasProps);
		
		String userName = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(USER_KEY));
		if (userName != null) {
			aliasProps.put("umUser", userName);
		}
		// The user, password and url keys are removed after being mapped so that processValues
		// does not look for them as fields of the same name and log them as missing.
		aliasProps.remove(USER_KEY);
		
		IDataCursor dataCursor = resultData.getCursor();
 		if (dataCursor.first("umPassword")) {
 			String password = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(PASSWORD_KEY));
 			// The password goes to the password store under the per-alias handle, and only a mask
 			// is written into the configuration file.
 			if (password != null) {
 				String handle = getUMPasswordHandle(aliasName);
 				setPassword(handle, password);
 				// The mask is written only when a password was given; without one the template
 				// value is left as it is.
 				dataCursor.setValue("*****");
 			}
 		}
 		aliasProps.remove(PASSWORD_KEY);
		
		String url = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(URL_KEY));
		if (dataCursor.first("um_rname")) {
			dataCursor.setValue(url);
		}
		aliasProps.remove(URL_KEY);
		
		// process the rest of the values so as to replace all the variables
		processValues(resultData, aliasProps);
		
		arrayData.add(resultData);
		return arrayData.toArray(new IData[0]);
	}
	
	/**
	 * Process properties and set their values in resultData.
	 * 
	 * @param resultData IData representing new configuration.
	 * @param aliasProps Instance of {@link Properties} to process for messaging configuration.
	 */
	private void processValues(IData resultData, Properties aliasProps) {
		IDataCursor dataCursor = resultData.getCursor();
		Object keyObject;
		String key;
		for (Object element : aliasProps.keySet()) {
			keyObject = element;
			key = (String) keyObject;
  
			if (dataCursor.first(key)) {
				dataCursor.setValue(DynamicVariablesHelper.replaceDynamicVariable((String) aliasProps.get(key)));
			} else {
				// there isn't key in the current cursor
				DynamicVariablesLogger.logError(22, new Object[] { aliasProps.get(RECORD_KEY), key });
			}
		}
		dataCursor.destroy();
	}
	
	/**
	 * Returns the password handle for a UM alias.
	 * 
	 * @param alias Alias name corresponding to the UM configuration.
	 * @return Password handle.
	 */
	private String getUMPasswordHandle(String alias) {
		// For example, alias "a1" gives the handle "wm.is.admin.WmMessagingAlias.a1".
		return "wm.is.admin" + LOCAL_UM_HANDLE_INFIX + alias;
	}
		
	/**
	 * The method returns the broker password handle, if present. Otherwise returns the default password
	 * handle wm.is.admin.brokerTransport.client.default.
	 *
	 * @param cursor Instance of {@link IDataCursor}.
	 * @return String representing the password handle.
	 */
	private String getBrokerHandle(IDataCursor cursor) {
		String handle = null;
		// A record without a handle value falls back to the shared default Broker handle.
		if (cursor.first(BROKER_PSW_HANDLE_KEY)) {
			handle = (String) cursor.getValue();
		}
		if (handle == null) {
			handle = DEFAULT_BROKER_PSW_HANDLE;
		}
		return handle;
	}
	
	/**
	 * Store the given password in secure password store.
	 *
 	 * @param handle Handle to which the password needs to be stored.
	 * @param password Password to be stored.
	 * @throws DynamicVariablesException if any error occurs
	 */
	private void setPassword(String handle, String password) throws DynamicVariablesException {
    	String pswd = DynamicVariablesHelper.replaceDynamicVariable(password);
    	try {
    		// Values already encrypted are decrypted first, so the password store always receives
    		// the plain value.
    		if(DynamicVariablesEncryptor.instance().isEncrypted(pswd)) {
    			pswd = DynamicVariablesEncryptor.instance().decryptData(pswd);
    		}
			dynamicVariablesEncryptor.updatePasswordInPassMan(handle, pswd);
		} catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
	}
	
	@Override
	public Properties getTemplateProperties() {
		Properties prop = new Properties();
		
		try {
			File config = new File(Server.getConfDir(), MESSAGING_CONFIG_FILE);
			IData data = loadMessagingConfig(config);

			IData[] aliases = null;
			IDataCursor cursor = data.getCursor();
			if (cursor.first(ARRAY_KEY)) {
				aliases = ((IData[])cursor.getValue());
			}
			
			if (aliases != null) {
				for (IData alias : aliases) {
					getAliasTemplate(alias, prop);
				}
			}

			if (cursor.first(DEFAULT_ALIAS_KEY)) {
				String defaultAlias = (String)cursor.getValue();
				// The default alias is exported as a key such as "messaging.<alias>.default=true",
				// which process reads back as a "default" key.
				prop.put(getType() + "." + defaultAlias + "." + DEFAULT_KEY, Boolean.toString(true));
			}
			cursor.destroy();
		}catch(Exception e) {
			DynamicVariablesLogger.logError(9999, e);
		}
		
		return prop;
	}
	
	/**
	 * Adds the type of the given alias to the template properties, unless it is a DES or LOCAL alias.
	 * 
	 * @param alias IData representing an alias.
	 * @param prop Instance of {@link Properties}.
	 */
	private void getAliasTemplate(IData alias,Properties prop) {
		
		IDataCursor aliasCursor = alias.getCursor();
		
		String key = getType();
		if (aliasCursor.first(RECORD_KEY)) {
			key += "."+aliasCursor.getValue();
		
			String propKey = key+".";
			if (aliasCursor.first(TYPE_KEY)) {
				String type = (String)aliasCursor.getValue();
				// DES and LOCAL aliases are left out, so an exported template never tries to
				// update them by type.
				if (!DES_TYPE.equals(type) && !LOCAL_TYPE.equals(type)) {
					prop.put(propKey + TYPE_KEY, type==null?"":type);
				}
			}
			aliasCursor.destroy();
		}
	}
	
	/**
	 * Returns a map whose key is the property name in the messaging configuration and the value
	 * is the template property name used by the getTemplateProperties method.
	 */
	@Override
	public Map<String, String> getTemplatePropertyMappings() {
		Map<String, String> propertyMap = new HashMap<>();
		
		propertyMap.put("brokerUser", USER_KEY);
		propertyMap.put("brokerPassword", PASSWORD_KEY);
		// The configuration's own "password" field holds the Broker keystore password, not the
		// user password.
		propertyMap.put(PASSWORD_KEY, KEYSTORE_PSW_KEY);
		propertyMap.put("umPassword", PASSWORD_KEY);
		propertyMap.put("umUser", USER_KEY);
		propertyMap.put("um_rname", URL_KEY);
		
		return propertyMap;
	}

	/**
	 * Loads the messaging configuration file.
	 * 
	 * @param root File to load the messaging configuration.
	 * @return IData instance containing the configuration property if present.
	 * @throws DynamicVariablesException if any error loading the document.
	 */
	private IData loadMessagingConfig(File root) throws DynamicVariablesException {
		IDataXMLCoder coder = new IDataXMLCoder();

		try {
			IData data = coder.readFromFile(root);
			return data;
		} catch (Exception ex) {
			throw new DynamicVariablesException(ex);
		}
	}
	
	@Override
	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
		IData data = IDataFactory.create();
		
		IDataCursor arrayCursor = data.getCursor();
		
		// The array key is created with a null value so that process finds it and can write the
		// first aliases into it.
		arrayCursor.insertAfter(ARRAY_KEY, null);
		
		save(data, cfgFile);
	}
}
