/*
 * Builds the list of configuration files to carry from a source server installation to a
 * destination one, then copies each file across. The list comes either from the user's individual
 * picks or, for "all", from a configs.cnf listing. Its configsConfig, packagesConfig and
 * customPolicyConfig sections are resolved against the source config and packages directories by
 * getFiles and getPolicyFiles. migrate copies each file with MigrationUtil.backup, calls a
 * registered worker before and after the copy, and records one MigrationEvent per file.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigMigrator extends MigrationBase {
	public static final String MIGRATE_CONFIGS_PARAM = "migrateConfigs";
	public static final String CONFIGS_PARAM = "configs";

	/**
	 * Workers are keyed by bare file name, not path, so any listed file called server.cnf or
	 * AuditConfig.xml gets the matching worker wherever it sits.
	 */
	private Hashtable<String, IWorker> workers;

	public ConfigMigrator() {
		super();
		workers = new Hashtable<String, IWorker>();
		workers.put("server.cnf", new ServerConfWorker());
		workers.put("AuditConfig.xml", new AuditConfigWorker());
	}


	// Return a list of package-specific config files.
	private static List<File> getPackageSpecificFiles(File isDir) {
		List<File> files = new ArrayList<File>();

		File packageDir = DirectoryProvider.getPackageDir(isDir);

		// Get WmDB config file.
		File wmDBDir = new File(packageDir, "WmDB");
		// jdbc.cnf is added only when both WmDB and its config/jdbc.cnf exist, so the list holds
		// zero or one file.
		if (wmDBDir.exists()) {
			File configFile = new File(wmDBDir, "config/jdbc.cnf");
			if (configFile.exists())
				files.add(configFile);
		}

		return files;
	}

	// Get "listeners.cnf" for all packages.
	private static List<File> getListenersFile(File isDir) {
		List<File> files = new ArrayList<File>();
		// Only directories of the packages dir whose names start with "Wm" count here, and from
		// each only a file named exactly listeners.cnf in its config directory is taken.
		List<File> packages = MigrationUtil.getFiles(DirectoryProvider.getPackageDir(isDir), new FilenameFilter() {
		public boolean accept(File d, String name) {
				File newPackage = new File(d,name);
				if(newPackage.isDirectory() && name.startsWith("Wm"))
				{
					return true;
				}
				else
					return false;
		}
		 });
		 
		for (File createdPackage : packages) {
			File packageConfigLocation = new File(createdPackage, "config");
			files.addAll(MigrationUtil.getFiles(packageConfigLocation, new FilenameFilter() {
				public boolean accept(File d, String name) {
					if("listeners.cnf".equals(name))
					{
						return true;
					}
					else
						return false;
				}
			}));
		}
		
		return files;
	}

	// Given IData of files, return a List of files. The IData can also
	// include directories, in which case the list will include all
	// contained files.
	public static List<File> getFiles(IData data, final File dir) {
		List<File> configFiles = new ArrayList<File>();

		if (data != null) {
			IDataCursor cursor = data.getCursor();
			while (cursor.next()) {
				String key = cursor.getKey();
				
				// Each key is a path relative to dir. An existing file is added, and an existing
				// directory contributes its contained files. Otherwise a key starting with "*" or
				// "regex:" is expanded, and a key matching none of these adds nothing.
				File f = new File(dir, key);
  			
				if (f.exists() && f.isFile()) {
					configFiles.add(f);
				} else if (f.exists() && f.isDirectory()) {
						configFiles.addAll(MigrationUtil.getFiles(f));
				}
				else if(key.startsWith("*"))
				{
					List<File> dirs = MigrationUtil.getFiles(dir, new FilenameFilter() {
  			public boolean accept(File d, String name) {
					if (d.isDirectory()) {
					return true;
				}
				else
					return false;
				}
				});
					for(File individualPackage : dirs)
					{
						String newFile = key.replace("*", individualPackage.getName());
						File newPackageFile = new File(dir, newFile);
						if (newPackageFile.exists() && newPackageFile.isFile()) {
							configFiles.add(newPackageFile);
						} else if (newPackageFile.exists() && newPackageFile.isDirectory()) {
							configFiles.addAll(MigrationUtil.getFiles(newPackageFile));
						}
					}
				}
				else if (key.startsWith("regex:"))
				{
					FileUtil util = new FileUtil();
					Hashtable files = util.getDirectoryContents(dir);
					if(files != null)
					{
						Pattern p = Pattern.compile(key.replace("regex:", ""));
						for(Iterator iter=files.values().iterator();iter.hasNext();)
						{
							File arrOfFiles[] = (File[])iter.next();
							if(arrOfFiles != null)
							{
								for(int i=0;i<arrOfFiles.length;i++)
								{
									String fileName = arrOfFiles[i].getAbsolutePath();
									fileName = fileName.replace("\\","/");
									Matcher m = p.matcher(fileName);
									if(m.matches())
									{
										configFiles.add(arrOfFiles[i]);
									}
								}
							}
						}
					}
				}
			}
		}

		return (configFiles);
	}
	
	public static List<File> getPolicyFiles(IData data, File dir)
	{
		List<File> configFiles = new ArrayList<File>();
		
		if(data != null)
		{
			// Each pass takes a fresh cursor because checkPolicyFiles reads its cursor to the end
			// and destroys it; results from policy and wss/policies accumulate in one list.
			configFiles = checkPolicyFiles(data.getCursor(), new File( dir,"policy"), configFiles);
			configFiles = checkPolicyFiles(data.getCursor(), new File( dir,"wss/policies"), configFiles);
		}
		return configFiles;
	}
	
	// Add the files of dir whose names are not listed in the cursor.
	private static List<File> checkPolicyFiles(IDataCursor cursor, File dir, List<File> configFiles)
	{
		File[] policyFiles = dir.listFiles();
		// The keys act as an exclusion list: every entry of dir, file or subdirectory, is added
		// unless its name is a key, and a missing dir (listFiles gives null) adds nothing.
		List<String> policyFileNames = new ArrayList<>();
		while (cursor.next()) {
			String key = cursor.getKey();
			policyFileNames.add(key);
		}
		
		if (policyFiles != null) {
			for(File f : policyFiles) {
				if(!policyFileNames.contains(f.getName())) {
					configFiles.add(f);
				}
			}
		}
		
		cursor.destroy();
		
		return configFiles;
	}

	public static List<File> getListOfConfigFiles(File srcIsDir, File destIsDir) {
		
		// The listing is read from the destination's migrate directory, while every entry it names
		// is resolved against the source installation.
		File migrateDir = DirectoryProvider.getMigrateDir(destIsDir);
		File configsListingFile = new File(migrateDir, "configs.cnf");
		
		List<File> configFiles = new ArrayList<File>();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		IData data = null;
		try {
			data = coder.readFromFile(configsListingFile);
		}
		catch (IOException ex) {
			// A read failure goes to the feedback provider when one exists, otherwise to the
			// server log, and leaves data null so an empty list is returned.
			if (MigrationApp.getUserFeedbackProvider() != null) {
				MigrationUtil.recordError(
						"cfgMigrationErrInReadingConfigsFile",
						new Object[] {configsListingFile.getAbsolutePath(),
						              ex.getLocalizedMessage()}, 
						ex);
			}
			else {
				Server.logError(ex);
			}
		}
		File configDir = DirectoryProvider.getConfigDir(srcIsDir);
		File packageDir = DirectoryProvider.getPackageDir(srcIsDir);
		if (data != null) {
			IData configsConfig = IDataUtil.getIData(data.getCursor(),
					"configsConfig");
			// getFiles and getPolicyFiles return an empty list for a null IData, so a section that
			// comes back null adds nothing.
			configFiles.addAll(getFiles(configsConfig, configDir));
			IData packagesConfig = IDataUtil.getIData(data.getCursor(),
					"packagesConfig");
			
			configFiles.addAll(getFiles(packagesConfig, packageDir));
			
			IData policyConfig = IDataUtil.getIData(data.getCursor(),
					"customPolicyConfig");
			configFiles.addAll(getPolicyFiles(policyConfig, configDir));
		}

		return configFiles;
	}





	public void migrate(IData inputData) throws MigrationException {

		String migratorName = migratorBean.getName();

        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData(); 
		
		String choice = IDataUtil.getString(inputData.getCursor(),
				MIGRATE_CONFIGS_PARAM);
		// none ends here, all reads the configs.cnf listing, and individual takes the key names of
		// the configs IData.
		if (MigrationUtil.isNone(choice)) {
			return;
		}
		
		 String srcDir = installationData.getSrcDir();     //source directory name .. 
		    String destDir = installationData.getDestDir();   //destination directory name .. 
			    
		    File srcISDir = new File(srcDir);
		    File destISDir = new File(destDir); 
		List<File> configFiles = null;
		
		if(MigrationUtil.isAll(choice)) {
			MigrationUtil.recordMessage("cfgMigrationAllSelected");
			configFiles = getListOfConfigFiles(srcISDir, destISDir);
			
		}
		else if(MigrationUtil.isIndividual(choice)) {
			
			MigrationUtil.recordMessage("cfgMigrationIndividualSelected");
			IData packagesIData = IDataUtil.getIData(inputData.getCursor(), CONFIGS_PARAM);
			
			configFiles = new ArrayList<File>();
			
			IDataCursor cursor = packagesIData.getCursor();
			while(cursor.next()) {
				String fileName = (String)cursor.getKey();
				// Only keys are used, each taken as a path relative to the source installation and
				// added without checking that it exists.
				configFiles.add(new File(srcISDir, fileName));
			}
		}
		
		File destFile = null;
		
		if(configFiles.size() == 0) {
			MigrationUtil.recordMessage("cfgMigrationNoConfigsToMigrate");
		}
		else {
			for(File srcFile : configFiles) {
				
				String relativeFileName = MigrationUtil.getRelativeFileName(srcISDir, srcFile);
				// On a multi-instance destination the license key goes to common/conf three levels
				// above destISDir: "config/.." returns to destISDir and the remaining three ".."
				// climb from there.
				if(srcFile.getName().contains("terracotta-license.key") && DirectoryProvider.isMultiInstanceLayout(destISDir)) {
					destFile = new File(destISDir, "config/../../../../common/conf/terracotta-license.key");
				}
				else
				destFile = new File(destISDir, relativeFileName);
				
				boolean hasWorker = workers.containsKey(srcFile.getName());
				IWorker worker = null;
				
				try {
					
					MigrationUtil.recordMessage("\n");
					MigrationUtil.recordMessage("cfgMigrationStart", relativeFileName);
					// preProcess sees the source file before the copy, and postProcess works on
					// the copy at destFile afterwards.
					if(hasWorker) {
						worker = workers.get(srcFile.getName());
						worker.preProcess(srcFile, inputData);
					}
					MigrationUtil.backup(srcFile, destFile);
					if(hasWorker) {
						worker.postProcess(destFile);
					}
					
					MigrationUtil.recordMessage("cfgMigrationSuccessful", relativeFileName);
					
					MigrationEvent event = new MigrationEvent(
							migratorName,
							relativeFileName,
							MigrationUtil.formatMessage("cfgMigrationSuccessful", relativeFileName));
					MigrationApp.addMigrationEvent(event);
				}
				catch (Throwable ex) {
					// Any Throwable, worker failures included, becomes a failed event and a
					// recorded error; continueOnError then decides whether the remaining files are
					// still tried.
					MigrationEvent event = new MigrationEvent(
							migratorName,
							relativeFileName,
							MigrationUtil.formatMessage("cfgMigrationErrDuringCfgMigration",
									new Object[] {relativeFileName,
											ex.getLocalizedMessage()}),
							false,
							ex.getLocalizedMessage(),
							ex);
					MigrationApp.addMigrationEvent(event);
					MigrationUtil.recordError("cfgMigrationErrDuringCfgMigration",
							new Object[] {relativeFileName,
					               ex.getLocalizedMessage()},
					               ex);
					boolean continueOnError = MigrationUtil.continueOnError(
							ex.getLocalizedMessage());
					if (!continueOnError) {
						break;
					}
				}
			}
		}
	}








	public static void main(String[] args) throws Exception {
		// Prints the names of the files the listing selects; args[0] is the source installation
		// and args[1] the destination holding migrate/configs.cnf.
		File srcDir = new File(args[0]);
		File destDir = new File(args[1]);
		List<File> configFiles = getListOfConfigFiles(srcDir, destDir);
		for(int i=0; i<configFiles.size(); i++) {
			File f = configFiles.get(i);
			System.out.println("config file:" + f.getName());
		}
	}
}
