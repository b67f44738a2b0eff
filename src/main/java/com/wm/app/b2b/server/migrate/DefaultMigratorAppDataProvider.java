package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.InputStream;

/**
 * Describes the product being migrated: its name, how to read the version of an installation and
 * which migration steps run (the migrators.cnf listing).
 */
public abstract class DefaultMigratorAppDataProvider {

	public abstract String getAppName();

	public abstract String getAppDisplayName();

	/** The product version of the installation in dir, or null when it cannot be read. */
	public abstract String getVersion(String dir);

	/**
	 * The listing of the migration steps, one a line: name, migrator class and, optionally, the
	 * class of the command line client that gathers the step's input. Lines starting with # are
	 * comments.
	 */
	public abstract InputStream getMigratorsConfig() throws MigrationException;

	/** A source directory is valid when it is an existing directory. */
	public boolean isValidProductSrcDir(String srcDir) {
		if (srcDir == null || srcDir.trim().length() == 0) {
			return false;
		}
		return new File(srcDir).isDirectory();
	}
}
