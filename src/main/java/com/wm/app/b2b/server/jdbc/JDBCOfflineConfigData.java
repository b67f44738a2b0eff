/*
 * Holds one offline JDBC pool configuration: connection alias, URL, credentials, database type and
 * comma-separated functional aliases, plus function, pool and driver config objects that callers
 * attach. The properties constructor reads the "db.*" keys and checks each functional alias
 * against a definition file under the server directory. The driver alias is not read from
 * properties: validateConfig or isValidDbType derives it from the database type as a side effect,
 * or setDriverAlias and setDriverClassName set it directly. getDriverClassName then maps that
 * alias to a driver class, falling back to the attached driver config.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.resources.JDBCOfflineConfigBundle;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class is a POJO used to store & retrieve JDBC Configuration information -
 * connection (pool) configurations AND JDBC functional alias configuration.
 */
public class JDBCOfflineConfigData 
{
	/**
	 * Message templates for the IOExceptions thrown by validateConfig, loaded once for the class.
	 */
	private static ResourceBundle _bundle = ResourceBundle.getBundle(JDBCOfflineConfigBundle.class.getName());
	
	/**
	 * The three config objects are only filled through the setters; getDriverClassName() consults
	 * dc when the driver alias has no known class.
	 */
	private IJDBCFunctionConfig fc = null;
	private IJDBCConnPoolConfig pc = null;
	private IJDBCDriverConfig	dc = null;
	
	private String alias;
    private String dbURL;
    private String username;
    private String pwd;
    private String dbtype;
	/**
	 * Filled by validDriverAlias, setDriverClassName or setDriverAlias; stays null until one of
	 * them matches or runs.
	 */
	private String driverAlias;
	/**
	 * Raw comma-separated text. setFuncAliases replaces it without touching funcAliasesToUpdate,
	 * so the two can disagree after construction.
	 */
	private String funcAliases;
	/**
	 * The split and file-checked form of funcAliases, built only by the properties constructor or
	 * set directly.
	 */
	private String[] funcAliasesToUpdate;
	
	private File serverDir;
	
	/**
	 * Creates an empty configuration; values are filled in through the setters.
	 * @param serverDir server directory
	 * @throws IOException
	 */
	public JDBCOfflineConfigData(File serverDir) throws IOException
	{
		// Nothing is parsed or checked here, so funcAliasesToUpdate stays null.
		this.serverDir = serverDir;
	}
	
	/**
	 * Creates a configuration from the "db.*" entries of the given properties.
	 * @param serverDir server directory
	 * @param prop configuration properties
	 * @throws IOException if a functional alias does not exist
	 */
	public JDBCOfflineConfigData(File serverDir, Properties prop) throws IOException
	{
		this.alias = prop.getProperty("db.alias", "");
		if ( Strings.isEmpty(this.alias) ) {
			// A missing or empty db.alias gets a fixed name, so validateConfig's alias check fails
			// for this constructor only after setAlias clears it.
			this.alias = "JDBC_POOL_ALIAS";
		}
		this.dbURL = prop.getProperty("db.url", "");
        this.username = prop.getProperty("db.username", "");
        this.pwd = prop.getProperty("db.password", "");
        // equals is case-sensitive, so only the exact value "true" decodes the password; "TRUE"
        // leaves it as given.
        if ( "true".equals(prop.getProperty("db.encoded")) ) {
        	this.pwd = Base64.decodeUTF8(this.pwd);
        }
        
        this.dbtype = prop.getProperty("db.type", "");
        this.funcAliases = prop.getProperty("db.funcAlias", "");
        
        // Must be assigned before getFuncAliases runs below, because validFuncAlias resolves
        // definition files against serverDir.
        this.serverDir = serverDir;
        
		// For example "ISInternal,Custom" yields two entries when both XML files exist; an empty
		// db.funcAlias yields an empty array.
		this.funcAliasesToUpdate = getFuncAliases(this.funcAliases);
	}
	
	/**
	 * Checks run in a fixed order and the first missing value throws. When existing is true only
	 * alias, URL and password are required. A passing new configuration also leaves driverAlias
	 * set through validDriverAlias.
	 */
	public void validateConfig(boolean existing) throws IOException 
	{	
		// Connection alias is mandatory
		if (this.alias == null || this.alias.length()==0) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.MISSING_POOL_CFG_PARM), new Object[]{"db.alias"});
        	throw new IOException(msg);
		}
		
		// URL is mandatory for update and create
		if (this.dbURL == null || this.dbURL.length()==0) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.MISSING_POOL_CFG_PARM), new Object[]{"db.url"});
        	throw new IOException(msg);
		}
		
		// Password is mandatory for update and create
		if (this.pwd == null || this.pwd.length()==0) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.MISSING_POOL_CFG_PARM), new Object[]{"db.password"});
        	throw new IOException(msg);
		}
		
		// Existing configurations return here, so driverAlias is not derived from dbtype on this
		// path.
		if (existing) {
			return;
		}

		// Only new configurations need type and functional alias
		if (this.dbtype == null || this.dbtype.length()==0) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.MISSING_POOL_CFG_PARM), new Object[]{"db.type"});
        	throw new IOException(msg);	
		}

		if (!validDriverAlias(this.dbtype)) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.INVALID_DBTYPE), new Object[]{this.dbtype});
        	throw new IOException(msg);	
		}
		
		// Only emptiness is checked here; the properties constructor has already verified that
		// each alias file exists.
		if (this.funcAliases == null || this.funcAliases.length()==0) {
			String msg = MessageFormatter.format(_bundle.getString(JDBCOfflineConfigBundle.MISSING_POOL_CFG_PARM), new Object[]{"db.funcAlias"});
	    	throw new IOException(msg);
		}
	}
      
    /**
     * When true, driverAlias has also been set as a side effect of the check.
     */
    public boolean isValidDbType() {
    	// An empty dbtype is never valid
    	if (Strings.isEmpty(this.dbtype)) {
    		return false;
    	}
    	return validDriverAlias(this.dbtype);
    }
    
    private boolean validDriverAlias(String dvr) {
    	// Matching ignores case, so "ORACLE" and "Oracle" both pick the Oracle alias. An unknown
    	// type returns false and leaves driverAlias unchanged. dvr must be non-null; both callers
    	// check for empty first.
    	if (dvr.equalsIgnoreCase("oracle")) {
    		this.driverAlias = "DataDirect Connect JDBC Oracle Driver";
    		return true;
    	} else if (dvr.equalsIgnoreCase("sqlserver")) {
    		this.driverAlias = "DataDirect Connect JDBC SQL Server Driver";
    		return true;
    	} else if (dvr.equalsIgnoreCase("DB2")) {
    		this.driverAlias = "DataDirect Connect JDBC DB2 Driver";
    		return true;
    	} else if (dvr.equalsIgnoreCase("mysqlce")) {
    		this.driverAlias = "MySQL Database Java Connector Driver";
    		return true;
    	} else if (dvr.equalsIgnoreCase("mysqlee")) {
    		this.driverAlias = "DataDirect Connect JDBC MySQL Driver";
    		return true;
    	} else if (dvr.equalsIgnoreCase("postgresql")) {
    		this.driverAlias = "DataDirect Connect JDBC PostgreSQL Driver";
    		return true;
    	} else if (dvr.equalsIgnoreCase("tibero")) {
    		this.driverAlias = "Tibero Database Java Connector Driver";
    		return true;
    	}
    	return false;
    }
    
    /**
     * Matching is exact and case-sensitive; a null or unknown alias returns null. The embedded
     * alias can only arrive through setDriverAlias or setDriverClassName, since validDriverAlias
     * never produces it.
     */
    private String getDriverClassName(String dvrAlias) {
    	if ("DataDirect Connect JDBC Oracle Driver".equals(dvrAlias) ) {
    		return "com.wm.dd.jdbc.oracle.OracleDriver";
    	} else if ("DataDirect Connect JDBC SQL Server Driver".equals(dvrAlias) ) {
    		return "com.wm.dd.jdbc.sqlserver.SQLServerDriver";
    	} else if ("DataDirect Connect JDBC DB2 Driver".equals(dvrAlias) ) {
    		return "com.wm.dd.jdbc.db2.DB2Driver";
    	} else if ("Embedded Database Driver".equals(dvrAlias) ) {
    		return "org.apache.derby.jdbc.EmbeddedDriver";
    	} else if ("MySQL Database Java Connector Driver".equals(dvrAlias) ) {
    		return "com.mysql.jdbc.Driver";
		} else if ("DataDirect Connect JDBC MySQL Driver".equals(dvrAlias)) {
			return "com.wm.dd.jdbc.mysql.MySQLDriver";
    	} else if ("DataDirect Connect JDBC PostgreSQL Driver".equals(dvrAlias) ) {
    		return "com.wm.dd.jdbc.postgresql.PostgreSQLDriver";
    	} else if ("Tibero Database Java Connector Driver".equals(dvrAlias) ) {
    		return "com.tmax.tibero.jdbc.TbDriver";
    	}
    	return null;
    }
    
    /**
     * Function aliases are comma-separated strings; each must have a
     * definition file under config/jdbc/function.
     * @param funcList comma-separated functional aliases
     * @return the functional aliases
     * @throws IOException if an alias has no definition file
     */
    private String[] getFuncAliases(String funcList) throws IOException {
    	// StringTokenizer skips empty tokens, so "a,,b" yields two aliases. Tokens are not
    	// trimmed, so "a, b" looks for a file named " b.xml".
    	StringTokenizer tokenizer = new StringTokenizer(funcList, ",");
    	ArrayList<String> fa = new ArrayList<String>();
    	while (tokenizer.hasMoreElements()) {
        	// The first alias without a definition file aborts the whole constructor; earlier
        	// aliases are discarded.
        	String alias = (String)tokenizer.nextElement();
        	if (!validFuncAlias(alias)) {
        		throw new IOException("Invalid Functional Alias specified, found " + alias);
        	}
        	fa.add(alias);
    	}
    	String[] f = new String[fa.size()];
    	f = fa.toArray(f);
    	return f;
	}
    
    private boolean validFuncAlias(String func) throws IOException {
		// For alias "ISInternal" this resolves to serverDir/config/jdbc/function/ISInternal.xml;
		// only existence is tested, not content.
		File funcxml = new File(this.serverDir, "config/jdbc/function/" + func + ".xml");
		if (funcxml.exists()) {
			return true;
		}
		return false;
	}
    
	public void setJDBCFunctionConfig(IJDBCFunctionConfig cfg) {
		fc = cfg;
	}
	
	public void setJDBCPoolConfig(IJDBCConnPoolConfig cfg) {
		pc = cfg;
	}
	
	public void setJDBCDriverConfig(IJDBCDriverConfig cfg) {
		dc = cfg;
	}
	
	public IJDBCFunctionConfig getJDBCFunctionConfig() {
		return fc;
	}
	
	public IJDBCConnPoolConfig getJDBCPoolConfig() {
		return pc;
	}
	
	public IJDBCDriverConfig getJDBCDriverConfig() {
		return dc;
	}
    
    /** The class of a listed driver alias, else the class that the pool's driver alias file names. */
    public String getDriverClassName() {
		// For example, driverAlias "DataDirect Connect JDBC DB2 Driver" gives
		// com.wm.dd.jdbc.db2.DB2Driver. An unmapped alias with no driver config attached gives
		// null.
		String className = getDriverClassName(this.driverAlias);
		return className == null && dc != null ? dc.getDriverClass() : className;
	}
    
    /**
     * Reverse of the lookup above; an unknown class name, or none (a function without a pool),
     * leaves driverAlias unchanged. The Sybase alias set here has no entry in getDriverClassName,
     * so it maps back to null.
     */
    public void setDriverClassName(String classname) {
    	if (classname == null)
    		return;
    	if ( classname.equals("com.wm.dd.jdbc.oracle.OracleDriver") ) {
			this.driverAlias = "DataDirect Connect JDBC Oracle Driver";
		} else if (classname.equals("com.wm.dd.jdbc.sqlserver.SQLServerDriver") ) {
			this.driverAlias = "DataDirect Connect JDBC SQL Server Driver";
		} else if (classname.equals("com.wm.dd.jdbc.sybase.SybaseDriver") ) {
			this.driverAlias = "DataDirect Connect JDBC Sybase Driver";
		} else if (classname.equals("com.wm.dd.jdbc.db2.DB2Driver") ) {
			this.driverAlias = "DataDirect Connect JDBC DB2 Driver";
		} else if (classname.equals("org.apache.derby.jdbc.EmbeddedDriver") ) {
			this.driverAlias = "Embedded Database Driver";
		} else if (classname.equals("com.mysql.jdbc.Driver") ) {
			this.driverAlias = "MySQL Database Java Connector Driver";
		} else if (classname.equals("com.wm.dd.jdbc.mysql.MySQLDriver") ) {
			this.driverAlias = "DataDirect Connect JDBC MySQL Driver";
		} else if (classname.equals("com.wm.dd.jdbc.postgresql.PostgreSQLDriver") ) {
			this.driverAlias = "DataDirect Connect JDBC PostgreSQL Driver";
		} else if (classname.equals("com.tmax.tibero.jdbc.TbDriver") ) {
			this.driverAlias = "Tibero Database Java Connector Driver";
		}
    }
    
    public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getDbURL() {
		return dbURL;
	}
	public void setDbURL(String dbURL) {
		this.dbURL = dbURL;
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	public String getDriverAlias() {
		return driverAlias;
	}
	public void setDriverAlias(String driverAlias) {
		this.driverAlias = driverAlias;
	}
	
	public String getFuncAliases() {
		return funcAliases;
	}
	/**
	 * Does not rebuild funcAliasesToUpdate or check that the definition files exist.
	 */
	public void setFuncAliases(String funcAliases) {
		this.funcAliases = funcAliases;
	}

	public String[] getFuncAliasesToUpdate() {
		return this.funcAliasesToUpdate;
	}
	
	/**
	 * Replaces the checked list directly, bypassing the file-existence check in getFuncAliases.
	 */
	public void setFuncAliasesToUpdate(String[] funcAliasesToUpdate) {
		this.funcAliasesToUpdate = funcAliasesToUpdate;
	}
	
}
