/*
 * Copies the selected JDBC function, driver and pool XML files from the source installation to the
 * destination, writes one .properties file per connection pool, and then rewrites every
 * destination function file to set its fail-fast exposure. The migrate method drives this in a
 * fixed order: it initializes the destination password store and offline connection manager,
 * copies the files, writes the pool properties, and only then edits the copied function files.
 * Clone mode is switched on by any of three watt.migrate.cloned system properties, read once and
 * cached in hasCloned. In that mode the core pool, the one used by the ISInternal function, gets
 * its connection values from those properties, and the functions named in coreAliases are left out
 * of the function-to-pool map.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConfig;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.cmd.CmdJDBCMigratorClient.DBProperty;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Base64;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Migrator code for JDBC functions, drivers, and pools.
 */
public class JDBCMigrator extends MigrationBase {
    /**
     * Keys in the migrate input; only the exact value "Y" selects migration of functions, drivers
     * or pools.
     */
    public static final String FUNCTIONAL_ALIAS_PARAM = "migrateJDBCFunctions";
    public static final String DRIVER_ALIAS_PARAM     = "migrateJDBCDrivers";
    public static final String POOL_ALIAS_PARAM       = "migrateJDBCPools";
    /**
     * Keys read from each pool's nested IData under POOL_CONFIG_PARAM.
     */
    public static final String POOL_URL_PARAM         = "dbURL";
    public static final String POOL_USER_PARAM        = "userid";
    public static final String POOL_PASSWORD_PARAM    = "password";
    public static final String POOL_CONFIG_PARAM      = "poolConfigs";
    public static final String BLANK                  = "";
    public static final String NEW_LINE_BREAK         = "\n";
    private static final String XML_EXT               = ".xml";
    private static final String PROPERTIES_EXT        = ".properties";
    private static final String IS_INTERNAL_FILE_NAME = "ISInternal.xml";
    private static final String EMBEDDED_DRIVER_ALIAS = "Embedded Database Pool";
    /**
     * Clone-mode flag: null until hasClonedArguments first runs, after which the cached value is
     * kept even if the system properties later change.
     */
    private static Boolean      hasCloned             = null;
    /**
     * Function names left out of the function-to-pool map when clone mode is on.
     */
    private static Set<String>  coreAliases           = new HashSet<String>();

    static { // store the aliases that need to be skipped when running in clone mode.
	coreAliases.add("ISInternal");
	coreAliases.add("Xref");
	coreAliases.add("ISDashboardStats");
	coreAliases.add("ISCoreAudit");
    }

    /**
     * This method will migrate selected JDBC configuration files to destination installation.
     * 
     * @param inputData nameSpace that holds information about what type of migrations are requested.
     */
    public void migrate(IData inputData) throws MigrationException {
	InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
	// Runs before any file is copied or loaded, and any failure is recorded and rethrown as
	// MigrationException.
	initializeJDBC(installationData);
	File srcISDir = new File(installationData.getSrcDir());
	File destISDir = new File(installationData.getDestDir());
	// Only the categories flagged "Y" in inputData are copied, in the order functions, drivers,
	// pools.
	moveFiles(srcISDir, destISDir, getListOfConfigFiles(srcISDir, inputData));
	// poolConfigs may be absent, and getDBProperties then returns only the clone-mode core pool
	// entry, if there is one.
	createPropertyFiles(IDataUtil.getIData(inputData.getCursor(), POOL_CONFIG_PARAM), srcISDir, destISDir);
	try {
	    // Runs after the copy, so the function files just migrated are rewritten too; any failure
	    // is wrapped in MigrationException.
	    addExposeFailfastToFunctions(destISDir.getAbsolutePath());
	} catch (Exception e) {
	    throw new MigrationException(e);
	}
    }

    /**
     * adds expose failfast property
     * 
     * @param serverDir
     */
    private static void addExposeFailfastToFunctions(String serverDir) throws Exception {
	// Resolves <serverDir>/config/jdbc/function directly rather than through DirectoryProvider.
	File cfgDir = new File(serverDir, "config");
	File jdbcDir = new File(cfgDir, "jdbc");
	File fnDir = new File(jdbcDir, "function");
	String[] functions = fnDir.list();
	for (int i = 0; i < functions.length; i++) {
	    // Only .xml entries are loaded, updated and written back in place, through IDataXMLCoder.
	    if (functions[i].endsWith(XML_EXT)) {
		File fcFile = new File(fnDir, functions[i]);
		if (fcFile.exists()) {
		    JDBCFunctionConfig fcConfig = new JDBCFunctionConfig();
		    fcConfig.setFromData(JDBCOfflineConfig.getIDataFromXML(fcFile));
		    // The flag is always overwritten: false for CentralUsers and true for every other
		    // function, whatever the file held before.
		    if ("CentralUsers".equals(fcConfig.getName())) {
			// the CentralUsers function does not expose fail-fast
			fcConfig.setFailFastExposed(false);
		    } else {
			// all other jdbc functions expose fail-fast
			fcConfig.setFailFastExposed(true);
		    }
		    IDataXMLCoder coder = new IDataXMLCoder();
		    coder.writeToFile(fcFile, fcConfig.getAsData());
		}
	    }
	}
    }

    /**
     * Maps each pool alias to a comma-joined list of the function names that use it, so functions
     * A and B on pool P give "P" -> "A,B". Returns null when the function directory is missing or
     * is a plain file.
     */
    public static Map<String, StringBuilder> getConnPoolForFunctions(String srcDir) throws IOException {
	File f = DirectoryProvider.getJDBCFunctionDir(new File(srcDir));
	if (f.exists() && !f.isFile()) {
	    Map<String, StringBuilder> map = new HashMap<String, StringBuilder>();
	    // Every entry in the directory is loaded, with no filter on extension.
	    for (File file : f.listFiles()) {
		IJDBCFunctionConfig config = JDBCOfflineConfig.loadFnConfig(file);
		String connPoolAlias = config.getConnPoolAlias();
		// Functions with no pool alias are skipped, and in clone mode so are the core function
		// names.
		if (connPoolAlias != null && (!hasClonedArguments() || !coreAliases.contains(config.getName()))) {
		    if (map.get(connPoolAlias) != null) {
			map.get(connPoolAlias).append("," + config.getName());
		    } else {
			map.put(connPoolAlias, new StringBuilder(config.getName()));
		    }
		}
	    }
	    return map;
	}
	return null;
    }

    /**
     * Derives pool aliases from the pool file names, leaving out the embedded pool and, in clone
     * mode, the core pool.
     */
    public static List<String> getPoolAliases(String isDir) throws IOException {
	List<File> files = getPoolFiles(new File(isDir));
	List<String> fileNames = new ArrayList<String>();
	String core = null;
	if (hasClonedArguments()) {
	    core = getCorePoolAlias(new File(isDir));
	}
	for (File file : files) {
	    String temp = file.getName();
	    // Strips the extension, so "MyPool.xml" becomes "MyPool".
	    temp = temp.substring(0, temp.lastIndexOf(XML_EXT));
	    // core is null outside clone mode or when ISInternal.xml is missing, and equals(null) is
	    // then false, so no extra alias is skipped.
	    if (EMBEDDED_DRIVER_ALIAS.equals(temp) || temp.equals(core)) {
		continue;
	    }
	    fileNames.add(temp);
	}
	return fileNames;
    }

    private static void initializeJDBC(InstallationData installationData) throws MigrationException {
	try {
	    File destConfigDir = DirectoryProvider.getConfigDir(new File(installationData.getDestDir()));
	    // Points the password administrator at the destination config directory before the offline
	    // connection manager is set up.
	    OutboundPasswordAdministrator.initWithAbsolutePathnames(destConfigDir);
	    JDBCOfflineConnectionMgr.init(installationData.getDestDir(), false, MigrationUtil.getBufferedReader(),
		    getMigrationTargetCustomJarPaths());
	} catch (Exception ex) {
	    MigrationUtil.recordError("cleanupMigratorInitJDBCMsg", new Object[] { ex.getLocalizedMessage() }, ex);
	    throw new MigrationException(ex);
	}
    }

    /**
     * Clone mode is on if any one of the URL, user or password properties is set.
     */
    private static boolean hasClonedArguments() {
	if (hasCloned == null) {
	    if (System.getProperty("watt.migrate.cloned.dburl") != null || System.getProperty("watt.migrate.cloned.dbuser") != null
		    || System.getProperty("watt.migrate.cloned.dbpswd") != null) {
		hasCloned = true;
	    } else {
		hasCloned = false;
	    }
	}
	return hasCloned;
    }

    /**
     * Read on every call, unlike the cached clone flag.
     */
    private static boolean isSilent() {
	return System.getProperty("watt.migrate.silent") != null;
    }

    private static List<File> getListOfConfigFiles(File srcIsDir, IData data) {
	List<File> filesList = new ArrayList<File>();
	IDataCursor cursor = data.getCursor();

	if (IDataUtil.get(cursor, FUNCTIONAL_ALIAS_PARAM) != null && "Y".equals(IDataUtil.get(cursor, FUNCTIONAL_ALIAS_PARAM))) {
	    MigrationUtil.recordMessage("jdbcCfgMigrationFunctions");
	    filesList.addAll(getFuncAliasFiles(srcIsDir));
	}

	if (IDataUtil.get(cursor, DRIVER_ALIAS_PARAM) != null && "Y".equals(IDataUtil.get(cursor, DRIVER_ALIAS_PARAM))) {
	    MigrationUtil.recordMessage("jdbcCfgMigrationDrivers");
	    filesList.addAll(getDriverFiles(srcIsDir));
	}

	if (IDataUtil.get(cursor, POOL_ALIAS_PARAM) != null && "Y".equals(IDataUtil.get(cursor, POOL_ALIAS_PARAM))) {
	    MigrationUtil.recordMessage("jdbcCfgMigrationPools");
	    filesList.addAll(getPoolFiles(srcIsDir));
	}

	// The cursor is released only after all three flags have been read.
	cursor.destroy();
	return filesList;
    }

    /**
     * This method will copy the passed in Files to the destination server from the source server
     * 
     * @param srcISDir
     *            the source installation directory
     * @param destISDir
     *            the destination installation directory
     * @param configFiles
     *            list of selected config files
     */
    private void moveFiles(File srcISDir, File destISDir, List<File> configFiles) {
	for (File srcFile : configFiles) {
	    // The relative path keeps the subdirectory layout, so config/jdbc/pool/X.xml lands at the
	    // same relative place under destISDir.
	    String relativeFileName = MigrationUtil.getRelativeFileName(srcISDir, srcFile);
	    MigrationUtil.recordMessage(NEW_LINE_BREAK);
	    MigrationUtil.recordMessage("jdbcCfgMigrationStart", relativeFileName);

	    File destFile = new File(destISDir, relativeFileName);
	    try {
		// Each file's outcome is recorded as its own event, so one failure does not hide the
		// results of other files.
		MigrationUtil.backup(srcFile, destFile);
		MigrationUtil.recordMessage("jdbcCfgMigrationSuccess", relativeFileName);
		addMigrationEvent(relativeFileName, MigrationUtil.formatMessage("cfgMigrationSuccessful", relativeFileName));
	    } catch (Throwable ex) {
		addMigrationEvent(relativeFileName, MigrationUtil.formatMessage("jdbcCfgMigrationErr", new Object[] { relativeFileName, ex.getLocalizedMessage() }), ex);
		MigrationUtil.recordError("jdbcCfgMigrationErr", new Object[] { relativeFileName, ex.getLocalizedMessage() }, ex);
		// When continueOnError is false, the loop stops and the remaining files are not copied.
		boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
		if (!continueOnError) {
		    return;
		}
	    }
	}
    }

    /**
     * Writes <alias>.properties for each DBProperty into the JDBC properties directory. mkdir
     * creates only the last directory level.
     */
    private void createPropertyFiles(IData data, File srcISDir, File destISDir) throws MigrationException {
	try {
	    Set<DBProperty> properties = getDBProperties(data, srcISDir);
	    File f = DirectoryProvider.getJDBCPropertiesDir(destISDir);
	    if (!f.exists()) {
		f.mkdir();
	    }
	    for (DBProperty property : properties) {
		Properties prop = new Properties();
		prop.put("db.alias", property.getAlias());
		prop.put("db.url", property.getUrl());
		prop.put("db.username", property.getUserName());
		// The password is stored only when it is non-empty, as Base64 of its UTF-8 bytes, while
		// db.encoded is written as "true" in every case.
		if (!Strings.isEmpty(property.getPassword())) {
		    prop.put("db.password", Base64.encodeUTF8(property.getPassword()));
		}
		prop.put("db.encoded", "true");
		prop.put("db.funcAlias", property.getFunctionalAliases());
		// try-with-resources closes the stream, and an existing file of the same name is
		// overwritten.
		try (FileOutputStream out = new FileOutputStream(new File(f, property.getAlias() + PROPERTIES_EXT))) {
		    prop.store(out, BLANK);
		}
	    }
	} catch (IOException e) {
	    throw new MigrationException(e);
	}
    }

    /**
     * Builds the set of pool connection settings: first the clone-mode core pool, taken from
     * system properties, and then one entry for each key of data, whose value is that pool's
     * nested IData.
     */
    private Set<DBProperty> getDBProperties(IData data, File srcISDir) throws IOException, MigrationException {
	Set<DBProperty> dbProperties = new HashSet<DBProperty>();
	Map<String, StringBuilder> map = getConnPoolForFunctions(srcISDir.getAbsolutePath());
	if (hasClonedArguments()) {
	    DBProperty property = new DBProperty(getCorePoolAlias(srcISDir));
	    property.setUrl(System.getProperty("watt.migrate.cloned.dburl"));
	    property.setUserName(System.getProperty("watt.migrate.cloned.dbuser"));
	    property.setPassword(System.getProperty("watt.migrate.cloned.dbpswd"));
	    // The core pool entry is validated in clone mode, whether or not silent mode is on.
	    property.validate();
	    dbProperties.add(property);
	}
	if (data == null) {
	    return dbProperties;
	}
	IDataCursor cursor = data.getCursor();
	while (cursor.next()) {
	    String alias = cursor.getKey();
	    IData temp = (IData) cursor.getValue();
	    IDataCursor tempCursor = temp.getCursor();
	    DBProperty property = new DBProperty(alias);
	    property.setUrl(IDataUtil.getString(tempCursor, POOL_URL_PARAM));
	    property.setUserName(IDataUtil.getString(tempCursor, POOL_USER_PARAM));
	    property.setPassword(IDataUtil.getString(tempCursor, POOL_PASSWORD_PARAM));
	    // Attaches the comma-joined function names that use this pool, or BLANK when no function
	    // refers to it.
	    property.setFunctionalAliases(map.get(property.getAlias()) == null ? BLANK : map.get(property.getAlias()).toString());
	    // User-supplied entries are validated only in silent mode.
	    if (isSilent()) {
		property.validate();
	    }
		// The check uses DBProperty equality, so an entry equal to one already in the set, such as
		// the clone-mode entry, does not replace it.
		if (!dbProperties.contains(property)) {
			dbProperties.add(property);
		}
	}
	return dbProperties;
    }

    /**
     * The core pool is whichever pool the ISInternal.xml function uses. Returns null when that
     * file does not exist.
     */
    private static String getCorePoolAlias(File srcISDir) throws IOException {
	File file = DirectoryProvider.getJDBCFunctionDir(srcISDir);
	file = new File(file, IS_INTERNAL_FILE_NAME);
	if (!file.exists()) {
	    return null;
	}
	IJDBCFunctionConfig config = JDBCOfflineConfig.loadFnConfig(file);
	return config.getConnPoolAlias();
    }

    private static List<File> getFilesList(File file) {
	// Lists only .xml files. requireNonNull throws NullPointerException when listFiles returns
	// null, which happens when the directory is missing or is not a directory.
	return Arrays.asList(Objects.requireNonNull(file.listFiles((dir, name) -> name != null && name.endsWith(XML_EXT))));
    }

    private static List<File> getFuncAliasFiles(File isDir) {
	File funcDir = DirectoryProvider.getJDBCFunctionDir(isDir);
	return getFilesList(funcDir);
    }

    private static List<File> getDriverFiles(File isDir) {
	File funcDir = DirectoryProvider.getJDBCDriverDir(isDir);
	return getFilesList(funcDir);
    }

    private static List<File> getPoolFiles(File isDir) {
	File funcDir = DirectoryProvider.getJDBCPoolDir(isDir);
	return getFilesList(funcDir);
    }
}
