package com.zallador.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Migrates the JAAS login configuration of a profile: the file that the profile's
 * configuration/config.ini names in java.security.auth.login.config is taken over from the source
 * profile into the file that the destination profile names.
 */
public class JAASConfigurationMigrator extends AbstractMigrator {

	private static final String JAAS_PROPERTY = "java.security.auth.login.config";

	/**
	 * Returns false, with the reason in getFailureReasonMessage(), when either profile names no
	 * JAAS file or the source file is missing.
	 */
	public boolean migrateProfile(IData input, File srcProfileDir, File destProfileDir) throws MigrationException {
		File srcJaas = getJaasFile(srcProfileDir);
		File destJaas = getJaasFile(destProfileDir);
		if (srcJaas == null || destJaas == null) {
			setFailureReasonMessage(MigrationUtil.formatMessage("jaasCfgMigrationNoJaasFile",
					srcJaas == null ? srcProfileDir : destProfileDir));
			return false;
		}
		if (!srcJaas.isFile()) {
			setFailureReasonMessage(MigrationUtil.formatMessage("jaasCfgMigrationNoJaasFile", srcJaas));
			return false;
		}
		try {
			getMigratedFilesMap().put(srcJaas, destJaas);
			MigrationUtil.backup(srcJaas, destJaas);
		} catch (IOException e) {
			setFailureReasonMessage(e.getLocalizedMessage());
			throw new MigrationException(e);
		}
		return true;
	}

	private File getJaasFile(File profileDir) throws MigrationException {
		File configIni = new File(profileDir, "configuration/config.ini");
		if (!configIni.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(configIni);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			setFailureReasonMessage(e.getLocalizedMessage());
			throw new MigrationException(e);
		}
		String path = props.getProperty(JAAS_PROPERTY);
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		File f = new File(path.trim());
		return f.isAbsolute() ? f : new File(profileDir, path.trim());
	}
}
