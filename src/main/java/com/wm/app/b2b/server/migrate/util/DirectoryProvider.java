package com.wm.app.b2b.server.migrate.util;

import java.io.File;
import java.nio.file.Path;

/**
 * The folders of an Integration Server directory, in the legacy layout
 * (&lt;install&gt;/IntegrationServer) and in the multiple instances layout
 * (&lt;install&gt;/IntegrationServer/instances/&lt;name&gt;), the same way the server resolves them
 * for itself.
 */
public class DirectoryProvider {

	private static final String INTEGRATION_SERVER = "IntegrationServer";
	private static final String INSTANCES = "instances";

	private DirectoryProvider() {
	}

	/** True when an element of the path of isDir is named "instances". */
	public static boolean isMultiInstanceLayout(File isDir) {
		Path path = isDir.getAbsoluteFile().toPath();
		for (Path p : path) {
			if (INSTANCES.equals(p.toString())) {
				return true;
			}
		}
		return false;
	}

	/** The IntegrationServer folder: the instance's folder two levels up, or isDir itself. */
	public static File getISRootDir(File isDir) {
		File dir = isDir.getAbsoluteFile();
		if (isMultiInstanceLayout(dir)) {
			File f = dir;
			while (f != null && !INSTANCES.equals(f.getName())) {
				f = f.getParentFile();
			}
			if (f != null && f.getParentFile() != null) {
				return f.getParentFile();
			}
		}
		return dir;
	}

	/** The installation root, the folder that holds IntegrationServer. */
	public static File getInstallRootDir(File isDir) {
		File f = getISRootDir(isDir);
		File walk = f;
		while (walk != null) {
			if (INTEGRATION_SERVER.equals(walk.getName())) {
				return walk.getParentFile();
			}
			walk = walk.getParentFile();
		}
		return f.getParentFile() != null ? f.getParentFile() : f;
	}

	/** The "instances" folder that holds the instance isDir, or isDir/instances. */
	public static File getInstancesDir(File isDir) {
		File dir = isDir.getAbsoluteFile();
		File f = dir;
		while (f != null) {
			if (INSTANCES.equals(f.getName())) {
				return f;
			}
			f = f.getParentFile();
		}
		return new File(dir, INSTANCES);
	}

	public static File getConfigDir(File isDir) {
		return new File(isDir, "config");
	}

	public static File getPackageDir(File isDir) {
		return new File(isDir, "packages");
	}

	/** The lib folder, shared by all instances in the multiple instances layout. */
	public static File getLibDir(File isDir) {
		return new File(getISRootDir(isDir), "lib");
	}

	/** bin/migrate of the IntegrationServer folder: the migration listings and mapping files. */
	public static File getMigrateDir(File isDir) {
		return new File(new File(getISRootDir(isDir), "bin"), "migrate");
	}

	public static File getCommonConfDir(File isDir) {
		return new File(new File(getInstallRootDir(isDir), "common"), "conf");
	}

	private static File getJDBCDir(File isDir) {
		return new File(getConfigDir(isDir), "jdbc");
	}

	public static File getJDBCFunctionDir(File isDir) {
		return new File(getJDBCDir(isDir), "function");
	}

	public static File getJDBCPoolDir(File isDir) {
		return new File(getJDBCDir(isDir), "pool");
	}

	public static File getJDBCDriverDir(File isDir) {
		return new File(getJDBCDir(isDir), "driver");
	}

	public static File getJDBCPropertiesDir(File isDir) {
		return new File(getJDBCDir(isDir), "properties");
	}
}
