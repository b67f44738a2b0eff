/*
 * Rewrites a server profile's custom wrapper configuration file in place so that its JVM options
 * suit the newer release. migrate reads the custom file and the main wrapper.conf from the same
 * configuration directory into Properties. It then revises the log4j2 option, drops the old log4j
 * and OpenJSSE options, and filters the prepend-classes list. Finally it writes the result back
 * sorted by key and records a success or failure event. The helpers all locate an option by the
 * start of its value, not by its key, because the numbered key a given option sits under varies
 * from file to file.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.platform.migration.migrators.CustomWrapperConfigurationMigrator;
import com.wm.app.b2b.server.migrate.cmd.PlatformMigratorUtil;
import com.wm.data.IData;
import com.wm.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Migrator to migrate Integration Server custom wrapper to the newer release
 */
public class ISCustomWrapperMigrator extends AbstractISMigrator {

	public static final String CUSTOM_WRAPPER_CONFIG_FILE_NAME = "custom_wrapper.conf";
	public static final String MAIN_TANUKI_WRAPPER_CONFIGURATION_FILE_NAME = "wrapper.conf";
	public static final String WRAPPER_JAVA_ADDITIONAL = "wrapper.java.additional.";
	public static final String LOG4J2_CONFIGURATION_PROP = "-Dlog4j.configurationFile=";
	public static final String LOG4J1_CONFIGURATION_PROP = "-Dlog4j.configuration=";
	public static final String DWATT_SERVER_PREPEND_CLASSES = "-Dwatt.server.prepend.classes=";
	public static final String USE_OPEN_JSSE = "-XX:+UseOpenJSSE";
	public static final String WEBM_OVERRIDE_JAVA_SECURITY = "-Djava.security.properties=config/security/webm_override_java.security";
	public static final String STRIPQUOTES = ".stripquotes";
	/**
	 * Extra log4j2 file appended to the log4j2 option's comma-separated list; its presence is also
	 * the marker that the option was already revised.
	 */
	private static final String TC_LOG4J_FILE = ".tc.custom.log4j2.properties";

	@Override
	public void migrate(IData inputData) throws Exception {

		CustomWrapperConfigurationMigrator migrator = new CustomWrapperConfigurationMigrator();
		
		// Skip when the source is not valid for profile migration.
		if (!PlatformMigratorUtil.isValidSourceForProfileMigration(migrator.getInstallationData().getSrcDir())) {
			MigrationUtil.recordMessage("isCustWrapperMigSkipped_noprofile");
			return;
		}
				
		// Set up the installation and profile directories.
		setInstallationDirectory(inputData, migrator.getInstallationData());
		
		File profileConfDir = new File(destProfileDir + File.separator + "configuration");
		File customWrapperFile = new File(profileConfDir,CUSTOM_WRAPPER_CONFIG_FILE_NAME);
		String migratorName = migratorBean.getName();
		MigrationEvent event;
		
		try {
			// Failures while reading, revising or writing land in the catch below as a failure
			// event instead of propagating, but the checks and the setInstallationDirectory call
			// above run outside this try.
			Properties customWrapperProps = getWrapperProperties(customWrapperFile);
			updateLog4j2Property(customWrapperProps, getWrapperProperties(new File(profileConfDir, MAIN_TANUKI_WRAPPER_CONFIGURATION_FILE_NAME)));

			// The log4j1 prefix ends in '=' right after "configuration", so it cannot match the
			// log4j2 option, which continues with "File=".
			removeOldEntry(customWrapperProps, LOG4J1_CONFIGURATION_PROP);
			removeOldEntry(customWrapperProps, USE_OPEN_JSSE);
			
			// The java.security override entry is only reported here and is left unchanged.
			String javaSecKey = getPropKeyFromProperties(customWrapperProps, WEBM_OVERRIDE_JAVA_SECURITY);
			if (javaSecKey != null)
				MigrationUtil.recordMessage("isCustWrapperCurrentEntry", new Object[] {javaSecKey, customWrapperProps.get(javaSecKey)});
			cleanupPrependClasses(customWrapperProps);
			// clean duplicate properties if any occurred, writing the same file
			writeCustomWrapperFile(customWrapperFile, customWrapperProps);
			MigrationUtil.recordMessage("isCustWrapperSavedFile", customWrapperFile.getAbsolutePath());
			MigrationUtil.recordMessage("isCustWrapperSuccessMsg");

			event = new MigrationEvent(migratorName, customWrapperFile.getAbsolutePath(), "isCustWrapperSuccessEvent");
			MigrationApp.addMigrationEvent(event);
		}
		catch (Exception e) {
			MigrationUtil.recordError("isCustWrapperFailureMsg", e.getMessage());
			event = new MigrationEvent(migratorName, customWrapperFile.getAbsolutePath(), 
					MigrationUtil.formatMessage("isCustWrapperFailureEvent"), false, e.getMessage(), e);
			MigrationApp.addMigrationEvent(event);
		}
	}

	/**
	 * With no log4j2 option in the custom file, a new one is built from wrapper.conf. Otherwise
	 * the existing option is rebuilt, and the extra file is appended only if it is not already
	 * listed.
	 */
	private void updateLog4j2Property(Properties customWrapperProps, Properties wrapperProps) {

		String customWrapperLog4j2Key = getPropKeyFromProperties(customWrapperProps, LOG4J2_CONFIGURATION_PROP);
		if (Strings.isEmpty(customWrapperLog4j2Key)) {
			createNewLog4j2Entry(customWrapperProps, wrapperProps);
		}
		else {
			MigrationUtil.recordMessage("isCustWrapperCurrentEntry", new Object[] {customWrapperLog4j2Key, customWrapperProps.get(customWrapperLog4j2Key)});
			String revisedValue = updateLog4j2ValueForInstance(customWrapperProps, wrapperProps, customWrapperLog4j2Key);
			if (revisedValue.contains(ISCustomWrapperMigrator.TC_LOG4J_FILE)) {
				MigrationUtil.recordMessage("isCustWrapper_Log4j2_no_change");
			}
			else {
				MigrationUtil.recordMessage("isCustWrapperUpdateNeeded1");
				revisedValue = makeNewLog4jValue(revisedValue, TC_LOG4J_FILE);
			}
			MigrationUtil.recordMessage("isCustWrapperUpdatingEntry", new Object[] {customWrapperLog4j2Key, revisedValue});
			customWrapperProps.put(customWrapperLog4j2Key, revisedValue);
			// The stripquotes companion key is added only when absent, so an existing setting is
			// kept.
			if (Strings.isEmpty(customWrapperProps.getProperty(customWrapperLog4j2Key + STRIPQUOTES))) {
				customWrapperProps.put(customWrapperLog4j2Key + STRIPQUOTES, "TRUE");
			}
		}
	}

	/**
	 * Any list entry ending in the default configuration/logging/log4j2.properties path, with
	 * either separator, is swapped for the unquoted value of wrapper.conf's option. Other entries
	 * are kept in order. For example, custom "x/configuration/logging/log4j2.properties,my.props"
	 * with wrapper.conf "base.props" becomes -Dlog4j.configurationFile="base.props,my.props".
	 */
	private String updateLog4j2ValueForInstance(Properties customWrapperProps, Properties wrapperProps, String customWrapperLog4j2Key) {
		String propValue = getValueFromPropertyValue(customWrapperProps.getProperty(customWrapperLog4j2Key));
		StringTokenizer st = new StringTokenizer(propValue, ",");
		StringBuilder sb = new StringBuilder(LOG4J2_CONFIGURATION_PROP);
		sb.append("\"");
		boolean first = true;
		while (st.hasMoreTokens()) {
			if (!first)
				sb.append(",");
			else
				first = false;
			String token = st.nextToken();
			if(token.endsWith("configuration/logging/log4j2.properties") || token.endsWith("configuration\\logging\\log4j2.properties"))
				sb.append(getValueFromPropertyValue(wrapperProps.getProperty(getPropKeyFromProperties(wrapperProps, LOG4J2_CONFIGURATION_PROP))));
			else
				sb.append(token);
		}
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * Strips everything up to and including the first '=' and, if the remainder starts with a
	 * quote, its first and last characters. For example, -Dlog4j.configurationFile="a,b" yields
	 * a,b.
	 */
	private String getValueFromPropertyValue(String propValue) {
		int quoteIndex;

		String revisedValue = propValue;
		// remove log4j2PropKey
		int idxEquals = propValue.indexOf("=");
		if (idxEquals == propValue.length()) {
			return "";
		} else if (idxEquals > 0)
			revisedValue = propValue.substring(idxEquals + 1);

		// remove the quotes around the file paths
		quoteIndex = revisedValue.indexOf("\"");
		if (quoteIndex == 0)
			revisedValue = revisedValue.substring(quoteIndex + 1,
					revisedValue.length() - 1);
		return revisedValue;

	}

	private void createNewLog4j2Entry(Properties customWrapperProps,	Properties wrapperProps) {

		String currentLog4jValue = wrapperProps.getProperty(getPropKeyFromProperties(wrapperProps, LOG4J2_CONFIGURATION_PROP));
		MigrationUtil.recordMessage("isCustWrapperUpdateNeeded2");
		// The new option goes under the first free numbered key from 203 upward, so it does not
		// overwrite an existing additional option.
		String propKey = WRAPPER_JAVA_ADDITIONAL + getNextJavaAdditionalPropertyKey(customWrapperProps);
		
		String revisedValue = makeNewLog4jValue(currentLog4jValue, TC_LOG4J_FILE);
		
		MigrationUtil.recordMessage("isCustWrapperUpdatingEntry", new Object[] {propKey, revisedValue});
		customWrapperProps.put(propKey, revisedValue);
		
		if (Strings.isEmpty(customWrapperProps.getProperty(propKey + STRIPQUOTES))) {
			customWrapperProps.put(propKey + STRIPQUOTES, "TRUE");
		}
	}

	/**
	 * Drops every semicolon-separated entry containing wm-converters.jar. For example,
	 * a.jar;wm-converters.jar;b.jar becomes -Dwatt.server.prepend.classes=a.jar;b.jar. The rebuilt
	 * value carries no surrounding quotes, because getValueFromPropertyValue removed them.
	 */
	private void cleanupPrependClasses(Properties customWrapperProps) {
		String prependClassesKey = getPropKeyFromProperties(customWrapperProps, DWATT_SERVER_PREPEND_CLASSES);
		if (!Strings.isEmpty(prependClassesKey)) {
			MigrationUtil.recordMessage("isCustWrapperCurrentEntry", new Object[] {prependClassesKey, customWrapperProps.getProperty(prependClassesKey)});
			String prependClasses = customWrapperProps.getProperty(prependClassesKey).trim();
			prependClasses = getValueFromPropertyValue(prependClasses);

			if (!Strings.isEmpty(prependClasses)) {
				StringTokenizer st = new StringTokenizer(prependClasses, ";");
				StringBuilder sb = new StringBuilder(DWATT_SERVER_PREPEND_CLASSES);
				boolean first = true;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (!token.contains("wm-converters.jar")) {
						if (!first)
							sb.append(";");
						else
							first = false;
						sb.append(token);
					}
				}
				MigrationUtil.recordMessage("isCustWrapperUpdatingEntry", new Object[] {prependClassesKey, sb.toString()});
				customWrapperProps.put(prependClassesKey, sb.toString());
			}
		}
	}

	/**
	 * Only the first key whose value starts with the prefix is removed; any further matches stay.
	 */
	private void removeOldEntry(Properties customWrapperProps,
			String oldPropToBeRemoved) {
		String oldPropKey = getPropKeyFromProperties(customWrapperProps, oldPropToBeRemoved);

		if (oldPropKey != null) {
			MigrationUtil.recordMessage("isCustWrapperRemoveOldProp", new Object[] {oldPropKey, customWrapperProps.getProperty(oldPropKey)});
			customWrapperProps.remove(oldPropKey);
		}
	}

	/**
	 * Counts upward from 203 until wrapper.java.additional.<index> is unset. For example, if 203
	 * and 204 are taken, it returns 205.
	 */
	private int getNextJavaAdditionalPropertyKey(Properties customWrapperProps) {
		int index = 203;
		while (true) {
			if (null == customWrapperProps.getProperty(WRAPPER_JAVA_ADDITIONAL + index))
				break;
			index++;
		}
		return index;

	}

	/**
	 * Truncates and rewrites the file. Comments and lines without '=' from the original are lost,
	 * because the reader never kept them.
	 */
	private void writeCustomWrapperFile(File customWrapperConf, Properties customWrapperProps)
			throws IOException {
		BufferedWriter writer = null;
		try {
			FileOutputStream fos = new FileOutputStream(customWrapperConf);			
			writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
			
			writer.write("#encoding=UTF-8");
			writer.newLine();
			
			// TreeMap sorts keys as strings, so wrapper.java.additional.10 is written before
			// wrapper.java.additional.2. Duplicate keys collapse to one line.
			TreeMap<Object, Object> sortedMap = new TreeMap<Object, Object>(customWrapperProps);
			for (Object key : sortedMap.keySet()) {
				writer.write(key + "=" + sortedMap.get(key));
				writer.newLine();
				writer.flush();
			}
		} finally {
			if (writer != null)
				writer.close();
		}

	}

	/**
	 * Each line is split at its first '=', so option values that contain '=' stay whole. Lines
	 * without '=' and keys starting with '#' are skipped. A key repeated later in the file
	 * overwrites the earlier value.
	 */
	private Properties getWrapperProperties(File propertyFile)
			throws Exception {
		BufferedReader br = null;
		Properties props = new Properties();
		try {
			String line;
			FileInputStream fis = new FileInputStream(propertyFile);
			
			br = new BufferedReader(new InputStreamReader(fis,StandardCharsets.UTF_8));
			line = br.readLine();
			// Read on a line-by-line basis
			while (line != null) {
				if (line.length() > 0) {
					int index = line.indexOf('=');
					if (index >= 0) {
						String prop = line.substring(0, index).trim();
						if (!prop.startsWith("#")) {
							String value = line.substring(index + 1).trim();
							props.put(prop, value);
						}
					}
				}
				line = br.readLine();
			}
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return props;
	}
	
	private String makeNewLog4jValue(String currentLog4jValue, 
									String tcConfigFile)
	{
		StringBuilder sb = new StringBuilder();
		int quoteIndex = currentLog4jValue.lastIndexOf("\"");
		if (quoteIndex > 0) {
			sb.append(currentLog4jValue.substring(0, quoteIndex));
			sb.append(",");
			sb.append(tcConfigFile);
			sb.append("\"");
		}
		else {
			sb.append(currentLog4jValue);
			sb.append(",");
			sb.append(tcConfigFile);
		}
		return sb.toString();
	}

	/**
	 * Returns the key of the first value starting with the given prefix, or null if none matches.
	 * If several values match, which key is returned depends on the iteration order of the key
	 * set.
	 */
	private String getPropKeyFromProperties(Properties wrapperProps, String propertyValue) {
		String propKey = null;
		Set<String> keys = wrapperProps.stringPropertyNames();
		for (String key : keys) {
			if (wrapperProps.getProperty(key) != null && wrapperProps.getProperty(key).startsWith(propertyValue)) {
				propKey = key;
				break;
			}
		}
		return propKey;
	}
}
