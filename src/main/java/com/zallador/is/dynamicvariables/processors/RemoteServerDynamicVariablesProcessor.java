/*
 * Rebuilds the remote server alias configuration in remote.cnf from properties grouped by alias.
 * process recreates the file if needed, sets up a DynamicVariablesConfig with the
 * RemoteServerAlias template, the "handle" password key and the "alias" record key, adds one
 * record per alias group, and runs processIDataXML. The "password" property is mapped to the
 * template's "handle" field.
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

public class RemoteServerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {
	private static final String TYPE = "remoteserver";
	private static final String CONFIG_FILE = "remote.cnf";
	private static final String PSW_HANDLE_KEY = "handle";
	/**
	 * Infix returned to the base class for building the password handles of remote server aliases.
	 */
	private static final String LOCAL_HANDLE_INFIX = ".remote.server.";
	private static final String RECORD_KEY = "alias";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		File configFile = Server.getResources().getConfigFile((CONFIG_FILE));
		// Must run before DynamicVariablesConfig is created on the file.
		checkAndRecreateFile(configFile);
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setTemplateFileName("RemoteServerAlias_Template.xml");
		config.setPasswordHandleKey(PSW_HANDLE_KEY);
		config.setRecordKey(RECORD_KEY);
		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> aliases = groupProperties.keySet();
		// One record per alias; the group's properties supply that alias's field values.
		for (String alias : aliases){
			DynamicVariablesRecord record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(record);
		}
		processIDataXML(config);
	}

	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		passwordProps.put("password", PSW_HANDLE_KEY);
		return passwordProps;
	}
}
