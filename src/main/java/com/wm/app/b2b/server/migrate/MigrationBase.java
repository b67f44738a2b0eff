package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;

import java.io.File;

/**
 * Base of every migration step. The migration application creates the step from its
 * migrators.cnf entry and calls migrate with the data that the step's client gathered.
 */
public abstract class MigrationBase {

	protected MigratorBean migratorBean;

	public void setMigratorBean(MigratorBean migratorBean) {
		this.migratorBean = migratorBean;
	}

	public MigratorBean getMigratorBean() {
		return migratorBean;
	}

	public abstract void migrate(IData inputData) throws Exception;

	/** Records a successful event of this migrator for the item. */
	protected void addMigrationEvent(String item, String message) {
		MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), item, message));
	}

	/** Records a failed event of this migrator for the item. */
	protected void addMigrationEvent(String item, String message, Throwable error) {
		MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), item, message, false,
				error.getLocalizedMessage(), error));
	}

	/**
	 * The two custom jar directories of the destination installation (the installation's common
	 * library extension folder and the server's lib/jars/custom), from which JDBC drivers are
	 * loaded while migrating.
	 */
	public static String[] getMigrationTargetCustomJarPaths() {
		InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File destDir = new File(data.getDestDir());
		File commonExt = new File(DirectoryProvider.getInstallRootDir(destDir), "common/lib/ext");
		File custom = new File(DirectoryProvider.getLibDir(destDir), "jars/custom");
		return new String[] { commonExt.getAbsolutePath(), custom.getAbsolutePath() };
	}
}
