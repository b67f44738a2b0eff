package com.zallador.platform.migration.migrators.cwc;

import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.zallador.platform.migration.migrators.AbstractMigrator;
import com.zallador.platform.migration.util.ConfigurationFileMatcher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Migrates a wrapper configuration file from a source configuration folder into the target one:
 * the target's entries are kept, the source's entries are laid over them, with property names
 * renamed as a mapping file says and paths of the source installation turned into paths of the
 * destination installation.
 */
public class CustomWrapperFileMigrator {

	private final String srcInstallDir;
	private final String destInstallDir;
	private final File sourceDir;
	private final File targetDir;
	private final String filePattern;
	private final String srcVersion;
	private final AbstractMigrator migrator;

	private boolean ignoreFileExist;
	private CustomWrapperConfigurationFactory configurationFactory = new CustomWrapperConfigurationFactory();
	private File mappingFilesDir;
	private final Map<File, File> migratedFilesMap = new HashMap<File, File>();
	private String errorMessage;

	public CustomWrapperFileMigrator(String srcInstallDir, String destInstallDir, File sourceDir,
			File targetDir, String filePattern, String srcVersion, AbstractMigrator migrator) {
		this.srcInstallDir = srcInstallDir;
		this.destInstallDir = destInstallDir;
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
		this.filePattern = filePattern;
		this.srcVersion = srcVersion;
		this.migrator = migrator;
	}

	/** When false, an existing target file stops the migration. */
	public void setIgnoreFileExist(boolean ignoreFileExist) {
		this.ignoreFileExist = ignoreFileExist;
	}

	public void setConfigurationFactory(CustomWrapperConfigurationFactory configurationFactory) {
		this.configurationFactory = configurationFactory;
	}

	/**
	 * Folder of the mapping files: &lt;srcVersion&gt;/custom_wrapper.mapping is used when there,
	 * else custom_wrapper.mapping; each holds lines of old name=new name.
	 */
	public void setMappingFilesDir(File mappingFilesDir) {
		this.mappingFilesDir = mappingFilesDir;
	}

	public Map<File, File> getMigratedFilesMap() {
		return migratedFilesMap;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** Migrates every source file that matches the pattern; false (see getErrorMessage) on failure. */
	public boolean migratePropertiesFile() {
		String[] names = sourceDir.list(new ConfigurationFileMatcher(filePattern));
		if (names == null || names.length == 0) {
			errorMessage = MigrationUtil.formatMessage("jswMigrationNoSourceFile", sourceDir.getAbsolutePath());
			return false;
		}
		try {
			Map<String, String> mapping = configurationFactory.load(getMappingFile());
			for (String name : names) {
				File src = new File(sourceDir, name);
				File target = new File(targetDir, name);
				if (target.exists() && !ignoreFileExist) {
					errorMessage = MigrationUtil.formatMessage("jswMigrationTargetExists", target.getAbsolutePath());
					return false;
				}
				Map<String, String> merged = new LinkedHashMap<String, String>(configurationFactory.load(target));
				for (Map.Entry<String, String> e : configurationFactory.load(src).entrySet()) {
					String key = mapping.containsKey(e.getKey()) ? mapping.get(e.getKey()) : e.getKey();
					merged.put(key, rebase(e.getValue()));
				}
				migratedFilesMap.put(src, target);
				targetDir.mkdirs();
				configurationFactory.store(merged, target);
			}
			if (migrator != null) {
				migrator.setMigratedFilesMap(migratedFilesMap);
			}
			return true;
		} catch (IOException e) {
			errorMessage = e.getLocalizedMessage();
			return false;
		}
	}

	private File getMappingFile() {
		if (mappingFilesDir == null) {
			return null;
		}
		if (srcVersion != null) {
			File f = new File(new File(mappingFilesDir, srcVersion), CustomWrapperConfigurationContants.MAPPING_FILE_NAME);
			if (f.isFile()) {
				return f;
			}
		}
		return new File(mappingFilesDir, CustomWrapperConfigurationContants.MAPPING_FILE_NAME);
	}

	/** Replaces the source installation's path in a value by the destination's, in either slash form. */
	private String rebase(String value) {
		if (value == null || srcInstallDir == null || destInstallDir == null) {
			return value;
		}
		String v = value.replace(srcInstallDir, destInstallDir);
		String srcForward = srcInstallDir.replace('\\', '/');
		if (srcForward.equals(srcInstallDir)) {
			return v;
		}
		return v.replace(srcForward, destInstallDir.replace('\\', '/'));
	}
}
