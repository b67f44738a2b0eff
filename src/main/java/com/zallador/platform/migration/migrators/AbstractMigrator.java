package com.zallador.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the platform (profile) migrators. It works on the installation data of the running
 * migration and remembers the files it changed (source file to migrated destination file), so
 * that a failed migration can put the destination files back as they were.
 */
public abstract class AbstractMigrator {

	private Map<File, File> migratedFilesMap = new HashMap<File, File>();
	private String failureReasonMessage;

	/** The installation data of the running migration (shared, not a copy). */
	public InstallationData getInstallationData() {
		return MigrationApp.getUserFeedbackProvider().getInstallationData();
	}

	public Map<File, File> getMigratedFilesMap() {
		return migratedFilesMap;
	}

	public void setMigratedFilesMap(Map<File, File> migratedFilesMap) {
		this.migratedFilesMap = migratedFilesMap == null ? new HashMap<File, File>() : migratedFilesMap;
	}

	public String getFailureReasonMessage() {
		return failureReasonMessage;
	}

	protected void setFailureReasonMessage(String failureReasonMessage) {
		this.failureReasonMessage = failureReasonMessage;
	}

	/**
	 * Puts back every migrated destination file from the copy that was made before it was
	 * changed; a file that had no copy (it was new) is removed.
	 */
	public void assureEnvironmentIsNotTouched() {
		for (File dest : migratedFilesMap.values()) {
			try {
				if (!MigrationUtil.restore(dest)) {
					dest.delete();
				}
			} catch (IOException e) {
				MigrationUtil.recordError("migrationRestoreFailed", new Object[] { dest, e.getLocalizedMessage() }, e);
			}
		}
		migratedFilesMap.clear();
	}
}
