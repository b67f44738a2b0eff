/*
 * Migrates a profile's JAAS login configuration from a source installation to a destination one,
 * delegating the work to JAASConfigurationMigrator. migrate checks the source directory, backs up
 * the destination's current JAAS file named in its config.ini, then runs the profile migration.
 * Success and failure are each recorded through MigrationUtil and reported as a MigrationEvent to
 * MigrationApp, and on failure the delegate is asked to leave the environment untouched.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.platform.migration.Messages;
import com.zallador.platform.migration.migrators.JAASConfigurationMigrator;
import com.wm.app.b2b.server.migrate.cmd.PlatformMigratorUtil;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class JAASConfigMigrator extends AbstractISMigrator {
	private String JAASCONFIGRELATIVEPATH = "config\\is_jaas.cnf" ;
	@Override
	public void migrate(IData outputData) throws Exception {
		String className = migratorBean.getName();
		MigrationEvent migrationEvent = null;
		
		JAASConfigurationMigrator jaasConfigurationMigrator = new JAASConfigurationMigrator();
		String srcPlatformDir = jaasConfigurationMigrator.getInstallationData().getSrcDir();
		
		// An invalid source only records a skip message and returns, so no backup and no event
		// happen.
		if (!PlatformMigratorUtil.isValidSourceForProfileMigration(srcPlatformDir)) {
			MigrationUtil.recordMessage("jaasMigrationSkipMsg");
			return;
		}
		setInstallationDirectory(outputData, jaasConfigurationMigrator);		
		try {
			// A backup failure arrives as a MigrationException in the catch below, so
			// migrateProfile is not run.
			backup();
			boolean status = jaasConfigurationMigrator.migrateProfile(outputData, new File(srcProfileDir), new File(destProfileDir)) ;			
			// A false status is a failure without an exception, so the delegate's reason is
			// recorded and reported before returning.
			if (!status) {
				String errorMsg = jaasConfigurationMigrator.getFailureReasonMessage();
				MigrationUtil.recordError("jaasCfgMigrationFailed", errorMsg);
				migrationEvent = new MigrationEvent(className, JAASCONFIGRELATIVEPATH ,
						MigrationUtil.formatMessage("jaasCfgMigrationErrorEvent"), false, errorMsg, new MigrationException(errorMsg));
				MigrationApp.addMigrationEvent(migrationEvent);				
				jaasConfigurationMigrator.assureEnvironmentIsNotTouched();
				return;
			}
			MigrationUtil.recordMessage("jaasCfgMigrationSuccessful");
			migrationEvent = new MigrationEvent(className, JAASCONFIGRELATIVEPATH ,"jaasCfgMigrationEndEvent");
			MigrationApp.addMigrationEvent(migrationEvent);
		} catch (MigrationException e) {			
			String errorMsg = jaasConfigurationMigrator.getFailureReasonMessage();
			MigrationUtil.recordError("jaasCfgMigrationFailed", errorMsg);
			migrationEvent = new MigrationEvent(className, JAASCONFIGRELATIVEPATH ,
					MigrationUtil.formatMessage("jaasCfgMigrationErrorEvent"), false, e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(migrationEvent);
			jaasConfigurationMigrator.assureEnvironmentIsNotTouched();
		}		
	}
	
	private void backup() throws MigrationException {
		File destConfigIniFile = new File(destProfileDir,"/configuration/config.ini");
		checkExistsAndIsFile(destConfigIniFile);
		try {
			InputStream configIniStream = new FileInputStream(destConfigIniFile);
			Properties configIniProperties = new Properties();
			configIniProperties.load(configIniStream);
			// Without this property nothing is backed up and the migration still proceeds.
			String destJaasConfigPath = configIniProperties.getProperty("java.security.auth.login.config");
			if(destJaasConfigPath != null) {
				destJaasConfigPath = destJaasConfigPath.trim();
				MigrationUtil.backupUsingCanonicalFilePath(new File(destJaasConfigPath));
			}
		} catch (Exception e) {
			// Any failure, including I/O, is rethrown as a MigrationException carrying only its
			// message, so migrate's catch handles it.
			throw new MigrationException(e.getLocalizedMessage());
		}
	}
	/**
	 * A missing file and an existing non-file such as a directory get separate messages.
	 */
	private void checkExistsAndIsFile(File file) throws MigrationException {
		if (!file.exists()) {
			String errorMessage = Messages.getString("OGIMIGE0019");
			MigrationUtil.recordError(errorMessage, file);
			throw new MigrationException(errorMessage);			
		}
		if (!file.isFile()) {
			String errorMessage = Messages.getString("OGIMIGE0020");
			MigrationUtil.recordError(errorMessage, file);
			throw new MigrationException(errorMessage);
		}
	}

}
