/*
 * Migrates an Integration Server instance when the destination uses the multi-instance layout. The
 * instance name is the last path element of the destination directory. The instance is created
 * through the Ant target "create" unless both its instance directory and its "IS_" profile
 * directory already exist. Optional Wm packages from the source are then installed through the Ant
 * target "update", and a success event is added. Every step reads the source and destination
 * directories from the installation data held by MigrationApp's user feedback provider, and both
 * Ant targets run through executeAntTarget.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class InstanceMigrator extends MigrationBase {
	public void migrate(IData pipeline) throws Exception {
		InstallationData outputInstallationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File destDirectory = new File(outputInstallationData.getDestDir());
		// Other layouts return here without recording any message or event.
		if (!IntegrationServerCmdLineToolMigrationDriver.isMultiInstanceLayout(outputInstallationData.getDestDir())) {
			return;
		}
		// For example, a destination of ".../instances/prod" gives the instance name "prod".
		String instanceName = destDirectory.getName();
		String className = migratorBean.getName();
		MigrationEvent migrationEvent;
		// A half-present instance (only one of its two directories) also yields false, so creation
		// is still attempted for it.
		boolean instanceExists = checkInstanceExists(instanceName);
		if (!instanceExists) {
			createInstance(instanceName);
		}
		// Packages are updated whether or not the instance was just created.
		updatePackages(instanceName);
		migrationEvent = new MigrationEvent(className, instanceName,
				MigrationUtil.formatMessage("instanceMigratorSuccessfulMsg", instanceName));
		MigrationApp.addMigrationEvent(migrationEvent);
	}

	private void createInstance(String instanceName) {
		InstallationData outData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File outPutDir = new File(outData.getDestDir());
		// The license key is read from the "default" instance's config directory, not from the
		// instance being created.
		File outDir = new File(DirectoryProvider.getInstancesDir(outPutDir), "default");
		File defConfigDir = DirectoryProvider.getConfigDir(outDir);
		File outfile = new File(defConfigDir, "licenseKey.xml");
		String licensePath = new File(defConfigDir, "licenseKey.xml").getAbsolutePath();
		MigrationUtil.recordMessage("\n");
		MigrationUtil.recordMessage("instanceMigratorCreateInstanceMsg", instanceName);
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("instance.name", instanceName);
		// license.file is passed to Ant only when that file exists, so the create target runs
		// without it otherwise.
		if (outfile.exists()) {
			props.put("license.file", licensePath);
		}
		// Setting the system property watt.migrate.installAsService to "true" in any letter case
		// adds install.service=true.
		String installService = System.getProperty("watt.migrate.installAsService");
		if (installService != null && installService.equalsIgnoreCase("true")) {
			props.put("install.service", "true");
		}
		executeAntTarget("create", props);
		MigrationUtil.recordMessage("instanceMigratorInstanceSuccessMsg", instanceName);
	}

	private boolean checkInstanceExists(String instanceName) {
		// The profile directory name is "IS_" plus the instance name, under the install root's
		// "profiles" directory.
		String profInstName = "IS_" + instanceName;
		InstallationData outputData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File destDirectory = new File(outputData.getDestDir());
		File instContainer = new File(DirectoryProvider.getInstancesDir(destDirectory), instanceName);
		File profDir = new File(DirectoryProvider.getInstallRootDir(destDirectory), "profiles");
		File profInstContainer = new File(profDir, profInstName);
		boolean profInstExists = profInstContainer.exists();
		boolean instExists = instContainer.exists();
		// Both present means a complete instance. Exactly one present records a warning and still
		// returns false, so creation runs.
		if (profInstExists & instExists) {
			MigrationUtil.recordMessage("instanceMigratorInstanceExistsMsg", instanceName);
			return true;
		} else if (profInstExists || instExists) {
			MigrationUtil.recordWarning("instanceMigratorInstanceExistsWarn", instanceName);
			return false;
		}
		return false;
	}

	private void updatePackages(final String instance) {
		InstallationData outputData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File dstFile = new File(outputData.getDestDir());
		File dstPkgDir = DirectoryProvider.getPackageDir(dstFile);
		File dstISRootPkgDir = DirectoryProvider.getPackageDir(DirectoryProvider.getISRootDir(dstFile));
		File srcFile = new File(outputData.getSrcDir());
		File srcPkgDir = DirectoryProvider.getPackageDir(srcFile);

		// Core packages are excluded by the filter below and are never candidates for
		// installation.
		final String[] corePackageArray = { "WmART", "WmARTExtDC", "WmFlatFile",
				"WmISExtDC", "WmPublic", "WmRoot", "WmTomcat", "WmVCS",
				"WmXSLT", "WmWin32" };
		final List<String> corePackageList = Arrays.asList(corePackageArray);

		// The filter accepts directories whose names start with "Wm" and are not core packages.
		// For example, WmJDBCAdapter is accepted, while WmPublic and a plain file named WmX are
		// rejected.
		final FilenameFilter wmPackageFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File newFile = new File(dir, name);
				if (newFile.isDirectory()) {
					return name.startsWith("Wm")
							&& !corePackageList.contains(name) ? true : false;
				}
				return false;
			}
		};
		// File.list returns null when srcPkgDir is not a readable directory, and that case returns
		// the same way as an empty list.
		String[] wmPkgList = srcPkgDir.list(wmPackageFilter);
		if (wmPkgList == null || wmPkgList.length == 0) {
			return;

		}
		// The first list holds the Wm packages under the IS root's package directory, and the
		// second holds those already in the destination package directory.
		List<String> dstPkIcntList = Arrays.asList(dstISRootPkgDir
				.list(wmPackageFilter));
		List<String> dstInstalPkgList = Arrays.asList(dstPkgDir
				.list(wmPackageFilter));
		List<String> listInstall = new ArrayList<String>();
		List<String> noPkgInTgtList = new ArrayList<String>();
		// A package present under the IS root but not in the destination is queued for install.
		// One already in the destination is skipped. One missing from the IS root is only
		// reported.
		for (String pkg : wmPkgList) {
			if (dstPkIcntList.contains(pkg)) {
				if (!dstInstalPkgList.contains(pkg)) {
					listInstall.add(pkg);
				}
			} else {
				noPkgInTgtList.add(pkg);
			}
		}
		if (!noPkgInTgtList.isEmpty()) {
			MigrationUtil.recordMessage("instanceMigratorNoPkgsTarget", noPkgInTgtList.toString());
		}
		if (listInstall.isEmpty()) {
			return;
			
		}
			
		// Builds a comma-separated list, for example [WmA, WmB] becomes "WmA,WmB".
		String pkgListToInstal = "";
		for (String pkgName : listInstall) {
			if (!pkgListToInstal.isEmpty())
				pkgListToInstal += ",";
			pkgListToInstal += pkgName;
		}
		
		MigrationUtil.recordMessage("instanceMigratorNoInstallPkgs", pkgListToInstal);
		HashMap<String, String> installPkgHashMap = new HashMap<String, String>();
		// These keys become the Ant user properties instance.name and package.list.
		installPkgHashMap.put("instance.name", instance);
		installPkgHashMap.put("package.list", pkgListToInstal);
		executeAntTarget("update", installPkgHashMap);
		MigrationUtil.recordMessage("instanceMigratorInstallSuccess");
	}

	/**
	 * Loads is_instance.xml from the destination's parent directory, sets the instance and
	 * platform directories plus the given properties as Ant user properties, and runs the named
	 * target. A BuildException is recorded as a failed event and an error, and then the JVM exits
	 * with status 1.
	 */
	private void executeAntTarget(String target, final HashMap<String, String> installPkgHashMap) {
		InstallationData outputData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File destDirectory = new File(outputData.getDestDir());
		// The destination's parent is both the build file's directory and the instances.dir
		// property.
		File instancesRootDir = destDirectory.getParentFile().getAbsoluteFile();
		File createInstanceFile = new File(instancesRootDir, "is_instance.xml");
		String className = migratorBean.getName();
		try {
			Project p = new Project();
			p.setUserProperty("ant.file", createInstanceFile.getAbsolutePath());
			try {
				// The canonical path is preferred, and the absolute path is used if
				// canonicalization throws.
				p.setUserProperty("instances.dir", instancesRootDir.getCanonicalPath());
			} catch (Exception e) {
				p.setUserProperty("instances.dir", instancesRootDir.getAbsolutePath());
			}
			File platformDir = DirectoryProvider.getInstallRootDir(destDirectory);
			p.setUserProperty("platform.installDir", platformDir.getAbsolutePath());
			// User properties are set before the file is parsed, so properties of the same name in
			// the build file cannot override them.
			if (installPkgHashMap != null && !installPkgHashMap.isEmpty()) {
				for (String pkgName : installPkgHashMap.keySet()) {
					p.setUserProperty(pkgName, installPkgHashMap.get(pkgName));
				}
			}
			p.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			// Registers the helper under the reference name Ant uses to look it up while parsing.
			p.addReference("ant.projectHelper", helper);
			helper.parse(p, createInstanceFile);
			p.executeTarget(target);
		} catch (BuildException e) {
			String errorMsg = MigrationUtil.formatMessage("instanceMigratorScriptTarget", target);
			MigrationEvent migrationEvent = new MigrationEvent(className, errorMsg,
					MigrationUtil.formatMessage("instanceMigratorErrExecutingMsg",
							new Object[] { errorMsg, e.getLocalizedMessage() }),
					false, e.getLocalizedMessage(), e);
			MigrationApp.addMigrationEvent(migrationEvent);
			MigrationUtil.recordError("instanceMigratorErrExecutingMsg",
					new Object[] { errorMsg, e.getLocalizedMessage() }, e);
			// Terminates the whole process, so no later migration step runs after an Ant failure.
			System.exit(1);
		}
	}
}
