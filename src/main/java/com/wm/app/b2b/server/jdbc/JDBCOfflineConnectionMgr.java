package com.wm.app.b2b.server.jdbc;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.resources.JDBCOfflineConfigBundle;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Main utility used to initialize the Embedded Database
 * and jdbc pool aliasses. 
 *
 */
public class JDBCOfflineConnectionMgr {
	
	public static String EMBEDDED_URL = "jdbc:derby:embedded;create=true";
	public static final String DERBY_HOME_PROP = "derby.system.home";
	public static final String DERBY_DIR = "db"; 
	public static final String DERBY_TEST_HOME_PROP = "watt.server.test.dbDir";
	static final String OEM_KEY = "webMethods";
	
    // Key is jdbc alias (or functional alias - used interchangeably),
    // value stores the JDBCOfflineConnectionMgr object.
    private static Hashtable<String, JDBCOfflineConnectionMgr> _connMgrs = null;
    private static BufferedReader _input;
    private static String _serverDir;
    private static boolean _embedded = false;   // Use embedded driver
    private static boolean _useSybase = false;  // system property watt.server.jdbc.useSybase
    private static Driver _embeddedDriver = null;
    private static Connection _embeddedConnection = null;
    
    private static ResourceBundle _bundle = ResourceBundle.getBundle(JDBCOfflineConfigBundle.class.getName());
    private static URLClassLoader _customClassLoader = null;
    private static boolean _customJarsLoaded = false;

    // Config object for each JDBC connection
    private JDBCOfflineConfigData _cfg = null;

    private Driver _driver = null;
    
    /**
     * Creates a class loader over the jars found in the two given
     * custom jar directories.
     */
	private static void getMigrationCustomClassLoader(String[] customJPath) {
		// One attempt per JVM: once the flag is set, a missing loader is not retried.
		if (_customClassLoader != null || _customJarsLoaded) {
			// Indicates custom class loader has been created.
			// If failed to create it, won't re-try again.
			return;
		}

		// First custom jar directory
		File[] customJars = new File(customJPath[0]).listFiles(); 

		// Second custom jar directory
		File[] isCustomJars = new File(customJPath[1]).listFiles();
		Set<URL> urlSet = new HashSet<>();
		
		// A malformed URL ends collection at that point; the URLs gathered so far are still used.
		try {
			if (customJars != null && customJars.length != 0) {
				for (int i = 0, len = customJars.length; i < len; i++) {
					urlSet.add(customJars[i].toURI().toURL());
				}
			}
			if (isCustomJars != null && isCustomJars.length != 0) {
				for (int i = 0, len = isCustomJars.length; i < len; i++) {
					urlSet.add(isCustomJars[i].toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			 
		}
		
		// The flag is set even when no jars were found, so empty directories also count as the one
		// attempt.
		_customJarsLoaded = true;
		if (!urlSet.isEmpty()) {
			// The system class loader is the parent, so classes it can see are found there first.
			_customClassLoader = new URLClassLoader(urlSet.toArray(new URL[0]),
					ClassLoader.getSystemClassLoader());
		}

	}
	
	/**
	 * Calls init with customJPath as null.
	 * @param serverDir
	 * @param embedded
	 * @param input
	 * @throws Exception
	 */
    public static void init(String serverDir, boolean embedded, BufferedReader input) throws Exception {
    	init(serverDir, embedded, input, null);
    }
		
    /**
     * Sets up the embedded database if requested and creates a connection
     * manager for each JDBC functional alias.
     * 
     * @param serverDir
     * @param embedded
     * @param input
     * @throws Exception
     */
    public static void init(String serverDir, boolean embedded, BufferedReader input, String[] migrationCustomJarPath) throws Exception {
    	_serverDir = serverDir;
    	_embedded = embedded;
    	_input = input;
    	
    	_useSybase = Boolean.getBoolean("watt.server.jdbc.useSybase");
    	// the embedded database of the home (its pools name it relative to the Derby home), unless the start set one
    	if (!_embedded && System.getProperty(DERBY_HOME_PROP) == null) {
    		System.setProperty(DERBY_HOME_PROP, _serverDir + File.separatorChar + DERBY_DIR);
    	}
    	
    	// The embedded driver is registered at most once per JVM; later init calls reuse it. The
    	// Derby home property is set before the driver class is loaded so the database is placed
    	// under <serverDir>/db.
    	if (_embedded) {
    		if (_embeddedDriver == null) {
    			String dbDirectory = _serverDir + File.separatorChar + DERBY_DIR;
    			System.setProperty(DERBY_HOME_PROP, dbDirectory);
    			Class driverClass = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
    			_embeddedDriver = (Driver)driverClass.newInstance();
    			DriverManager.registerDriver(_embeddedDriver);
    		}

    		// Init the config with default embedded values.
    		JDBCOfflineConfigData cfgData = new JDBCOfflineConfigData(new File(_serverDir));
            cfgData.setAlias("Embedded Database Pool");
            cfgData.setDbURL(EMBEDDED_URL);
            cfgData.setDriverAlias("Embedded Database Driver");
            cfgData.setFuncAliases("ISInternal");
            // The embedded pool is saved before property-file aliases are created and before the
            // function configurations are loaded below, so that load includes it.
            JDBCOfflineConfig.saveConfiguration(serverDir, cfgData);              
    	}
    	
    	// a home that was never started gets the embedded driver and the ISInternal function, as the start gives them
    	com.wm.app.b2b.server.Server.shipMissing(new File(serverDir), "config/jdbc/driver/Embedded Database Driver.xml",
    			"config/jdbc/function/ISInternal.xml");
    	createJDBCPoolAliasForISInstance(serverDir);
    	
		// Read all JDBC function aliases.
    	JDBCOfflineConfig.init(new File(serverDir), false);
    	
    	JDBCOfflineConfig.loadAllJDBCFunctions();
    	
    	// The map is replaced on every init, so managers from an earlier call are dropped.
    	_connMgrs = new Hashtable<String, JDBCOfflineConnectionMgr>();
    	Enumeration en = JDBCOfflineConfig.getJDBCFunctions();
    	
    	// Create a connection manager for each functional alias.
    	while (en.hasMoreElements()) {
    		JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)en.nextElement();
    		String alias = cfg.getJDBCFunctionConfig().getName();
    		_connMgrs.put(alias, new JDBCOfflineConnectionMgr(alias, cfg, migrationCustomJarPath));
    	}
    }
    
    /**
     * Creates a pool alias for each property file in "config/jdbc/properties"
     * and deletes each processed property file. When the server is not offline,
     * the "config/jdbc/archive" directory is created if missing.
     * 
     * @param serverDir
     * @throws IOException 
     */
	public static void createJDBCPoolAliasForISInstance(String serverDir) throws IOException {
		
		boolean offline = PackageManager.isOffline();
		File sDir = new File(serverDir);
		
		if (!sDir.exists() || !sDir.isDirectory()) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.INVALID_INSTALL_DIR), new Object[]{serverDir});
			throw new IllegalArgumentException(msg);
		}

		File cfgDir = new File(sDir, "config/jdbc/properties");
		if (!cfgDir.exists()) {
			// No Property files
			return;
		}

		File cfgArchiveDir = new File(sDir, "config/jdbc/archive");
		// The archive directory is only created while the server is not offline.
		if (!offline && !cfgArchiveDir.exists()) {
			cfgArchiveDir.mkdirs();
		}
		
		File[] propFiles = getPropertyFiles(cfgDir);
		if (propFiles.length == 0) return;

		// There are property files, so create one pool alias per
		// property file and delete each file once it is saved. A file that is refused is logged
		// and kept; the others still load.
		for (File instanceDBProperties : propFiles) {
			FileInputStream fis = null;
			try {
				if (instanceDBProperties.exists()) {
					Properties prop = new Properties();
					fis = new FileInputStream(instanceDBProperties);
					prop.load(fis);
					//important call to update the connections from the property file.
	    			JDBCOfflineConfigData newPoolAlias = new JDBCOfflineConfigData(sDir, prop);
	    			// Will add it to existing pools list
		            JDBCOfflineConfig.saveConfiguration(serverDir, newPoolAlias);
		            // The file is closed and deleted only after its configuration has been saved.
		            // If saving throws, the file stays and is picked up by the next run.
		            if (null != fis) {
		            	fis.close();
		            	fis = null;
		            	instanceDBProperties.delete();
		            }
				}
			} catch (IOException | RuntimeException e) {
				JournalLogger.logCritical(5, 96, e.getLocalizedMessage());
			} finally {
				if (null != fis) fis.close();
			}

		}
	}
    
	private static File[] getPropertyFiles(File cfg) {
		File[] files = cfg.listFiles(new FilenameFilter() {
			public boolean accept(File cfg, String fname) {
				fname = fname.toLowerCase();
				// Matches the suffix "properties" without the dot and ignoring case, so
				// "db.PROPERTIES" and "dbproperties" both qualify.
				return fname.endsWith("properties") ? true : false;
			}
		});
		return files;
	}
    
    /**
     * Returns the connection manager for the functional alias, creating
     * one if it does not exist yet.
     * 
     * @param alias
     * @return the connection manager
     * @throws Exception
     */
    public static JDBCOfflineConnectionMgr getConnectionMgr(String alias) throws Exception {
    	// init must have run first to create the map. A manager that is found is stored back under
    	// the same key.
    	JDBCOfflineConnectionMgr connMgr = (JDBCOfflineConnectionMgr)_connMgrs.get(alias);
    	if ( connMgr == null ) {
    		connMgr = new JDBCOfflineConnectionMgr(alias, null);
    	}
    	_connMgrs.put(alias, connMgr);
    	return connMgr;
    }
    
   /**
    * Overloaded method. Trying to get connection for a particular alias.
    * If the Connection Manager instance does not exist yet, then creates one and adds it to _connMgrs.
    * The migrationCustomJarPath params are passed into the constructor.
    * @param alias
    * @return the connection manager
    * @throws Exception
    */
	public static JDBCOfflineConnectionMgr getConnectionMgr(String alias, String[] migrationCustomJarPath)
			throws Exception {

		JDBCOfflineConnectionMgr connMgr = (JDBCOfflineConnectionMgr) _connMgrs.get(alias);
		if (connMgr == null) {
			connMgr = new JDBCOfflineConnectionMgr(alias, null, migrationCustomJarPath);
		}
		_connMgrs.put(alias, connMgr);
		
		return connMgr;
	}
     
    /**
     * Library used to connect to the correct JDBCPool and get the connection.
     * 
     * @param alias
     * @param cfg
     * @throws Exception 
     */
    private JDBCOfflineConnectionMgr(String alias, JDBCOfflineConfigData cfg) throws Exception {
    	this(alias, cfg, null);
    }
    
	private JDBCOfflineConnectionMgr(String alias, JDBCOfflineConfigData cfg, String[] migrationCustomJPath)
			throws Exception {

    	// In embedded mode the config is ignored and _cfg stays null, so toString prints only its
    	// prefix and getDBVendor cannot be used.
    	if (_embedded) { 
    		_driver = _embeddedDriver;
    		return;
    	}
    	
		_cfg = cfg;
        if ( _cfg == null ) {
        	String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.INITIALIZATION_FAILED), new Object[]{alias});
			throw new Exception(msg);
        }
        
        // Overwrites the config's functional alias list with this manager's single alias.
        _cfg.setFuncAliases(alias);

		// Use the custom class loader when custom jar paths are given.
		if (migrationCustomJPath != null && migrationCustomJPath[0] != null && migrationCustomJPath[1] != null) {
			getMigrationCustomClassLoader(migrationCustomJPath);

			if (_customClassLoader != null) {
				// Load driver class from CustomClassLoader.
				Driver d = (Driver) (Class.forName(cfg.getDriverClassName(), true, _customClassLoader)).newInstance();
				// DriverManager only returns drivers whose class is visible to the caller's class
				// loader, so a driver loaded through the custom loader is registered behind a shim
				// defined in this class.
				DriverManager.registerDriver(new DriverShim(d));
			}
		} else {
			// Load the Driver class.
			Class.forName(cfg.getDriverClassName());
		}
        
        // Look up the registered driver for the URL; on failure the manager stays uninitialized.
        try {
        	// Returns whichever registered driver accepts the URL, not necessarily the one loaded
        	// above.
        	_driver = DriverManager.getDriver(cfg.getDbURL());
        }catch( Exception e ) {
        	_driver = null;
        	e.printStackTrace();
        }
    }
        
    /**
     * Get database connection.
     * @return the connection
     * @throws SQLException
     */
	public Connection getConnection() throws SQLException {
		if (_driver == null) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.NOT_INITALIZED));
			throw new IllegalStateException(msg);
		}

		// While an embedded driver exists, every manager returns the one shared embedded
		// connection.
		if (_embeddedDriver != null) {
			return getEmbeddedConnection();
		}

		Connection conn = DriverManager.getConnection(_cfg.getDbURL(), _cfg.getUsername(), _cfg.getPwd());

		boolean unlocked = false;
		try {
			// Unlocking applies only to connections from the DataDirect driver extension; if those
			// classes are absent the connection is returned as is.
			if (conn instanceof ExtEmbeddedConnection) {
				((ExtEmbeddedConnection) conn).unlock(OEM_KEY);
				unlocked = true;
			}
		} catch(NoClassDefFoundError e) {
			// Driver extension classes are not available.
		}

		return conn;
	}
	
	/**
	 * Returns the same embedded database for server tasks and services
	 */
	public Connection getEmbeddedConnection() throws SQLException {
		if (_driver == null) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.NOT_INITALIZED));
			throw new IllegalStateException(msg);
		}
		if (_embeddedDriver == null) return null;
		
		// The connection is created once and shared. The test directory property is read only on
		// that first call, and it replaces EMBEDDED_URL for the rest of the run.
		if (_embeddedConnection == null) {
			String testDBDir = System.getProperty(DERBY_TEST_HOME_PROP);
			if (testDBDir != null && testDBDir.length() > 0) {
				EMBEDDED_URL = "jdbc:derby:" + testDBDir + ";create=true";
			}
			_embeddedConnection = DriverManager.getConnection(EMBEDDED_URL, new Properties());
		}

		return _embeddedConnection;
	}
	
	public int getDBVendor() {
		// Returns -1 for a driver class not listed below and throws when the config has no driver
		// class name.
		int dbVendor = -1;
		if (_cfg.getDriverClassName() == null)
			throw new IllegalStateException();
		
		// Based on the driver classname, get the vendor db type
		if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.oracle.OracleDriver"))
			dbVendor = 1;
		else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.sqlserver.SQLServerDriver") )
			dbVendor = 2;
		else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.sybase.SybaseDriver") )
			dbVendor = 4;
		else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.db2.DB2Driver") )
			dbVendor = 3;
		else if (_cfg.getDriverClassName().equals("org.apache.derby.jdbc.EmbeddedDriver") )
			dbVendor = 0;
		else if (_cfg.getDriverClassName().equals("com.mysql.jdbc.Driver") )
			dbVendor = 5;
		else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.mysql.MySQLDriver") )
			dbVendor = 6;
		else if (_cfg.getDriverClassName().equals("com.wm.dd.jdbc.postgresql.PostgreSQLDriver") )
			dbVendor = 7;
		else if (_cfg.getDriverClassName().equals("com.tmax.tibero.jdbc.TbDriver") )
			dbVendor = 8;
		
		return dbVendor;
	}
	
    public String toString() {
    	StringBuffer sb  = new StringBuffer("JDBCOfflineConnectionManager: ");
    	if ( _cfg != null ) {
    		if (_embedded) {
    			sb.append("Embedded Database, ");
    			sb.append("Alias=" ).append(_cfg.getAlias());
    			sb.append(", URL=" ).append(EMBEDDED_URL);
    			sb.append(", Driver=" ).append("org.apache.derby.jdbc.EmbeddedDriver");
    			sb.append(", ").append(DERBY_HOME_PROP).append("=").append(_serverDir);;
    		} else {
    			sb.append("Alias=" ).append(_cfg.getAlias());
		    	sb.append(", URL=" ).append(_cfg.getDbURL());
		    	sb.append(", User=" ).append(_cfg.getUsername());
		    	sb.append(", Password=" ).append("********");
		    	sb.append(", Driver=" ).append(_cfg.getDriverClassName());
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Wrapper for JDBC driver registered
     */
    private class DriverShim implements Driver {
        private Driver driver;
        
        DriverShim(Driver d) {
            driver = d;
        }

        public boolean acceptsURL(String u) throws SQLException {
            return driver.acceptsURL(u);
        }
            
        public Connection connect(String u, Properties p) throws SQLException {
            return driver.connect(u, p);
        }
            
        public int getMajorVersion() {
           return driver.getMajorVersion();
        }
            
        public int getMinorVersion() {
           return driver.getMinorVersion();
        }
            
        public DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
           return driver.getPropertyInfo(u, p);
        }

        public boolean jdbcCompliant() {
           return driver.jdbcCompliant();
        }
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        	return driver.getParentLogger();
        }
        
    }/*End Class DriverShim*/

}
