/*
 * Rebuilds the SFTP user alias list in sftp/sftpUserAliases.cnf under the server's conf directory.
 * process ensures the sftp folder exists and recreates the file if needed. It then configures an
 * array of entries under "SFTPUserAliases" keyed by "alias", using the sftpUserAliases template,
 * with "password" as the password handle key. One record is added per alias group before
 * processIDataXML runs. Passwords are handled through handles built with the
 * ".sftpclient.password." infix.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * SFTP user dynamic variables processor, configuration is handled via IDataXMLCoderDynamicVariablesProcessor
 */
public class SFTPUserDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	private static final String SFTPUSER_CONFIGURATION = "SFTPUserAliases";
	private static final String SFTPUSER_DYNAMIC_VARIABLES_TYPE = "sftpuser";
	private static final String SFTPUSER_ALIAS_KEY_NAME = "alias";
	private static final String SFTPUSER_CONFIG_FILE = "sftpUserAliases.cnf";
	private static final String SFTP_CONFIG_DIRECTORY = "sftp";
	/**
	 * Template field that holds the password handle. The same name is used both as the property
	 * and as the field.
	 */
	private static final String PSW_HANDLE_KEY = "password";
	/**
	 * Infix returned to the base class for the password handles of SFTP user aliases.
	 */
	private static final String LOCAL_HANDLE_INFIX = ".sftpclient.password.";

	@Override
	public String getType() {
		return SFTPUSER_DYNAMIC_VARIABLES_TYPE;
	}

	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		//To make sure the sftp directory exists in conf dir of IS
		checkAndCreateFolder(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		// The folder exists at this point because checkAndCreateFolder ran just before.
		File root = new File(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		//Recreate sftpUserAliases.cnf
		File sftpConfigFile = new File(root, SFTPUSER_CONFIG_FILE);
		// Recreated before DynamicVariablesConfig opens it.
		checkAndRecreateFile(sftpConfigFile);

		DynamicVariablesConfig config = new DynamicVariablesConfig(sftpConfigFile);
		config.setArray(true);
		config.setArrayKey(SFTPUSER_CONFIGURATION);
		config.setRecordKey(SFTPUSER_ALIAS_KEY_NAME);
		config.setTemplateFileName("sftpUserAliases_Template.xml");
		// Without this key, the record's password would not be turned into a handle in the
		// template.
		config.setPasswordHandleKey(PSW_HANDLE_KEY);
		Map<String, Properties> sftpProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> sftpKeys = sftpProperties.keySet();
		for (String sftpKey : sftpKeys){
			DynamicVariablesRecord record = new DynamicVariablesRecord(sftpKey, sftpProperties.get(sftpKey));
			config.addDynamicVariablesRecord(record);
		}
		processIDataXML(config);
	}

	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		// The "password" property maps to the template field of the same name.
		passwordProps.put("password", "password");
		return passwordProps;
	}
}
