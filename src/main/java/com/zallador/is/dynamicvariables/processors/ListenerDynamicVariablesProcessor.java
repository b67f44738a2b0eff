/*
 * Applies listener settings from a flat Properties set to the listeners.cnf file of each package.
 * process groups the properties by package and then by port alias. It makes sure the file holds an
 * entry for every alias, either by creating the file from the subclass's template or by appending
 * the missing aliases. It then builds a DynamicVariablesConfig whose records are keyed by alias.
 * Each package's config is passed to the inherited processIDataXML when the next package starts,
 * and the last one is passed after the loop.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class ListenerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	// abstract methods
	protected abstract IData getXMLDataTemplate() throws DynamicVariablesException;
	
	/**
	 * The Listener information is passed in the form of properties;
	 * these properties are grouped by packages. For each package 
	 * we create the dynamic variables config and take care of it.
	 * 
	 */
	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		// first group the properties in terms of packages
		Map<String, Properties> emailProperties = DynamicVariablesHelper.groupProperties(properties);
		
		// Holds the config built for the previous package; while it stays null nothing is
		// processed, so an empty property set does nothing.
		DynamicVariablesConfig config = null;
		// now iterate over the map containing email properties (alias-wise) per package
		Set<String> emailPkgs = emailProperties.keySet();
		for (String pkg : emailPkgs) {
			// process the config built for the previous package before starting the next one
			if(config != null) {
				super.processIDataXML(config);
			}
			Properties emailProp = emailProperties.get(pkg);
			// see if there are multiple email aliases per package
			Map<String, Properties> emailProps = DynamicVariablesHelper.groupProperties(emailProp);
			// now check if file is required to be created or new alias is required
			File f = getListenerCfgFile(pkg);
			// A newly created file already contains every alias, so the alias check runs only for
			// a file that already existed.
			if(!checkIfFileRequired(f, emailProps, pkg)) {
				checkIfNewAliasRequired(f, emailProps, pkg);
			}

			config = new DynamicVariablesConfig(f);
			config.setIData(true);
			// Records are matched against the entries under "listeners" by their portAlias value,
			// which both file-preparing methods write into each alias's properties.
			config.setRecordKey("listeners");
			config.setSearchIData(true);
			config.setSearchKey("portAlias");
			Set<String> emailPropkeys = emailProps.keySet();
			for(String propkey : emailPropkeys) {
				// Each record pairs an alias with its Properties object, the same object that was
				// given portAlias and package earlier.
				DynamicVariablesRecord rec = new DynamicVariablesRecord(propkey, emailProps.get(propkey));
				config.addDynamicVariablesRecord(rec);
			}			
		}
		
		// Processes the last package's config, which the loop never reaches.
		if(config != null) {
			super.processIDataXML(config);
		}
	}

	@Override
	protected Properties getPasswordFields() {
		Properties pswdKeys = new Properties();
		pswdKeys.setProperty("password", "handle");
		return pswdKeys;
	}
	
	protected File getListenerCfgFile(String packageName) throws DynamicVariablesException {
		// For package P this gives <server home>/packages/P/config/listeners.cnf.
		String fileName = Server.getHomeDir() 
				+ File.separator + "packages" + File.separator + packageName + File.separator + "config" 
				+ File.separator + "listeners.cnf";
		return new File(fileName);
	}

	protected boolean checkIfFileRequired(File cfgFile, Map<String, Properties> emailProps, String packageName) throws DynamicVariablesException {
		boolean rc = false;
		// Returns true only when it creates the file; an existing file is left untouched and false
		// is returned.
		if(!cfgFile.exists()) {
			rc = true;
			// create the file containing all given aliases
			cfgFile.getParentFile().mkdirs();
			IData template = getXMLDataTemplate();
			
			Set<String> templatekeys = emailProps.keySet();
			String portAlias = null;
			Properties tmpProps = null;
			IData cfgData = null;
			DynamicVariablesLogger.logInfo(110, new Object[]{packageName, cfgFile.getAbsolutePath()});
			for(String tmpkey : templatekeys) {
				portAlias = tmpkey;
				tmpProps = emailProps.get(tmpkey);
				if(tmpProps == null) {
					DynamicVariablesLogger.logInfo(108, new Object[]{portAlias});
					throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(108, new Object[]{portAlias}));
				}
				// These writes change the caller's Properties objects, so the records later built
				// in process carry portAlias and package too.
				tmpProps.setProperty("portAlias", portAlias);
				tmpProps.setProperty("package", packageName);
				IData alias = DynamicVariablesHelper.substituteRequiredValues(template, tmpProps);
				// The first alias's substituted template becomes the base document, and each later
				// alias is merged into it.
				if(cfgData == null) {
					cfgData = alias;
				} else {
					addNewAlias(cfgData, alias);
				}
			}
			save(cfgData, cfgFile);
		}
		return rc;
	}
	
	protected void checkIfNewAliasRequired(File cfgFile, Map<String, Properties> emailProps, String packageName) throws DynamicVariablesException {
		IData cfg = readConfigFile(cfgFile).getIData();
		IData listeners = null;
		IDataCursor cursor = cfg.getCursor();
		if(cursor.first("listeners")) {
			listeners = (IData) cursor.getValue();			
		}
		IDataCursor lisCursor = listeners.getCursor();
		Set<String> templatekeys = emailProps.keySet();
		for(String tmpkey : templatekeys) {
			Properties tmpProps = emailProps.get(tmpkey);
			tmpProps.setProperty("portAlias", tmpkey);
			tmpProps.setProperty("package", packageName);
			boolean found = false;
			// search all existing listeners from the start for each alias
			lisCursor.home();
			while(lisCursor.next()) {
				IData lis = (IData) lisCursor.getValue();
				IDataCursor cur = lis.getCursor();
				if(cur.first("portAlias")) {
					String key = (String) cur.getValue();
					// The match is exact and case-sensitive; an alias that is found is not changed
					// here, and its values are applied later through the config records.
					if(key.equals(tmpkey)) {
						found = true;
						cur.destroy();
						break;
					}
				}
				cur.destroy();
			}
			if(!found) {
				IData template = getXMLDataTemplate();
				template = DynamicVariablesHelper.substituteRequiredValues(template, tmpProps);
				addNewAlias(cfg, template);
			}
		}
		// The file is written once, after all missing aliases have been appended.
		save(cfg, cfgFile);
	}	
	
	protected void addNewAlias(IData cfgData, IData newAlias) {
		IData tmp = getListeners(cfgData);
		IDataCursor tempCsr = tmp.getCursor();
		IData newals = getListeners(newAlias);
		IDataCursor aliasCsr = newals.getCursor();
		// Only the first entry of the new alias's listeners and access sections is copied,
		// inserted right after the first existing entry: listeners {A, C} plus {B} becomes {A, B,
		// C}.
		tempCsr.first();
		aliasCsr.first();
		String key = aliasCsr.getKey();
		Object val = aliasCsr.getValue();
		tempCsr.insertAfter(key, val);
		
		tmp = getAccess(cfgData);
		tempCsr = tmp.getCursor();
		newals = getAccess(newAlias);
		aliasCsr = newals.getCursor();
		tempCsr.first();
		aliasCsr.first();
		key = aliasCsr.getKey();
		val = aliasCsr.getValue();
		tempCsr.insertAfter(key, val);
		aliasCsr.destroy();
		tempCsr.destroy();
		// key now holds the name copied from the access section, not the listeners section.
		DynamicVariablesLogger.logInfo(109, new Object[]{key});
	}
	
	/**
	 * Returns the nested IData stored under "access"; the cursor is destroyed before returning.
	 */
	protected IData getAccess(IData access) {
		IDataCursor cursor = access.getCursor();
		cursor.first("access");
		IData acc = (IData) cursor.getValue();
		cursor.destroy();
		return acc;
	}
	
	/**
	 * Returns the nested IData stored under "listeners", the same way getAccess reads "access".
	 */
	protected IData getListeners(IData listeners) {
		IDataCursor cursor = listeners.getCursor();
		cursor.first("listeners");
		IData lis = (IData) cursor.getValue();
		cursor.destroy();
		return lis;
	}
}
