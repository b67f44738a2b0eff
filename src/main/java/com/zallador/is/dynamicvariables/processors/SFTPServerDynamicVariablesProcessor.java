/*
 * Rebuilds the SFTP server alias list in sftp/sftpServerAliases.cnf under the server's conf
 * directory. process first makes sure the sftp folder exists and recreates the file if needed. It
 * then configures array mode, with entries under "SFTPServerAliases" keyed by "alias", and the
 * sftpServerAliases template. It adds one record per alias group and passes the config to
 * processIDataXML. Unlike the user aliases, no password handle key is set here.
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
 * SFTP server dynamic variables processor, configuration is handled via IDataXMLCoderDynamicVariablesProcessor
 */
public class SFTPServerDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	/**
	 * Name of the array that holds all server alias entries in the config file.
	 */
	private static final String SFTPServer_CONFIGURATION = "SFTPServerAliases";
	private static final String SFTPServer_DYNAMIC_VARIABLES_TYPE = "sftpserver";
	private static final String SFTPServer_ALIAS_KEY_NAME = "alias";
	private static final String SFTPServer_CONFIG_FILE = "sftpServerAliases.cnf";
	private static final String SFTP_CONFIG_DIRECTORY = "sftp";

	@Override
	public String getType() {
		return SFTPServer_DYNAMIC_VARIABLES_TYPE;
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		//To make sure the sftp directory exists in conf dir of IS
		checkAndCreateFolder(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		// Points at the folder that the call just before ensured exists, so the file inside it can
		// be recreated.
		File root = new File(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		//Recreate sftpServerAliases.cnf
		File sftpConfigFile = new File(root, SFTPServer_CONFIG_FILE);
		// Recreated before the config is built on it.
		checkAndRecreateFile(sftpConfigFile);

		DynamicVariablesConfig config = new DynamicVariablesConfig(sftpConfigFile);
		// In array mode, each record becomes one element of the SFTPServerAliases array, matched
		// by its "alias" field.
		config.setArray(true);
		config.setArrayKey(SFTPServer_CONFIGURATION);
		config.setRecordKey(SFTPServer_ALIAS_KEY_NAME);
		config.setTemplateFileName("sftpServerAliases_Template.xml");
		Map<String, Properties> sftpProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> sftpKeys = sftpProperties.keySet();
		for (String sftpKey : sftpKeys){
			DynamicVariablesRecord record = new DynamicVariablesRecord(sftpKey, sftpProperties.get(sftpKey));
			config.addDynamicVariablesRecord(record);
		}
		processIDataXML(config);
	}
}
