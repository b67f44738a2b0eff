/*
 * Applies statistics data collector settings to monitor.cnf in the server's monitor directory.
 * process checks that the file exists, renames known "monitorConfig."-prefixed keys to their bare
 * field names, and passes the renamed properties to processIDataXML with the file. Keys not in the
 * rename table are passed on unchanged.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * StatsDataCollector dynamic variables binder.
 */
public class StatsDataCollectorDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	private static final String MONITOR_CONFIG_FILE = "monitor.cnf";
	private static final String STATS_COLLECTOR = "monitorConfig";
	/**
	 * Static table shared by all instances, holding seven keys, each mapping
	 * "monitorConfig.<field>" to "<field>".
	 */
	private static Map<String, String> monitorProperties = new HashMap<String, String>();
	static{
		monitorProperties.put(STATS_COLLECTOR + ".enabled", "enabled"); 
		monitorProperties.put(STATS_COLLECTOR + ".luceneMemorySize", "luceneMemorySize");
		monitorProperties.put(STATS_COLLECTOR + ".retentionDays", "retentionDays");
		monitorProperties.put(STATS_COLLECTOR + ".maxJdbcPoolConnections", "maxJdbcPoolConnections");
		monitorProperties.put(STATS_COLLECTOR + ".searcherThreadCount", "searcherThreadCount");
		monitorProperties.put(STATS_COLLECTOR + ".indexerThreadCount", "indexerThreadCount");
		monitorProperties.put(STATS_COLLECTOR + ".maxResults", "maxResults");
	}
	
	
	/**
	 * Transforms properties to another name.
	 * For example, monitorConfig.enabled -> enabled
	 * @param props properties to transform
	 * @return properties with renamed keys
	 */
	private Properties transformToProperties(Properties props){
		Properties newProperties = new Properties();
		Set<String> keys = props.stringPropertyNames();
		for (String key : keys){
			String newKey = key;
			String value = props.getProperty(key);
			// Keys not in the table keep their name, so "monitorConfig.foo" stays
			// "monitorConfig.foo".
			if (monitorProperties.containsKey(key))
				newKey = monitorProperties.get(key);
			// If both "monitorConfig.enabled" and "enabled" are given, they land on the same key,
			// and the one iterated last wins.
			newProperties.put(newKey, value);
		}
		return newProperties;
	}

	@Override
	public String getType() {
		return "statisticsdatacollector";
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		File monitorFile = new File(Server.getResources().getMonitorDir(), MONITOR_CONFIG_FILE);
		// The file must already exist; this check comes before any processing.
		checkIfFileExists(monitorFile);
		super.processIDataXML(monitorFile, transformToProperties(properties));
	}

}
