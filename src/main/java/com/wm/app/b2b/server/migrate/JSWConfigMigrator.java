/*
 * Migrates the JSW custom wrapper configuration from the source profile's configuration directory
 * to the destination's. It returns early when the source is not valid for profile migration.
 * Otherwise it resolves the profile directories and builds a CustomWrapperFileMigrator that uses
 * mapping files from the destination installation. It backs up the matching destination file
 * before migrating, then records a success event, or an error event followed by a call to
 * assureEnvironmentIsNotTouched.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.platform.migration.migrators.CustomWrapperConfigurationMigrator;
import com.zallador.platform.migration.migrators.cwc.CustomWrapperConfigurationContants;
import com.zallador.platform.migration.migrators.cwc.CustomWrapperConfigurationFactory;
import com.zallador.platform.migration.migrators.cwc.CustomWrapperFileMigrator;
import com.zallador.platform.migration.util.ConfigurationFileMatcher;
import com.wm.app.b2b.server.migrate.cmd.PlatformMigratorUtil;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;

/**
 * This class migrates the custom wrapper configuration (custom_wrapper.conf)
 * of the JSW component. The destination file is backed up before it is migrated.
 */
public class JSWConfigMigrator extends AbstractISMigrator {
	
	/**
	 * Set inside migrate and read by backup, so backup depends on migrate having set these first.
	 */
	private File cwcSourceDir;
	private File cwcTargetDir;
	/**
	 * Appended to cwcSourceDir only to build the path shown in migration events.
	 */
	private String JSWCONFIGRELATIVEPATH = "\\custom_wrapper.conf";

	@Override
	public void migrate(IData input) throws Exception {
		String migratorName = migratorBean.getName();
		MigrationEvent event = null;

		CustomWrapperConfigurationMigrator migrator = new CustomWrapperConfigurationMigrator();
		// skip the JSW migration when the source is not valid for profile migration
		boolean isSrcValid = PlatformMigratorUtil.isValidSourceForProfileMigration(migrator.getInstallationData().getSrcDir());
		if (!isSrcValid) {
			MigrationUtil.recordMessage("jswMigrationSkipMsg");
			return;
		}

		// resolve the source and destination profile directories
		setInstallationDirectory(input,migrator);
		
		// srcProfileDir and destProfileDir are set by the preceding setInstallationDirectory call,
		// so the configuration directories below rely on it having run.
		InstallationData installationData = migrator.getInstallationData();
		String srcInstallationDir = installationData.getSrcDir();
		String destInstallationDir = installationData.getDestDir();
		cwcSourceDir = new File(srcProfileDir, "/configuration");
		cwcTargetDir = new File(destProfileDir, "/configuration");
		CustomWrapperFileMigrator propertyMigrator = new CustomWrapperFileMigrator(
		        srcInstallationDir, destInstallationDir, cwcSourceDir, cwcTargetDir,
		        CustomWrapperConfigurationContants.CUSTOM_WRAPPER_CONFIG_FILE_PATTERN,
		        installationData.getSrcVersion(), migrator);

		propertyMigrator.setIgnoreFileExist(true);
		propertyMigrator.setConfigurationFactory(new CustomWrapperConfigurationFactory());
		// Mapping files are taken from the destination installation, under
		// IntegrationServer/bin/migrate/cwc.
		propertyMigrator.setMappingFilesDir(new File(destInstallationDir,
		        "IntegrationServer/bin/migrate/cwc"));

		// Back up the destination originals
		backup();
		// backup runs first, so the destination file is saved before migratePropertiesFile changes
		// it.
		boolean propertyFileMigrationResult = propertyMigrator.migratePropertiesFile();
		migrator.setMigratedFilesMap(propertyMigrator.getMigratedFilesMap());

		if (propertyFileMigrationResult) {
			MigrationUtil.recordMessage("jswMigrationSuccessful");
			event = new MigrationEvent(migratorName, cwcSourceDir + JSWCONFIGRELATIVEPATH,
					"jswMigrationSuccessfulEvent");
			MigrationApp.addMigrationEvent(event);
		} else {
			String errorMsg = propertyMigrator.getErrorMessage();
			MigrationUtil.recordError("jswMigrationFailure", errorMsg);
			event = new MigrationEvent(migratorName, cwcSourceDir + JSWCONFIGRELATIVEPATH,
					MigrationUtil.formatMessage("jswMigrationErrorEvent"), false, errorMsg,
					new MigrationException(errorMsg));
			MigrationApp.addMigrationEvent(event);
			// Called only on failure, after the error event has been added.
			migrator.assureEnvironmentIsNotTouched();
		}
	}

	/**
	 * Backs up only the first destination file that matches the wrapper config pattern. When
	 * nothing matches, null is passed to backupUsingCanonicalFilePath.
	 */
	private void backup() throws IOException {
		String[] targetFileList = cwcTargetDir
				.list(new ConfigurationFileMatcher(CustomWrapperConfigurationContants.CUSTOM_WRAPPER_CONFIG_FILE_PATTERN));
		File targetFile = null;
		if (targetFileList.length != 0) {
			targetFile = new File(cwcTargetDir + File.separator + targetFileList[0]);
		}
		MigrationUtil.backupUsingCanonicalFilePath(targetFile);
	}
}
