package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.ConfigMigrator;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Migration client for configuration migration. 
 */
public class CmdConfigMigratorClient extends CmdAbstractMigratorClient {

	/**
	 * Key under which the chosen values for new or changed properties travel in the IData produced
	 * by getIData and read back by setIData.
	 */
	public static final String KEY_MIGR_CFG_VALS = "migrateCfgPropVals";
	
	/** The value of the user's selection regarding configuration migration. */
	private String migrationChoice = "All";
	
	/** The value of the user's selection (New/Existing/Choose) for migration of new configuration properties. */
	private String propertyChoice = "New";
	
	/**
	 * Stays null until gatherPropertySettings runs, so getIData adds no property-values entry when
	 * server.cnf is not migrated.
	 */
	private Values propertyValues = null;

	/**
	 * A list of the configuration files that the user has chosen to migrate
	 * by individually selecting them.
	 */
	private List<String> configFiles;
	
	/**
	 * Each entry is one new or changed server property, with its allowed values and its defaults
	 * before and after the change.
	 */
	Set<PropertySettings> propertySet = new HashSet<PropertySettings>();
	
	/**
	 * Fills propertySet with the properties that gatherPropertySettings may ask about. Adding a
	 * property here is enough for it to be offered.
	 */
	public CmdConfigMigratorClient() {
		
		//populate the list of new and modified properties
		
		PropertySettings propSetting1 = new PropertySettings("watt.server.http.listRequestVars");
		propSetting1.setValues(new String[]{"always", "asNeeded", "error", "never"})
						.setOldDefault("always")
						.setNewDefault("asNeeded");
		propertySet.add(propSetting1);
		
		PropertySettings propSetting2 = new PropertySettings("watt.server.threadKill.timeout.enabled");
		propSetting2.setValues(new String[]{"true", "false"})
						.setOldDefault("false")
						.setNewDefault("true");
		propertySet.add(propSetting2);
		
		PropertySettings propSetting3 = new PropertySettings("watt.server.http.useAcceptHeader");
		propSetting3.setValues(new String[]{"true", "false"})
						.setOldDefault("false")
						.setNewDefault("true");
		propertySet.add(propSetting3);
		
		PropertySettings propSetting4 = new PropertySettings("watt.server.xml.xmlNodeToDocument.keepDuplicates");
		propSetting4.setValues(new String[]{"true", "false"})
						.setOldDefault("false")
						.setNewDefault("true");
		propertySet.add(propSetting4);
		
		PropertySettings propSetting5 = new PropertySettings("watt.server.cluster.action.errorOnStartup");
		propSetting5.setValues(new String[]{"shutdown", "standalone", "quiesce"})
						.setOldDefault("shutdown")
						.setNewDefault("standalone");
		propertySet.add(propSetting5);
		
		PropertySettings propSetting6 = new PropertySettings("watt.net.http401.throwException");
		propSetting6.setValues(new String[]{"true", "false"})
						.setOldDefault("false")
						.setNewDefault("true");
		propertySet.add(propSetting6);
		
		PropertySettings propSetting7 = new PropertySettings("watt.net.http501-599.throwException");
		propSetting7.setValues(new String[]{"true", "false"})
						.setOldDefault("true")
						.setNewDefault("false");
		propertySet.add(propSetting7);
		
		PropertySettings propSetting8 = new PropertySettings("watt.server.service.list.treatEmptyAsNull");
		// Old and new defaults are equal here, so the New and Existing choices both store "true"
		// for this property.
		propSetting8.setValues(new String[]{"true", "false"})
						.setOldDefault("true")
						.setNewDefault("true");
		propertySet.add(propSetting8);
		
		PropertySettings propSetting9 = new PropertySettings("watt.server.checkWhitelist");
		propSetting9.setValues(new String[]{"true", "false"})
						.setOldDefault("false")
						.setNewDefault("true");
		propertySet.add(propSetting9);
		
		PropertySettings propSetting10 = new PropertySettings("watt.server.checkPath.savePipelineToFile");
		propSetting10.setValues(new String[]{"true", "false"})
						 .setOldDefault("false")
						 .setNewDefault("true");
		propertySet.add(propSetting10);
		
		PropertySettings propSetting11 = new PropertySettings("watt.server.checkPath.restorePipelineFromFile");
		propSetting11.setValues(new String[]{"true", "false"})
						 .setOldDefault("false")
						 .setNewDefault("true");
		propertySet.add(propSetting11);
		
		PropertySettings propSetting12 = new PropertySettings("watt.net.default.accept");
		// The empty string is a real choice for this property and becomes its new default.
		propSetting12.setValues(new String[]{"", "image/gif, */*"})
						 .setOldDefault("image/gif, */*")
						 .setNewDefault("");
		propertySet.add(propSetting12);
		
		PropertySettings propSetting13 = new PropertySettings("watt.server.stats.logfile.csv");
		propSetting13.setValues(new String[]{"true", "false"})
						 .setOldDefault("false")
						 .setNewDefault("true");
		propertySet.add(propSetting13);
		
		PropertySettings propSetting14 = new PropertySettings("watt.server.stats.packages.exclude");
		propSetting14.setValues(new String[]{"", "Wm*"})
						 .setOldDefault("")
						 .setNewDefault("Wm*");
		propertySet.add(propSetting14);
		
		PropertySettings propSetting15 = new PropertySettings("watt.server.idatacoder.legacy");
		propSetting15.setValues(new String[]{"true", "false"})
					 .setOldDefault("true")
					 .setNewDefault("false");
		propertySet.add(propSetting15);
		
		PropertySettings propSetting16 = new PropertySettings("watt.server.rest.includeNullFieldsInResponse");
		propSetting16.setValues(new String[]{"true", "false"})
					 .setOldDefault("true")
					 .setNewDefault("false");
		propertySet.add(propSetting16);
		
	}

	/**
	 * Shows the user which configuration choice will be applied. Individual mode lists every file
	 * collected in configFiles.
	 */
	public void confirmData() {
		if (MigrationUtil.isAll(migrationChoice)) {
			// The user chose to migrate all settings and
			// configuration files
			displayMessage("cfgMigrationAllSelectedConfirm"); //$NON-NLS-1$
		} else if (MigrationUtil.isNone(migrationChoice)) {
			// The user chose not to migrate any settings and configuration
			// files
			displayMessage("cfgMigrationNoneSelectedConfirm"); //$NON-NLS-1$
		} else {
			// The user chose to migrate selected settings and configuration
			// files
			displayMessage("cfgMigrationIndividualSelecteConfirm"); //$NON-NLS-1$

			// Display the list of configuration files that will be migrated
			for (String configName : configFiles) {
				displayMessage(configName);
			}
		}
	}

	/**
	 * Asks which configuration files to migrate, then asks for property values when server.cnf is
	 * part of the migration.
	 */
	public void gatherData() throws MigrationException {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		boolean migratingServerCnf = false;
		
		try {
			// In an overinstall scenario, do not prompt for the
			// configuration files to migrate.
			if (!installationData.isOverInstall()) {
				// Recreated on each call, so files picked in an earlier call are dropped.
				configFiles = new ArrayList<String>();
				// Ask the user whether to migrate none, all, or individual
				// configuration files
				migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfigs", //$NON-NLS-1$
						System.getProperty("watt.migrate.product.name")));
				if (MigrationUtil.isIndividual(migrationChoice)) {
					// If the user chooses to migrate individual
					// configuration files, then present the user with the list
					// of configuration files that can be
					// migrated. The user can now individually select the files
					// to be migrated.
					File srcDir = new File(installationData.getSrcDir());
					List<File> configs = ConfigMigrator.getListOfConfigFiles(srcDir, new File(installationData.getDestDir()));
					for (File configFile : configs) {
						String fileName = MigrationUtil.getRelativeFileName(srcDir, configFile);
						boolean migrateFile = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfig", fileName)); //$NON-NLS-1$
						if (migrateFile) {
							configFiles.add(fileName);
							// Matched by name suffix, so a file at any relative path ending in
							// server.cnf sets the flag.
							if(fileName.endsWith("server.cnf")) {
								migratingServerCnf=true;
							}
						}
					}
				} else if(MigrationUtil.isAll(migrationChoice)) {
					//all files, including server.cnf, are migrated
					migratingServerCnf=true;
				}
			}

			/*
			 * Ask for the settings of new properties when server.cnf is
			 * migrated or in an overinstall.
			 */
			if(migratingServerCnf || installationData.isOverInstall())	
				gatherPropertySettings();
			
		} catch (IOException ex) {
			throw new MigrationException(ex);
		}
		
	}
	
	/**
	 * Determines the value of each new or modified property in the list
	 * that is not set in the server.cnf of the source installation.
	 */
	private void gatherPropertySettings() throws IOException {
		
		propertyChoice = MigrationUtil.promptForNewOrExistingOrChoose(MigrationUtil.formatMessage("cmdCfgMigrationPromptPropDefaults")); //$NON-NLS-1$
		propertyValues = new Values();
		
		//Load the server.cnf from the old installation
		File serverCnfFile = new File("server.cnf");
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File srcDir = new File(installationData.getSrcDir());
		List<File> configs = ConfigMigrator.getListOfConfigFiles(srcDir, new File(installationData.getDestDir()));
		
		for (File configFile : configs) {
			if(configFile.getAbsolutePath().endsWith("server.cnf")) {
				serverCnfFile = configFile;
				break;
			}
		}
		
		Properties prop = MigrationUtil.loadWattProperties(serverCnfFile);
		
		Iterator<PropertySettings> iter = propertySet.iterator();
		while (iter.hasNext()) {
			PropertySettings propertyDetail = iter.next();
			if (prop.getProperty(propertyDetail.getName()) == null) {
					// With any choice other than New, Existing or Choose, nothing is stored and
					// propertyValues stays empty.
					if ("New".equalsIgnoreCase(propertyChoice)) {
						propertyValues.put(propertyDetail.getName(), propertyDetail.getNewDefault());
					} else if ("Existing".equalsIgnoreCase(propertyChoice)) {
						propertyValues.put(propertyDetail.getName(), propertyDetail.getOldDefault());
					} else if ("Choose".equalsIgnoreCase(propertyChoice)) {
						getPropertySetting(propertyDetail.getName(), propertyDetail.isNew() , propertyDetail.getValues(), propertyDetail.getOldDefault(), propertyDetail.getNewDefault());
					}
			}
		}
		
	}
	
	/**
	 * Prompts for a single property and stores the answer under its name, replacing any earlier
	 * value.
	 */
	private void getPropertySetting(String name, boolean newProp, String []values, String oldDefault, String newDefault) throws IOException {
		
		String val = MigrationUtil.promptForPropertySetting(name, newProp, values, oldDefault , newDefault);
		propertyValues.put(name, val);
		
	}

	/**
	 * Packs the user's choices for later use: the choice, the selected files when in individual
	 * mode, and the property values once they have been gathered.
	 */
	public IData getIData() {
		Values values = new Values();
		values.put("migrateConfigs", migrationChoice); //$NON-NLS-1$
		if (MigrationUtil.isIndividual(migrationChoice)) {
			Values configsValues = new Values();
			if (configFiles != null) {
				for (String fileName : configFiles) {
					// Each file name is stored as both key and value, and setIData reads back only
					// the values.
					configsValues.put(fileName, fileName);
				}
				values.put("configs", configsValues); //$NON-NLS-1$
			}
		}
		if(propertyValues!=null) {
			values.put(KEY_MIGR_CFG_VALS, propertyValues);
		}
		
		return values;
	}

	
	
	/**
	 * Restores the state written by getIData. Selected files are added to any existing configFiles
	 * rather than replacing them.
	 */
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			Object value = cursor.getValue();
			if (key.equals("migrateConfigs")) { //$NON-NLS-1$
				migrationChoice = value.toString();
			} else if (key.equals("configs")) { //$NON-NLS-1$
				IData configsData = (IData) value;
				IDataCursor configsCursor = configsData.getCursor();
				while (configsCursor.next()) {
					if (configFiles == null) {
						configFiles = new ArrayList<String>();
					}
					configFiles.add(configsCursor.getValue().toString());
				}
			} else if (key.equals(KEY_MIGR_CFG_VALS)) {
				propertyValues = (Values) cursor.getValue();
			}
		}
		cursor.destroy();
	}

	public boolean isSelected() {
		
		if(MigrationUtil.isNone(migrationChoice)) {
			return false;
		}
		
		return true;
	}

	
}
