/*
 * Resolves the installation root and the profile directory for both the source and the destination
 * of an Integration Server migration, and decides whether the platform compatibility check is
 * skipped. setInstallationDirectory must run before srcProfileDir or destProfileDir is read,
 * because it fills both fields and replaces the paths held in InstallationData with the
 * installation roots. Profile folder names come from the original instance paths, so they are
 * taken before those paths are replaced. isSkipPlatformCompatibilityCheck reads the command-line
 * arguments held by the feedback provider through reflection.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.platform.migration.migrators.AbstractMigrator;
import com.zallador.platform.migration.migrators.Constants;
import com.wm.app.b2b.server.migrate.cmd.CmdLineProcessor;
import com.wm.app.b2b.server.migrate.cmd.CmdLineToolMigrationDriver;
import com.wm.data.IData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractISMigrator extends MigrationBase {

	private static final String INTEGRATION_SERVER_FOLDER = "IntegrationServer";
	public  static final String PROFILES_FOLDER              = "profiles";

	/**
	 * Built by setInstallationDirectory as <root>/profiles/<IS or IS_name>; null until that call.
	 */
	public String srcProfileDir;
	public String destProfileDir;

	

	private static final String INSTANCE_FOLDER_NAME     = "instances";
	private static final String IS_FOLDER_NAME            = "IS";

	public void setInstallationDirectory(IData inputData, AbstractMigrator migrator) throws MigrationException {
		setInstallationDirectory(inputData, migrator.getInstallationData());
	}
	
	/**
	 * Order matters: the profile names must be computed from the instance paths before
	 * installationData's source and destination directories are overwritten with the installation
	 * roots.
	 */
	public void setInstallationDirectory(IData inputData, InstallationData installationData) throws MigrationException {

		//get profile folder name  before "instances" folder - for default and config instance it should be IS else it should be IS_<instance_name
		String srcProfileFolderName = getProfileFolderName(installationData.getSrcDir());
		String destProfileFolderName = getProfileFolderName(installationData.getDestDir());

		//get the installation directory from the <INSTALL_DIR>/profiles
		String srcDir = installationData.getSrcDir();
		srcDir = getInstallationDir(new File(srcDir)).getAbsolutePath();
		String destDir = installationData.getDestDir();
		destDir = getInstallationDir(new File(destDir)).getAbsolutePath();	

		installationData.setSrcDir(srcDir);
		installationData.setDestDir(destDir);
		// For a root of /opt/sag and a source path ending in instances/prod, this gives
		// /opt/sag/profiles/IS_prod.
		srcProfileDir = srcDir + Constants.FILE_SEPARATOR + PROFILES_FOLDER + Constants.FILE_SEPARATOR + srcProfileFolderName;
		destProfileDir = destDir + Constants.FILE_SEPARATOR + PROFILES_FOLDER + Constants.FILE_SEPARATOR + destProfileFolderName;

	}
	
	/**
	 * Checks the given directory itself first, then each parent in turn, and returns the first one
	 * that directly contains an entry named exactly IntegrationServer or profiles
	 * (case-sensitive).
	 */
	public File getInstallationDir(File instanceDir) {
		String[] filenames = instanceDir.list(); 
		
		ArrayList<String> filenameList = new ArrayList<String>(Arrays.asList(filenames));
		while(!filenameList.contains(INTEGRATION_SERVER_FOLDER) && !filenameList.contains(PROFILES_FOLDER)) {
			instanceDir = instanceDir.getParentFile();
			filenames = instanceDir.list(); 
			filenameList = new ArrayList<String>(Arrays.asList(filenames));	
		}	
		return instanceDir;
	}

	/**
	 * Walks up from the leaf to the deepest element named instances (ignoring case) and returns
	 * IS_ plus the element just below it, so .../instances/prod/config gives IS_prod. If instances
	 * appears only inside another name, such as myinstances, the walk reaches the root and the
	 * result is IS.
	 */
	private String getProfileFolderName(String instanceDirName) {
		if(instanceDirName != null && instanceDirName.contains(INSTANCE_FOLDER_NAME)) {
			File instanceDir = new File(instanceDirName);
			String instanceName = null;
			//recurse up the dir structure upto <INSTALL_DIR>/profiles/IS_<instance_name>/instances
			while(instanceDir != null && !instanceDir.getName().equalsIgnoreCase(INSTANCE_FOLDER_NAME)) {
				instanceName = instanceDir.getName();
				instanceDir = instanceDir.getParentFile();
			}
			if(instanceDir == null) {
				return IS_FOLDER_NAME;
			}
			return IS_FOLDER_NAME + "_"+ instanceName;
		}
		else {
			return IS_FOLDER_NAME;
		}
	}
	
	/**
	 * Returns true only when the feedback provider is the command-line driver and its arguments
	 * contain -skipPlatformCompatCheck, compared without case. Every other outcome, including
	 * reflection errors, records a debug message and returns false, so the check still runs.
	 */
	protected boolean isSkipPlatformCompatibilityCheck() {
		UserFeedbackProvider feedbackProvider = MigrationApp.getUserFeedbackProvider();
		if (feedbackProvider instanceof CmdLineToolMigrationDriver) {
			CmdLineToolMigrationDriver migrationDriver = (CmdLineToolMigrationDriver) feedbackProvider;
			// use reflection to access the migration arguments held by the driver.
			final String CMD_LINE_PROCESSOR_FIELD = "cmdLineProcessor";
			try {
				Field cmdLineProcessorField;
				cmdLineProcessorField = CmdLineToolMigrationDriver.class.getDeclaredField(CMD_LINE_PROCESSOR_FIELD);
				// setAccessible lets get read the field even if it is not public.
				cmdLineProcessorField.setAccessible(true);
				Object cmdLineProcessor = cmdLineProcessorField.get(migrationDriver);
				if (cmdLineProcessor instanceof CmdLineProcessor) {
					// check migration args if -skipPlatformCompatCheck was specified. return true. If not specified or wrong syntax then return false (which will cause platform check to happen).
					String[] cmdArgs = ((CmdLineProcessor) cmdLineProcessor).getArgs();
					if (cmdArgs == null) {
						MigrationUtil.recordDebugMessage("No migration arguments specified (null)");
						return false;
					}
					for (int i = 0; i < cmdArgs.length; i++) {
						if ("-skipPlatformCompatCheck".equalsIgnoreCase(cmdArgs[i])) {
							return true;
						}
					}
					MigrationUtil.recordDebugMessage(String.format("No '%s' migration driver argument specified, assuming false.", "-skipPlatformCompatCheck"));
					return false;
				} else {
					MigrationUtil.recordDebugMessage(String.format("Migration driver's '%s' field (%s) is not an instance of %s . Cannot check if %s argument is specified, assuming false",
							CMD_LINE_PROCESSOR_FIELD, cmdLineProcessor.getClass().getName(), CmdLineProcessor.class.getName(), "-skipPlatformCompatCheck"));
				}
			} catch (NoSuchFieldException e) {
				MigrationUtil.recordDebugMessage(String.format("Migration driver instance (%s) does not define a '%s' field. Cannot check if %s argument is specified, assuming false",
						migrationDriver.getClass().getName(), CMD_LINE_PROCESSOR_FIELD, "-skipPlatformCompatCheck"));
			} catch (SecurityException | IllegalAccessException | IllegalArgumentException | NullPointerException e) {
				MigrationUtil.recordDebugMessage(String.format("Cannot read '%s' field of Migration driver instance (%s), reason: %s. Cannot check if %s argument is specified, assuming false",
						CMD_LINE_PROCESSOR_FIELD, migrationDriver.getClass().getName(), e.getMessage(), "-skipPlatformCompatCheck"));
			}

		} else {
			MigrationUtil.recordDebugMessage(String.format("UserFeedbackProvider (%s) is not an instance of %s, cannot check if %s argument is specified, assuming FALSE.",
					feedbackProvider.getClass().getName(), CmdLineToolMigrationDriver.class.getName(), "-skipPlatformCompatCheck"));
		}
		return false;
	}

}
