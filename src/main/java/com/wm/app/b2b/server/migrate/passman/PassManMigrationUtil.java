package com.wm.app.b2b.server.migrate.passman;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.passman.PasswordManagerException;

import java.io.File;

/**
 * Access to the outbound password store of the source installation while migrating.
 */
public class PassManMigrationUtil {

	private final File configDir;

	private PassManMigrationUtil(File configDir) {
		this.configDir = configDir;
	}

	/** The password store under the config folder of the migration's source installation. */
	public static PassManMigrationUtil getSourcePassman() {
		String srcDir = MigrationApp.getUserFeedbackProvider().getInstallationData().getSrcDir();
		return new PassManMigrationUtil(DirectoryProvider.getConfigDir(new File(srcDir)));
	}

	/** Every handle of the store, internal ones included. */
	public String[] listAllHandles() throws PasswordManagerException {
		OutboundPasswordAdministrator.initWithAbsolutePathnames(configDir);
		return OutboundPasswordAdministrator.listHandles();
	}
}
