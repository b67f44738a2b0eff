/*
 * Rebuilds the proxy alias configuration in proxy.cnf from properties grouped by alias. process
 * recreates the config file if needed and fills a DynamicVariablesConfig with the ProxyServerAlias
 * template, the "handle" password key and the "proxyAlias" record key. It adds one record per
 * alias and passes everything to processIDataXML. setPasswordHandle is overridden so that each
 * alias's password handle also carries a protocol-specific suffix, picked from the alias's
 * "protocol" property.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProxyServerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {
	private static final String CONFIG_FILE = "proxy.cnf";
	private static final String PROTOCOL_KEY = "protocol";
	private static final String PSW_HANDLE_KEY = "handle";
	private static final String RECORD_KEY = "proxyAlias";
	private static final String LOCAL_HANDLE_INFIX = ".proxy.";
	/**
	 * Maps the accepted protocol values to handle suffixes. The lookup is case-sensitive, so
	 * "https" is rejected while "HTTPS" gives "secureHttp".
	 */
	private static final Map<String, String> PROTOCOL_NAMES = new HashMap<String, String>();
	static{
		PROTOCOL_NAMES.put("HTTP", "http");
		PROTOCOL_NAMES.put("HTTPS", "secureHttp");
		PROTOCOL_NAMES.put("FTP", "ftp");
		PROTOCOL_NAMES.put("SOCKS", "socks");
	}

	@Override
	public String getType() {
		return "proxyserver";
	}

	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		File configFile = Server.getResources().getConfigFile((CONFIG_FILE));
		// Runs before the config is built, so that DynamicVariablesConfig gets a file to work on.
		checkAndRecreateFile(configFile);
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setTemplateFileName("ProxyServerAlias_Template.xml");
		config.setPasswordHandleKey(PSW_HANDLE_KEY);
		config.setRecordKey(RECORD_KEY);
		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> aliases = groupProperties.keySet();
		// Each alias group becomes one record, keyed by the alias name.
		for (String alias : aliases){
			DynamicVariablesRecord record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(record);
		}
		processIDataXML(config);
	}

	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		// Maps the "password" property to the template's "handle" field.
		passwordProps.put("password", PSW_HANDLE_KEY);
		return passwordProps;
	}

	@Override
	protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties) throws DynamicVariablesException {
		IDataCursor templateCursor = templateData.getCursor();
			String protocolValue = DynamicVariablesHelper.replaceDynamicVariable(properties.getProperty(PROTOCOL_KEY));
			// A missing protocol defaults to HTTP, giving the suffix "http".
			String protocol = protocolValue == null ? "HTTP" : protocolValue;
			String protocolSuffix = PROTOCOL_NAMES.get(protocol);
			// An unknown protocol stops the whole proxy update with error message 34.
			if (protocolSuffix == null)
				throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(34, new Object[]{protocol}));
			// The handle is replaced only if the template has that field. For protocol HTTPS and
			// alias "corp", the new handle is built from {"secureHttp", "corp"}.
			if (templateCursor.first(passwordHandleKey)) {
				templateCursor.setValue(getNewPasswordHandle(new String[]{protocolSuffix,key}));
			}
		templateCursor.destroy();
	}

}
