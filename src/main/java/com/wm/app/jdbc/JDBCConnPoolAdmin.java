/*
 * Keeps the JDBC function, driver and connection-pool configurations in three in-memory maps keyed
 * by alias, and mirrors changes as one XML file per alias under the jdbc folder of the given
 * config directory. The constructor reads the function, driver and pool subfolders into the maps.
 * After that, add, update and delete calls change a map and then write or delete the matching
 * file. Functions point at a pool by its alias and pools point at a driver by its alias; the
 * association methods set, clear and query those links. Driver configs whose class starts with the
 * DD package prefix are kept only while the DD-CJDBC feature is available, and failures surface as
 * BasisSQLException.
 */
package com.wm.app.jdbc;

import com.zallador.msc.Features;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.BasisSQLException;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class JDBCConnPoolAdmin implements IJDBCConnPoolAdmin {

	/**
	 * Prefix matched with startsWith against driver class names; any class name starting with this
	 * string counts as a DD driver and is gated by the DD-CJDBC feature.
	 */
	public static final String DD_CJDBC_PKG = "com.wm.dd.jdbc";
	static final String BUNDLE = "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs";
    private static final String FUNCTION_FOLDER = "function";
    private static final String DRIVER_FOLDER = "driver";
    
    private static final String DD_CJDBC_FEATURE = "DD-CJDBC";
    
    private static final String FUNCTION_LITERAL = "Function";
    private static final String CONNECTION_POOL_LITERAL = "Connection Pool";
    private static final String DRIVER_LITERAL = "Driver";
    /**
     * Message code used when an update or delete names an alias that is not in the matching map;
     * the message arguments are the kind literal and the alias.
     */
    private static final String EXCEPTION_004_CODE = "BAJ.0001.0004";
    
    /**
     * Sizing for the three maps below; the concurrency level is passed to each map as its
     * concurrency hint.
     */
    private static final int INITIAL_CAPACITY = 10;
    private static final float LOAD_FACTOR = 0.75f;
    private static final int CONCURRENCY_LEVEL = 2;
    
    /**
     * Function configs by alias. Entries loaded at startup use the file name without .xml as key,
     * while entries added later use config.getName(), which is also the file name written, so the
     * two agree once saved.
     */
    private ConcurrentHashMap<String, IJDBCFunctionConfig> funcAliases =  new ConcurrentHashMap<String, IJDBCFunctionConfig>(
            INITIAL_CAPACITY, LOAD_FACTOR, CONCURRENCY_LEVEL);
    /**
     * Pool configs by alias, keyed the same way; functions refer to these keys through their pool
     * alias.
     */
    private ConcurrentHashMap<String, IJDBCConnPoolConfig> poolAliases =  new ConcurrentHashMap<String, IJDBCConnPoolConfig>(
            INITIAL_CAPACITY, LOAD_FACTOR, CONCURRENCY_LEVEL);
    /**
     * Driver configs by alias; pools refer to these keys through their driver alias. DD driver
     * entries are left out when the feature is unavailable.
     */
    private ConcurrentHashMap<String, IJDBCDriverConfig> driverAliases =  new ConcurrentHashMap<String, IJDBCDriverConfig>(
            INITIAL_CAPACITY, LOAD_FACTOR, CONCURRENCY_LEVEL);

    /**
     * Set once in the constructor to configDir/jdbc; every save and remove builds its path from
     * here.
     */
    private File jdbcConfDir = null;

    /**
     * Handed to pool configs from createConnPoolConfig and getConnPoolConfig; it is null until
     * setPasswordManager is called.
     */
    private PasswordManager passwordManager = null;
    
    /**
     * Constructor.
     */
    public JDBCConnPoolAdmin (File configDir) throws SQLException
    {

        try {
            // Functions, drivers and pools load in that order, and each loader creates its
            // subfolder if missing, so a fresh directory yields empty maps. Any I/O or decode
            // failure is printed and rethrown wrapped, so no half-loaded instance is returned.
            jdbcConfDir = new File(configDir, "jdbc");
            loadFuncConfig(jdbcConfDir);
            loadDriverConfig(jdbcConfDir);
            loadPoolConfig(jdbcConfDir);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new BasisSQLException(e);
        }
    
    }

    /**
     * Reads each XML file in function/ into a JDBCFunctionConfig and stores it under its name with
     * the .xml part cut off. For example, function/lookup.xml becomes alias lookup.
     */
    private void loadFuncConfig(File jdbcConfDir)
        throws IOException
    {	
        File funcDir = new File(jdbcConfDir, FUNCTION_FOLDER);
        if ( !funcDir.exists() ){
            funcDir.mkdirs();
        }
        IDataXMLCoder coder = new IDataXMLCoder();
        String[] fAliases = funcDir.list();
        if ( fAliases.length > 0 ) {
            for (String funcName : fAliases) {
                File func = new File(funcDir, funcName);
                // Nested folders are not descended into, and non-XML files fall through both
                // branches and are skipped.
                if (func.isDirectory()) {
                    continue;
                } else if (isXMLFile(funcName)){
                    JDBCFunctionConfig fconfig = new JDBCFunctionConfig();
                    byte[] bytes = Files.readFully(func);
                    // The file bytes are decoded as an IData document, which then fills the
                    // config's fields.
                    fconfig.setFromData(coder.decodeFromBytes(bytes));
                    funcAliases.put(stripExtension(funcName), fconfig);
                }
            }
        }
    }

    /**
     * Same scan as loadFuncConfig over driver/, except that each decoded driver must pass the DD
     * feature check below before it is stored.
     */
    private void loadDriverConfig(File jdbcConfDir)
        throws IOException
    {
        File driverDir = new File(jdbcConfDir, DRIVER_FOLDER);
        if ( !driverDir.exists() ){
            driverDir.mkdirs();
        }
        IDataXMLCoder coder = new IDataXMLCoder();
        String[] dAliases = driverDir.list();
        if ( dAliases.length > 0 ) {
            for (String dName : dAliases) {
                File driver = new File(driverDir, dName);
                if (driver.isDirectory()) {
                    continue;
                } else if (isXMLFile(dName)) {
                    JDBCDriverConfig dconfig = new JDBCDriverConfig();
                    byte[] bytes = Files.readFully(driver);
                    dconfig.setFromData(coder.decodeFromBytes(bytes));
					/**
					 * If class name is part of DD package
					 * and Feature is enabled then add it to the list otherwise
					 * don't add DD Driver to its list
					 */
					if ((dconfig.getDriverClass().startsWith(DD_CJDBC_PKG) && (Features
							.isAvailable(DD_CJDBC_FEATURE)))
							|| (!dconfig.getDriverClass()
									.startsWith(DD_CJDBC_PKG))) {
						// A driver left out here is absent from every lookup and listing, so
						// getDriverConfig returns null for its alias.
						driverAliases.put(stripExtension(dName), dconfig);
					}
                }
            }
        }
    }

	/**
	 * Matches ".xml" anywhere in the name, not only at the end: pool1.xml and pool1.xml.bak both
	 * pass.
	 */
	private boolean isXMLFile(String fname) {
		return fname.contains(".xml");
	}
	
	/**
	 * Cuts the name at the first ".xml": pool1.xml gives pool1, and pool1.xml.bak also gives
	 * pool1. Names without .xml come back unchanged.
	 */
	private String stripExtension(String fname) {
		String s=fname;
		int idx = s.indexOf(".xml");
		if(idx > -1)
			s = s.substring(0,idx);
		return s;
	}

    /**
     * Same scan over pool/. Pool configs loaded here get no password manager until they are
     * fetched through getConnPoolConfig.
     */
    private void loadPoolConfig(File jdbcConfDir)
        throws IOException
    {
        File poolDir = new File(jdbcConfDir, "pool");
        if ( !poolDir.exists() ){
            poolDir.mkdirs();
        }
        IDataXMLCoder coder = new IDataXMLCoder();
        String[] pAliases = poolDir.list();
        if ( pAliases.length > 0 ) {
            for (String pName : pAliases ) {
                File pool = new File(poolDir, pName);
                if (pool.isDirectory()) {
                    continue;
                } else if (isXMLFile(pName)) {
                    JDBCConnPoolConfig pconfig = new JDBCConnPoolConfig();
                    byte[] bytes = Files.readFully(pool);
                    pconfig.setFromData(coder.decodeFromBytes(bytes));
                    poolAliases.put(stripExtension(pName), pconfig);
                }
            }
        }
    }

	/**
	 * Only stored; it is applied when a pool config is created or fetched by alias, not here.
	 */
	public void setPasswordManager(PasswordManager inPwMgr)
	{
		this.passwordManager = inPwMgr;
	}
	public PasswordManager getPasswordManager()
	{
		return passwordManager;
	}
	
	
    /**
     * Runs before the callers' try blocks, so its exception reaches the caller without an extra
     * wrapping layer.
     */
    private void checkAlias(String alias) throws SQLException{

        if ( alias == null || alias.length() == 0 ) {
            throw new BasisSQLException("BAJ.0001.0006", BUNDLE, new String[]{alias});
        }
    }

    /**
     * Copies the current function map keys into an array in the map's iteration order, unsorted.
     * An empty map yields an empty array.
     */
    public String[] getAllFunctionAliases() throws SQLException{

        String[] s = null;
        ArrayList<String> funcs = new ArrayList<String>();
        try {
            Enumeration<String> e = funcAliases.keys();
            while ( e.hasMoreElements())
            {
                String f = ( String ) e.nextElement();
                funcs.add(f);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }

        // Sizing the array first lets toArray fill it in place and return it.
        s = new String[funcs.size()];
        s = (String[]) funcs.toArray(s);

        return s;
    }

    public String[] getAllDriverAliases() throws SQLException{

        String[] s = null;
        ArrayList<String> drivers = new ArrayList<String>();
        try {
            Enumeration<String> e = driverAliases.keys();
            while ( e.hasMoreElements())
            {
                String f = ( String ) e.nextElement();
                drivers.add(f);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }

        s = new String[drivers.size()];
        s = (String[]) drivers.toArray(s);

        return s;
    }

    /**
     * Builds an IData with one entry per pool alias, holding the alias as key and the Integer 1 as
     * value.
     */
    public IData getAllConnPoolAliases() throws SQLException {

        IData alias = JDBCBasicData.create();
        IDataCursor cursor = alias.getCursor();
        try {
            ArrayList<String> pools = getAllPoolAliasNames();
            for ( int i = 0; i < pools.size(); i++ )
                cursor.insertAfter(pools.get(i), 1);
            // The cursor is destroyed only on success; on failure the exception is wrapped and the
            // partly filled IData is dropped.
            cursor.destroy();
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return alias;
    }

    /**
     * Snapshot of the pool map keys, used by getAllConnPoolAliases.
     */
    private ArrayList<String> getAllPoolAliasNames() throws BasisSQLException {

        ArrayList<String> pools = new ArrayList<String>();
        try {
            Enumeration<String> e = poolAliases.keys();
            while ( e.hasMoreElements())
            {
                String f = ( String ) e.nextElement();
                pools.add(f);
            }
            return pools;
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Clears the function's pool link only when it names this pool; otherwise nothing changes. On
     * a match, the function is put back into the map under its name and its file is rewritten.
     */
    public void removeConnPoolAssociation(IJDBCFunctionConfig fconfig, IJDBCConnPoolConfig pconfig)
		throws SQLException {

        try {
            if( fconfig.getConnPoolAlias() != null && (fconfig.getConnPoolAlias().equals(pconfig.getName())) ){
                fconfig.setConnPoolAlias(null);
				funcAliases.put(fconfig.getName(), fconfig);
                saveFunctionConfig(fconfig);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Clears the pool's driver link when it names this driver, or whenever dconfig is null, so
     * passing null detaches the pool from any driver. A pool with no driver link is left
     * untouched.
     */
    public void removeDriverAssociation(IJDBCConnPoolConfig pconfig, IJDBCDriverConfig dconfig)
		throws SQLException {

        try {
            if( pconfig.getDriverAlias() != null && ( dconfig == null || (pconfig.getDriverAlias().equals(dconfig.getName())) )) {
                pconfig.setDriverAlias(null);
                poolAliases.put(pconfig.getName(), pconfig);
                saveConnPoolConfig(pconfig);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Walks every function alias and keeps those whose pool alias equals the pool's name. Example:
     * with functions a linked to p1, b linked to p2 and c unlinked, pool p1 gives [a].
     */
    public String[] getAssocFunctionAliases(IJDBCConnPoolConfig pconfig)
		throws SQLException {

        String keys[] = null;
        String s[] = null;
        ArrayList<String> funcs = new ArrayList<String>();
        try {
            keys = getAllFunctionAliases();
            for (int i = 0; i < keys.length; i++ ) {
                IJDBCFunctionConfig f = (IJDBCFunctionConfig )funcAliases.get(keys[i]);
                String poolAlias = f.getConnPoolAlias();
                if( poolAlias != null && ( poolAlias.equals( pconfig.getName()) ) ){
                    funcs.add(keys[i]);
                }
            }

            s = new String[funcs.size()];
            s = (String[]) funcs.toArray(s);
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return s;
    }

    /**
     * Returns, as IData keys with value 1, the names of pools whose driver alias equals the
     * driver's name; an unlinked driver gives an empty IData.
     */
    public IData getAssocConnPoolAliases(IJDBCDriverConfig dconfig) throws SQLException {

        IData alias = JDBCBasicData.create();
        IDataCursor acursor = alias.getCursor();
        try {
            Enumeration<IJDBCConnPoolConfig> pAlias = poolAliases.elements();
            String dname = dconfig.getName();
            while ( pAlias.hasMoreElements()) {
                IJDBCConnPoolConfig pconfig = pAlias.nextElement();
                String driverAlias = pconfig.getDriverAlias();
                if( driverAlias != null && driverAlias.equals(dname) ) {
                    acursor.insertAfter(pconfig.getName(), 1);
                }
            }
            acursor.destroy();
            return alias;
        }
        catch (Exception e) {
            // Releases the cursor on the failure path too before the exception leaves.
            if (acursor != null )
                acursor.destroy();
            throw new BasisSQLException(e);
        }
    }

    /**
     * True when getAssocFunctionAliases finds at least one function pointing at the pool.
     */
    public boolean hasFunctionAssociated(IJDBCConnPoolConfig pconfig)
		throws SQLException {

        boolean rc = false;
        try {
            String s[] = getAssocFunctionAliases(pconfig);
            rc = s.length > 0;
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return rc;
    }

    /**
     * Stops at the first pool whose driver alias matches rather than scanning the whole map.
     */
    public boolean hasConnPoolAssociated(IJDBCDriverConfig dconfig)
		throws SQLException {

        try {
            Enumeration<IJDBCConnPoolConfig> pools = poolAliases.elements();
            while (pools.hasMoreElements()) {
                IJDBCConnPoolConfig pool = ( IJDBCConnPoolConfig ) pools.nextElement();
                String driverAlias = pool.getDriverAlias();
                if( driverAlias != null && driverAlias.equals(dconfig.getName()) ) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return false;
    }

    /**
     * Returns a blank function config; it is not registered until addFunctionConfig is called.
     */
    public IJDBCFunctionConfig createFunctionConfig(){
        return new JDBCFunctionConfig();
    }

    /**
     * Adds or overwrites by name with no existence check, then writes function/<name>.xml.
     */
    public void addFunctionConfig(IJDBCFunctionConfig config)
		throws SQLException {

        try {
            funcAliases.put(config.getName(), config);
            saveFunctionConfig(config);
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * An unknown name raises the not-found code inside the try, so the caller sees it as the cause
     * of a new BasisSQLException from the catch below. A known name is removed from the map first,
     * then its file is deleted.
     */
    public void deleteFunctionConfig(IJDBCFunctionConfig config) throws SQLException {

        try {
            if ( !funcAliases.containsKey(config.getName()) ) {
                throw new BasisSQLException(EXCEPTION_004_CODE, BUNDLE, new String[]{FUNCTION_LITERAL, config.getName()});
            } else {
                funcAliases.remove(config.getName());
                removeFunctionConfig(config);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Replaces an existing entry only, since the name must already be registered. The file is
     * rewritten after the map.
     */
    public void updateFunctionConfig(IJDBCFunctionConfig config) throws SQLException {

        try {
                if ( !funcAliases.containsKey(config.getName()) ) {
                throw new BasisSQLException(EXCEPTION_004_CODE, BUNDLE, new String[]{FUNCTION_LITERAL, config.getName()});
         } else {
             funcAliases.put(config.getName(), config);
             saveFunctionConfig(config);
         }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Unlike function and driver configs, a new pool config gets the current password manager.
     */
    public IJDBCConnPoolConfig createConnPoolConfig() {
    	JDBCConnPoolConfig returnCfg = new JDBCConnPoolConfig();
    	returnCfg.setPasswordManager(passwordManager);
        return returnCfg;
    }

    /**
     * Same as addFunctionConfig, but writes pool/<name>.xml.
     */
    public void addConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException {

        try {
            poolAliases.put(config.getName(), config);
            saveConnPoolConfig(config);
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Delegates to deleteConnPoolConfig with no separate handling.
     */
    public void deleteConnPoolConfigVersion(IJDBCConnPoolConfig config) throws SQLException {
        this.deleteConnPoolConfig(config);
    }

    /**
     * Removing a pool does not clear the pool alias held by functions that point at it;
     * getAssocFunctionAliases and removeConnPoolAssociation handle those links.
     */
    public void deleteConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException {

        try {
            if ( !poolAliases.containsKey(config.getName()) ) {
                throw new BasisSQLException(EXCEPTION_004_CODE, BUNDLE, new String[]{CONNECTION_POOL_LITERAL, config.getName()});
            } else {
                poolAliases.remove(config.getName());
                removeConnPoolConfig(config);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Same existence rule as updateFunctionConfig, applied to pools.
     */
    public void updateConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException {

        try {
                if ( !poolAliases.containsKey(config.getName()) ) {
                throw new BasisSQLException(EXCEPTION_004_CODE, BUNDLE, new String[]{CONNECTION_POOL_LITERAL, config.getName()});
         } else {
             poolAliases.put(config.getName(), config);
             saveConnPoolConfig(config);
         }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Blank driver config, unregistered until addDriverConfig is called.
     */
    public IJDBCDriverConfig createDriverConfig(){
        return new JDBCDriverConfig();
    }

    /**
     * Has no existence check. A DD driver while the feature is unavailable is dropped without
     * error, so neither the map nor the file changes.
     */
    public void addDriverConfig(IJDBCDriverConfig config) throws SQLException {

        try {
			/**
			 * If class name is part of DD package and
			 * Feature is enabled then add it to the list otherwise don't add DD
			 * JDBC jar to its list
			 */
			if ((config.getDriverClass().startsWith(DD_CJDBC_PKG) && (Features
					.isAvailable(DD_CJDBC_FEATURE)))
					|| (!config.getDriverClass().startsWith(DD_CJDBC_PKG))) {
				driverAliases.put(config.getName(), config);
				saveDriverConfig(config);
			}
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * As with pools, pools that name this driver keep their driver alias after it is removed.
     */
    public void deleteDriverConfig(IJDBCDriverConfig config) throws SQLException {

        try {
            if ( !driverAliases.containsKey(config.getName()) ) {
                throw new BasisSQLException(EXCEPTION_004_CODE, BUNDLE, new String[]{DRIVER_LITERAL, config.getName()});
            } else {
                driverAliases.remove(config.getName());
                removeDriverConfig(config);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * A DD driver with the feature unavailable passes the existence check but is then neither
     * stored nor saved, still without error.
     */
    public void updateDriverConfig(IJDBCDriverConfig config) throws SQLException {

        try {
			if (!driverAliases.containsKey(config.getName())) {
				throw new BasisSQLException(EXCEPTION_004_CODE, BUNDLE,
						new String[] { DRIVER_LITERAL, config.getName() });
			} else {
				/**
				 * If class name is part of DD package and
				 * Feature is enabled then add it to the list otherwise don't
				 * add DD JDBC jar to its list
				 */
				if ((config.getDriverClass().startsWith(DD_CJDBC_PKG) && (Features
						.isAvailable(DD_CJDBC_FEATURE)))
						|| (!config.getDriverClass().startsWith(DD_CJDBC_PKG))) {
					driverAliases.put(config.getName(), config);
					saveDriverConfig(config);
				}
			}
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Both the function and the pool must be registered under their names; otherwise code
     * BAJ.0001.0005 is raised, wrapped, naming both kinds and names. Only the passed function
     * object and its file change; unlike removeConnPoolAssociation, the map entry is not replaced
     * here.
     */
    public void associateFunction(IJDBCFunctionConfig fcfg, IJDBCConnPoolConfig config)
		throws SQLException {

        try {
            if ( !funcAliases.containsKey(fcfg.getName() ) || !poolAliases.containsKey(config.getName())  ) {
                throw new BasisSQLException("BAJ.0001.0005", BUNDLE, new String[]{FUNCTION_LITERAL, fcfg.getName(), CONNECTION_POOL_LITERAL, config.getName()});
            } else {
                fcfg.setConnPoolAlias(config.getName());
                saveFunctionConfig(fcfg);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Same rules as associateFunction, for a pool and a driver; only the pool object and
     * pool/<name>.xml are written.
     */
    public void associateConnPool(IJDBCConnPoolConfig pcfg, IJDBCDriverConfig config)
		throws SQLException {

        try {
            if ( !poolAliases.containsKey(pcfg.getName() ) || !driverAliases.containsKey(config.getName() ) ) {
                throw new BasisSQLException("BAJ.0001.0005", BUNDLE, new String[]{CONNECTION_POOL_LITERAL, pcfg.getName(), DRIVER_LITERAL, config.getName()});
            } else {
                pcfg.setDriverAlias(config.getName());
                saveConnPoolConfig(pcfg);
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    public void commit() throws SQLException {
    }

    public void rollback() throws SQLException {
    }

    /**
     * Returns null for an alias that is not registered; a null or empty alias is rejected by
     * checkAlias instead.
     */
    public IJDBCFunctionConfig getFunctionConfig(String alias)
            throws SQLException {

        IJDBCFunctionConfig funcCfg = null;
        checkAlias(alias);
        try {
            funcCfg = funcAliases.get(alias);
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return funcCfg;
    }

    /**
     * The array length is taken from the map size before the walk, and the array is filled in map
     * iteration order.
     */
    public IJDBCFunctionConfig[] getAllFunctionConfig()
            throws SQLException {

        IJDBCFunctionConfig[] funcs = new IJDBCFunctionConfig[funcAliases.size()];

        try {
            Enumeration<IJDBCFunctionConfig> e = funcAliases.elements();
            int i = 0;
            while (e.hasMoreElements()) {
                funcs[i] = (IJDBCFunctionConfig) e.nextElement();
                i++;
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return funcs;
    }

    /**
     * Returns null for an unknown alias. A found pool has the current password manager set on it
     * before it is returned, on every call.
     */
    public IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException{

        IJDBCConnPoolConfig poolCfg = null;
        checkAlias(alias);
        try {
            poolCfg = (IJDBCConnPoolConfig) poolAliases.get(alias);
            if ( poolCfg != null )
            	poolCfg.setPasswordManager(passwordManager);
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return poolCfg;
    }


    /**
     * Same approach as getAllFunctionConfig; no password manager is set on these pools.
     */
    public IJDBCConnPoolConfig[] getAllConnPoolConfig()
            throws SQLException {

         IJDBCConnPoolConfig[] conns = new IJDBCConnPoolConfig[poolAliases.size()];

        try {
            Enumeration<IJDBCConnPoolConfig> e = poolAliases.elements();
            int i = 0;
            while (e.hasMoreElements()) {
                conns[i] = (IJDBCConnPoolConfig) e.nextElement();
                i++;
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return conns;
    }

    /**
     * Returns null for an unknown alias after checkAlias; unlike getAllDriverConfig, no DD feature
     * check is made here.
     */
    public IJDBCDriverConfig getDriverConfig(String alias) throws SQLException{

        IJDBCDriverConfig driverCfg = null;
        checkAlias(alias);
        try {
            driverCfg = (IJDBCDriverConfig) driverAliases.get(alias);
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return driverCfg;

    }

    /**
     * One DD driver with the feature missing makes the whole call fail, wrapped, and no partial
     * array is returned.
     */
    public IJDBCDriverConfig[] getAllDriverConfig() throws SQLException{

        IJDBCDriverConfig drivers[] = new IJDBCDriverConfig[driverAliases.size()];

        try {
            Enumeration<IJDBCDriverConfig> e = driverAliases.elements();
            int i = 0;
            while (e.hasMoreElements()) {
				IJDBCDriverConfig driverCfg = (IJDBCDriverConfig) e
						.nextElement();
				/**
				 * Fails if a DD driver is configured but the feature is not available
				 */
				if (driverCfg.getDriverClass().startsWith(DD_CJDBC_PKG)) {
					Features.verifyAvailable(DD_CJDBC_FEATURE);
				}
				drivers[i] = driverCfg;
				i++;
            }
        }
        catch (Exception e) {
            throw new BasisSQLException(e);
        }
        return drivers;
    }

    /**
     * Overwrites function/<name>.xml with the config's IData encoded as XML, in the folder the
     * constructor creates.
     */
    private void saveFunctionConfig(IJDBCFunctionConfig config) throws SQLException{

        try {
            File funcDir = new File(jdbcConfDir, "function");
            File funcFile = new File(funcDir, config.getName() + ".xml");
            IDataXMLCoder coder = new IDataXMLCoder();
            coder.writeToFile(funcFile, config.getAsData());
        } catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * A file that is already gone is skipped by the existence check instead of raising an error.
     */
    private void removeFunctionConfig(IJDBCFunctionConfig config) throws SQLException{

        try {
            File dir = new File(jdbcConfDir, "function");
            File file = new File(dir, config.getName() + ".xml");
            if ( file.exists() )
                java.nio.file.Files.delete(file.toPath());
        } catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Pool counterpart of saveFunctionConfig, under pool/.
     */
    private void saveConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException{

        try {
            File dir = new File(jdbcConfDir, "pool");
            File file = new File(dir, config.getName() + ".xml");
            IDataXMLCoder coder = new IDataXMLCoder();
            coder.writeToFile(file, config.getAsData());
        } catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Pool counterpart of removeFunctionConfig, under pool/.
     */
    private void removeConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException{

        try {
            File dir = new File(jdbcConfDir, "pool");
            File file = new File(dir, config.getName() + ".xml");
            if ( file.exists() )
                java.nio.file.Files.delete(file.toPath());
        } catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Unlike addDriverConfig, this public driver save applies no DD feature check and does not
     * touch the map.
     */
    public void saveDriverConfig(IJDBCDriverConfig config) throws SQLException{

        try {
            File dir = new File(jdbcConfDir, "driver");
            File file = new File(dir, config.getName() + ".xml");
            IDataXMLCoder coder = new IDataXMLCoder();
            coder.writeToFile(file, config.getAsData());
        } catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }

    /**
     * Public driver file removal; the map entry is left as it is.
     */
    public void removeDriverConfig(IJDBCDriverConfig config) throws SQLException{

        try {
            File dir = new File(jdbcConfDir, "driver");
            File file = new File(dir, config.getName() + ".xml");
            if ( file.exists() )
                java.nio.file.Files.delete(file.toPath());
        } catch (Exception e) {
            throw new BasisSQLException(e);
        }
    }
}
