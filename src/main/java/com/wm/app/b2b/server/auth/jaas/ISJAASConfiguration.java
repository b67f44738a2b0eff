/*
 * Supplies JAAS login contexts to the JVM from the server's is_jaas.cnf file. refresh parses the
 * file with JaasConfigUtil, turns each context's modules into AppConfigurationEntry arrays with
 * their control flags and options, and stores them in a map keyed by context name.
 * getAppConfigurationEntry triggers that load whenever the map is missing or empty. One shared
 * instance is handed out by getInstance.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.sin.jaas.util.JaasConfigUtil;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleOption;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class ISJAASConfiguration extends Configuration {
	
	
	/**
	 * Replaced by a new map on each successful refresh, so contexts removed from the file
	 * disappear.
	 */
	ConcurrentHashMap<String,AppConfigurationEntry[]> isContexts;
	/**
	 * Created on the first call to getInstance and reused after that.
	 */
	static ISJAASConfiguration _instance = null;
	
	public static ISJAASConfiguration getInstance() {
		if(_instance == null) {
			_instance = new ISJAASConfiguration();
		}
		return _instance;
	}

	
	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		// If the file holds no contexts, every lookup re-reads it; an unknown name returns null.
		if(isContexts == null || isContexts.size() == 0) {
			refresh();
		}
		
		return isContexts.get(name);
	}

	@Override
	public synchronized void refresh() {
		LinkedHashSet<SAGLoginContextEntry>  enteries = null;
		File configFile = Server.getResources().getConfigFile("is_jaas.cnf");
		try {
			// On a parse failure enteries stays null after the error is logged, and the previously
			// loaded contexts are kept.
			enteries = JaasConfigUtil.getSAGLoginContextEntrys(configFile);
		} catch (Exception e) {
			if (JournalLogger.isLogEnabled(12, 5)) {
				e.printStackTrace();
			}
			JournalLogger.logError(14, 12, new String[] { configFile.getAbsolutePath(), e == null ? "NULL" : e.getMessage(), Strings.getErrorText(e, false) });
		}
		// On the first failure an empty map is installed, so later lookups keep retrying refresh.
		if (enteries == null) {
			if (isContexts == null) {
				isContexts = new ConcurrentHashMap<String,AppConfigurationEntry[]>();
			}
			return;
		}
		
		isContexts = new ConcurrentHashMap<String,AppConfigurationEntry[]>();
		
		StringBuilder isRealms = new StringBuilder();
		boolean first = true;

		for(SAGLoginContextEntry context : enteries) {
			isRealms.append(context.getName());
			
			if(first) {
				first = false;
			} else {
				isRealms.append(",");
			}

			// If a name appears twice, the later context overwrites the earlier one.
			isContexts.put(context.getName(), getConfigurationEntries(context));

		} // end realms
	}
	

	private AppConfigurationEntry[] getConfigurationEntries(SAGLoginContextEntry context) {
		ArrayList <AppConfigurationEntry> configList = new ArrayList<AppConfigurationEntry>();
		
		// Modules keep the order they have in the file, and JAAS evaluates them in that order.
		for(int i = 0; i < context.getModules().size(); i++) {
			SAGLoginModuleEntry module = context.getModule(i);
			AppConfigurationEntry configEntry = new AppConfigurationEntry(module.getName(), 
																		  getControlFlag(module.getControlFlag()),
																		  getOptions(module.getOptions()));
			configList.add(configEntry);
		}
		
		AppConfigurationEntry [] configEntries = new AppConfigurationEntry[configList.size()];
		
		configList.toArray(configEntries);
		
		return configEntries;
	}
	
	/**
	 * The match is exact and case-sensitive, so "Sufficient", null or any unknown text becomes
	 * OPTIONAL.
	 */
	private AppConfigurationEntry.LoginModuleControlFlag getControlFlag(String controlText) {
		if("required".equals(controlText)) {
			return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
		} else if("requisite".equals(controlText)) {
			return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
		} else if("sufficient".equals(controlText)) {
			return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
		}
		return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
	}
	
	private Map<String, String> getOptions(List<SAGLoginModuleOption> optionsIn) {
		Map<String, String> options = new HashMap<String, String> ();
		
		// A null list gives null options and an empty list gives an empty map; if an option name
		// repeats, the last value wins.
		if(optionsIn == null) {
			return null;
		} else if(optionsIn.size() == 0) {
			return options;
		}
		
		for(SAGLoginModuleOption option : optionsIn) {
			options.put(option.getName(), option.getValue());
		}
		
		return options;
	}
}
