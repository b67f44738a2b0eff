package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jndi.resources.JNDIBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Properties;

/**
 * This class provides methods necessary for saving, loading and unloading
 * external JNDI nodes from the platform.
 * 
 */

public class JNDIConfigurationIO {

	private static final String fs = System.getProperty("file.separator");

	/**
	 * Name used to store a JNDI alias description in the JNDI properties file.
	 */
	public static final String JNDI_DESCRIPTION = "is.jndiAlias.description";

	private String JNDI_CONFIG_FILE;

	public JNDIConfigurationIO() {
		this(Server.getHomeDir());
	}

	public JNDIConfigurationIO(File rootDir) {
		// Trailing separator lets callers append file names by plain concatenation.
		JNDI_CONFIG_FILE = rootDir + fs + "config" + fs + "jndi" + fs;
	}

	/**
	 * Saves all properties included in, prop, to disk under the specified
	 * JNDIName. This method assumes all property values are set.
	 * 
	 * @param jndiName
	 *            - alias of JNDI Node being added to the system.
	 * @param prop
	 *            - properties that make up this external alias.
	 * @param description
	 *            - description of this alias.
	 * @throws Exception
	 */
	void storeJNDIPropertiesFile(String jndiName, Properties prop,
			String description) throws Exception {
		File path = new File(JNDI_CONFIG_FILE);
		// mkdir creates only the last level; if the config directory is missing, the store below
		// fails when the file is opened.
		if (!path.exists()) {
			path.mkdir();
		}

		// The alias name is inserted unchanged into the file name, so it must be usable as one;
		// getJNDIAliasFile builds the same name under the server home.
		File f = new File(path, "jndi_" + jndiName + ".properties");
		// Refuses to overwrite, so updating an alias requires deleting its file first.
		if (f.exists()) {
			throw new JNDIConfigurationException(
					JNDIBundle.FILE_ALREADY_EXISTS, f.getAbsolutePath());
		}
		// set the description of this JNDI node in the properties file
		prop.setProperty(JNDI_DESCRIPTION, description);

		FileOutputStream fos = new FileOutputStream(f);
		try {
			prop.store(fos, "JNDI properties for " + jndiName);
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns a File referencing the file which stores this JNDI alias in the
	 * system.
	 * 
	 * @param jndiName
	 *            - JNDI alias name.
	 * @return the JNDI alias properties file.
	 */
	public static File getJNDIAliasFile(String jndiName) {
		File path = new File(Server.getHomeDir() + fs + "config" + fs + "jndi"
				+ fs);
		File f = new File(path, "jndi_" + jndiName + ".properties");
		return f;
	}

	/**
	 * Deletes the properties file associated with the JNDI alias, "jndiName",
	 * in the JNDI storage directory.
	 * 
	 * @param jndiName
	 *            - name of JNDI alias, whose properties file is to be removed.
	 */
	void deleteJNDIPropertiesFile(String jndiName) throws Exception {
		// Relies on the trailing separator in JNDI_CONFIG_FILE to form the path.
		File f = new File(JNDI_CONFIG_FILE + "jndi_" + jndiName + ".properties");
		if (!f.exists()) {
			throw new JNDIConfigurationException(JNDIBundle.FILE_DOES_NOT_EXIST,
					f.getAbsolutePath());
		}
		// A false return from delete, such as from a locked file or missing permission, is
		// reported as its own error distinct from a missing file.
		if (!f.delete()) {
			throw new JNDIConfigurationException(JNDIBundle.UNABLE_TO_DELETE_FILE,
					f.getAbsolutePath());
		}
	}

	/**
	 * Filter class for determining valid JNDI properties files.
	 */
	private class JNDIFilenameFilter implements FilenameFilter {
		/**
		 * JNDI files always begin with this prefix
		 */
		String startsWith = "jndi_";
		/**
		 * JNDI files always end with this extension
		 */
		String endsWith = ".properties";

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		@Override
		public boolean accept(File dir, String name) {
			// Only jndi_*.properties files count as aliases; other files in the directory are
			// ignored.
			if (name.startsWith(startsWith) && name.endsWith(endsWith)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns a list of filenames, currently residing in the JNDI config
	 * directory.
	 * 
	 * @return - JNDI config filenames
	 */
	String[] getJNDIFileNames() {
		File path = new File(JNDI_CONFIG_FILE);
		// Returns null, not an empty array, when the directory does not exist or cannot be read.
		return path.list(new JNDIFilenameFilter());
	}

	/**
	 * Loads the properties, comprising a JNDI alias, "jndiFileName".
	 * 
	 * @param jndiFileName
	 *            - includes the extension (i.e. jndi_name.properties).
	 * @return Properties loaded.
	 */
	Properties loadJNDIPropertiesFile(String jndiFileName) throws Exception {
		Properties p = new Properties();
		File f = new File(JNDI_CONFIG_FILE, jndiFileName);
		if (f.exists() && f.isFile()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				p.load(fis);
			} finally {
				fis.close();
			}
			// A readable but empty file is rejected as invalid rather than loaded as an alias with
			// no settings.
			if (p.isEmpty()) {
				// something is wrong with this file.
				throw new JNDIConfigurationException(
						JNDIBundle.INVALID_PROPERTIES_FILE, jndiFileName);
			}
			return p;
		}
		// Also thrown when the name denotes a directory rather than a file.
		throw new JNDIConfigurationException(JNDIBundle.FILE_NOT_FOUND,
				f.getAbsolutePath());
	}

}
