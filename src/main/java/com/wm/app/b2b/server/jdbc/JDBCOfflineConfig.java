package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.JDBCOfflineConfigBundle;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Files;
import com.wm.util.Strings;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.security.WmSecureString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Static holder for offline JDBC settings read from the server's config/jdbc tree (function, pool
 * and driver XML files). All state is static, so init must run before any load or lookup; configs
 * stays null until then and every getter would fail.
 */
public class JDBCOfflineConfig {
    
    private static File srv_dir;
    
    private static File jdbcDir;
    
    /**
     * When false, missing or unreadable files make getJDBCConfiguration return null instead of
     * throwing.
     */
    private static boolean throwExceptions = true;
    
    private static IDataXMLCoder coder;
    
    static {
    	coder = new IDataXMLCoder();
    }
	
    
    // hashtable of configurations, keyed on functional alias name
    private static Hashtable<String, JDBCOfflineConfigData> configs = null;
    
    private static ResourceBundle _bundle = 
        ResourceBundle.getBundle(JDBCOfflineConfigBundle.class.getName());
   
    /**
     * This method must be called FIRST
     * @param serverDir Server base 
     * @param throwEx Whether to throw exceptions, or swallow them. 
     * @throws Exception
     */
    public static void init(File serverDir, boolean throwEx) 
        throws Exception {
        
        srv_dir = serverDir;
        throwExceptions = throwEx;

        // Files are read from <serverDir>/config/jdbc/{function,pool,driver}/<alias>.xml.
        jdbcDir = new File(new File(srv_dir,"config"), "jdbc");

        // Each init call replaces the cache, dropping any configs loaded earlier.
        configs = new Hashtable<String, JDBCOfflineConfigData>();
        
        Scheduler.init();

        // The password vault must be set up before getJDBCConfiguration resolves a pool's password
        // handle.
        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(srv_dir, "config"));
    }
    

    /** 
     * Loads the configuration data for all JDBC functions.
     * @throws Exception
     */
    public static void loadAllJDBCFunctions() throws Exception {
        // load data for all JDBC functions
        File fnDir = new File(jdbcDir, "function");
        // File.list returns null when the function directory is missing or unreadable, which makes
        // the loop below throw NullPointerException.
        String functions[] = fnDir.list();
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].endsWith(".xml")) {
                JDBCOfflineConfigData cfg = getJDBCConfiguration(functions[i]);
                if (cfg != null) {
                    // The cache key is the file name minus ".xml", e.g. "jdbc-Oracle.xml" becomes
                    // "jdbc-Oracle".
                    String key = functions[i].substring(0, functions[i].length()-4);
                    configs.put(key, cfg);
                }
            }
        }
    }


    /**
     * Load configuration data for the specified function
     * 
     * @param function function name (i.e. jdbc-Oracle)
     * @return JDBCOfflineConfigData instance
     * @throws Exception
     */
    public static JDBCOfflineConfigData getJDBCConfiguration(String function)
            throws Exception {
        IJDBCFunctionConfig fc = null;
        IJDBCConnPoolConfig pc = null;
        IJDBCDriverConfig dc = null;

        String driverName = null;
        String url = null;
        String user = null;
        String password = null;

        if(function == null || function.length() == 0) {
            String msg = _bundle.getString(JDBCOfflineConfigBundle.MISSINGARG);
            throw new IllegalArgumentException(msg);
        }

        // try to load each of the configuration files
        String fcFileNm = null;
        // Either "jdbc-Oracle" or "jdbc-Oracle.xml" is accepted; both resolve to the same file.
        if (function.endsWith(".xml")) {
            fcFileNm = function;
        } else {
            fcFileNm = function + ".xml";
        }

        byte[] configBytes = null;
        File fcFile = new File(new File(jdbcDir, "function"), fcFileNm);
        // if file does not exist
        if (!fcFile.exists()) {
            // if we are to throw exceptions, throw exception.
            if (throwExceptions) {
                String msg = MessageFormat.format(_bundle
                                        .getString(JDBCOfflineConfigBundle.FILENOTFOUND),
                                        fcFile.getAbsolutePath());
                throw new Exception(msg);
           } else {
                fc = null; 
            }   
        } else {
            try {
                // read it and load it
                fc = loadFnConfig(fcFile);
            } catch (IOException ie) {
                // if an exception occurs while loading and we are to 
                // throw exceptions, throw the exception.
                if (throwExceptions) {
                    throw ie;
                } else {
                    fc = null;
                }
            }
        }
        // The chain is function, then pool, then driver; a missing link in quiet mode ends the
        // load with null instead of returning a partial config.
        if (fc == null) {
            return null;
        }
                            
        // we can only continue to load data if we loaded the 
        // functional configuration in the first place.
        String pcAlias = fc.getConnPoolAlias();
        // A function config with no pool alias counts as a bad configuration.
        if (pcAlias != null) {
            File pcFile = new File(new File(jdbcDir, "pool"), pcAlias + ".xml");
            if (!pcFile.exists()) {
                if (throwExceptions) {
                    String msg = MessageFormat.format(_bundle
                                            .getString(JDBCOfflineConfigBundle.FILENOTFOUND),
                                            pcFile.getAbsolutePath());
                    throw new Exception(msg);
                } else {
                    pc = null;
                }
            } else { 
                try {
                    pc = loadPoolConfig(pcFile);
                } catch (IOException e) {
                    if (throwExceptions) {
                        throw e;
                    } else {
                        pc = null;
                    }
                }
            }
        } else {
            if (throwExceptions) {
                String msg = MessageFormat.format(_bundle
                                        .getString(JDBCOfflineConfigBundle.BADCONFIG),
                                        function);
                throw new Exception(msg);
            } else {
                pc = null;
            }
        }
        if (pc == null) {
            return null;
        }
        // we can only continue to load data if we loaded the 
        // connection configuration in the first place. 
        String drvAlias = pc.getDriverAlias();
        // A pool config with no driver alias counts as a bad configuration.
        if (drvAlias != null) {
            File dcFile = new File(new File(jdbcDir, "driver"), drvAlias + ".xml");
            if (!dcFile.exists()) {
                if (throwExceptions) {
                    String msg = MessageFormat.format(_bundle
                                            .getString(JDBCOfflineConfigBundle.FILENOTFOUND),
                                            dcFile.getAbsolutePath());
                    throw new Exception(msg);
				} else {
					dc = null;
				}
            } else {
                try {
                    dc = loadDriverConfig(dcFile);
                } catch (IOException e) {
                    if (throwExceptions) {
                        throw e;
                    } else {
                        dc = null;
                    }
                }
            }
        } else {
            if (throwExceptions) {
                String msg = MessageFormat.format(_bundle
                                        .getString(JDBCOfflineConfigBundle.BADCONFIG),
                                        function);
                throw new Exception(msg);
            } else {
                dc = null; 
            }
        }
        
        if (dc != null) {
            driverName = dc.getDriverClass();
        }
 
        if (pc != null) {
            url = pc.getURL();
            user = pc.getUserid();    
            password = pc.getPassword();
            // When no plain password is stored in the pool file, it is looked up in the vault by
            // the pool's password handle; a null handle leaves the password null. Vault errors
            // propagate regardless of throwExceptions.
            if (password == null) {
                String handle = ((JDBCConnPoolConfig) pc).getPasswordHandle();
                password = retrievePassword(handle);
            }
        }

        // populate the config data.
        JDBCOfflineConfigData cfg = new JDBCOfflineConfigData(srv_dir);
        cfg.setJDBCFunctionConfig(fc);
        cfg.setJDBCPoolConfig(pc);
        cfg.setJDBCDriverConfig(dc);
        cfg.setDriverClassName(driverName);
        cfg.setDbURL(url);
        cfg.setUsername(user);
        cfg.setPwd(password);
        return cfg;
    }
    
    /**
     * Escapes XML-special characters so the URL can be written raw inside a <value> element. Each
     * character is skipped if its entity already appears anywhere, so "a&amp;b&c" is left
     * unchanged. Null or empty input is returned as is.
     */
    public static String encodeDBURL(String dbURL) {
    	String encodeddbURL = dbURL;
    	if (null != dbURL && !dbURL.isEmpty()) {
    		// '&' is escaped first so the entities added below are not escaped again
    		if (dbURL.contains("&") && !dbURL.contains("&amp;")) {
    			// replaceAll takes a regex, but "&", "<" and ">" have no special meaning there, so
    			// they are replaced literally.
    			encodeddbURL = encodeddbURL.replaceAll("&", "&amp;");
    		}
    		if (dbURL.contains("<") && !dbURL.contains("&lt;")) {
    			encodeddbURL = encodeddbURL.replaceAll("<", "&lt;");
    		}
    		if (dbURL.contains(">") && !dbURL.contains("&gt;")) {
    			encodeddbURL = encodeddbURL.replaceAll(">", "&gt;");
    		}
    	}
    	return encodeddbURL;
    }

    /**
     * Writes the pool config for cfgData's alias under serverDir (not the directory given to
     * init), then points each listed function file at that pool. IO errors are logged, not thrown;
     * a missing function file throws IllegalArgumentException.
     */
    public static void saveConfiguration(String serverDir, JDBCOfflineConfigData cfgData) 
        throws IOException {

        String poolCfg = cfgData.getAlias();
        IJDBCConnPoolConfig config = null;
        File sDir = new File(serverDir);
        if (!sDir.exists() || !sDir.isDirectory()) {
        	String msg = MessageFormatter.format(
                    _bundle.getString(JDBCOfflineConfigBundle.INVALID_INSTALL_DIR),
                    new Object[] { serverDir });
        	throw new IllegalArgumentException(msg);
        } 
        File cfgDir = new File(sDir, "config");
        File jdbcDir = new File(cfgDir, "jdbc");
        
        //Update the function alias XML with the new pool alias
        File funcDir = new File(jdbcDir, "function");

        // Get the (new/changed) password and add it to the vault.
        String pwd = cfgData.getPwd();
        String handle = null;
        if (pwd != null && pwd.length() > 0) {
            // The vault handle is derived from the pool alias, e.g. pool "myPool" gives
            // "wm.is.admin.jdbc.myPool".
            handle = "wm.is.admin.jdbc." + poolCfg;
            WmSecureString secPw = new WmSecureString(pwd);
            try {
            	// A false result from the vault leaves the handle null, so the pool file keeps its
            	// old handle (existing file) or records a null one (new file). A
            	// PasswordManagerException is only printed and the handle is still written.
            	if (!OutboundPasswordManager.storePassword(handle, secPw)) {
            		handle = null;
            	}
            } catch (PasswordManagerException pme) {
            	pme.printStackTrace();
            }
        }
        
        // Update the pool config with any new password handle
        File poolDir = new File(jdbcDir, "pool");
        poolDir.mkdirs();
        
        try {
			File pFile = new File(poolDir, poolCfg + ".xml");
			if (pFile.exists()) {
				// An existing pool file is read, patched field by field and re-encoded, so fields
				// not set here are kept.
				cfgData.validateConfig(true);
				config = loadPoolConfig(pFile);
				// An empty URL keeps the stored URL; the user id, by contrast, is always
				// overwritten, even with null.
				if (!Strings.isEmpty(cfgData.getDbURL())) {
					config.setURL(cfgData.getDbURL());
				}
				if (cfgData.isValidDbType()) {
					config.setDriverAlias(cfgData.getDriverAlias());
				}
				config.setUserid(cfgData.getUsername());
				if (handle != null) {
					config.setPasswordHandle(handle);
				}
				
				IDataXMLCoder coder = new IDataXMLCoder();
				coder.writeToFile(pFile,config.getAsData());
			} else {
				pFile.createNewFile();
				// A new pool file is built by hand as IDataXMLCoder XML; only the URL is escaped,
				// so alias, user and driver alias values are written as given.
				cfgData.validateConfig(false);
				FileWriter fw = new FileWriter(pFile);
				PrintWriter out = new PrintWriter(fw);
				
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.println();
				out.println("<IDataXMLCoder version=\"1.0\">");
				out.println("  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">");
				out.println("    <value name=\"alias\">" + poolCfg + "</value>");
				out.println("    <value name=\"dbURL\">" + encodeDBURL(cfgData.getDbURL()) + "</value>");
				if ( cfgData.getUsername() != null && cfgData.getUsername().length() != 0 )
					out.println("    <value name=\"userid\">" + cfgData.getUsername() + "</value>");
				else
					out.println("    <null name=\"userid\"/>");
				if ( handle != null && handle.length() != 0 )
					out.println("    <value name=\"pswdHandle\">" + handle + "</value>");
				else 
					out.println("    <null name=\"pswdHandle\"/>");
				out.println("    <value name=\"driverAlias\">" + cfgData.getDriverAlias() + "</value>");
				out.println("    <null name=\"description\"/>"); 
				out.println("  </record>");
				out.println("</IDataXMLCoder>"); 
				
				fw.flush();
				out.close();
			}
		} catch (IOException e) {
	       Server.logError(e);;
		}
        
        // Called on an empty array, the loop below does nothing.
        String[] functionalAliasList = cfgData.getFuncAliasesToUpdate();
        try {
        	for (String fn : functionalAliasList) {
                ArrayList<String> lines = new ArrayList<String>();
                File fFile = new File(funcDir, fn + ".xml");
                if (!fFile.exists()) {
                	String msg = MessageFormatter.format(
                			_bundle.getString(JDBCOfflineConfigBundle.MISSING_FUNC_CFG_FILE),
                			new Object[] { fn });
                	throw new IllegalArgumentException(msg);
                }
                BufferedReader in = new BufferedReader(new FileReader(fFile));
                String str;		
                while ((str = in.readLine()) != null) {
                	// The whole line that mentions connPoolAlias is replaced, so any other content
                	// on that line is lost, and the original indentation is dropped.
                	if (str.indexOf("connPoolAlias") > -1) {
                		str = "<value name=\"connPoolAlias\">" + poolCfg + "</value>";
                	}
                    lines.add(str);
                }
                in.close();
                // Opening the FileWriter truncates the file, so every line is buffered in memory
                // first.
                FileWriter fw = new FileWriter(fFile);
				PrintWriter out = new PrintWriter(fw);
				Iterator iter = lines.iterator();
				while ( iter.hasNext() ) {
					out.println((String)iter.next());
				}
				out.flush();
				out.close();
        	}
		} catch (IOException e) {
	       Server.logError(e);;
		}
        
    }     
    
    
    /**
     * Return the functional config for the specified function
     * 
     * @param fn
     * @return functional config
     */
    public static IJDBCFunctionConfig getFunctionConfig(String fn) {
        IJDBCFunctionConfig fc = null;
        // Cached lookups only see configs loaded by loadAllJDBCFunctions, keyed by name without
        // ".xml"; an unknown key returns null.
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            fc = cfg.getJDBCFunctionConfig();	
        }
        return fc;
    }
    
    /**
     * Return the connection pool config for the specified function.
     * 
     * @param fn
     * @return IJDBCConnPoolConfig
     */
    public static IJDBCConnPoolConfig getConnPoolConfig(String fn) {
        IJDBCConnPoolConfig pc = null;
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            pc = cfg.getJDBCPoolConfig();		
        }
        return pc;
    }
    
    /**
     * Return the driver config for the specified function.
     * 
     * @param fn
     * @return IJDBCDriverConfig
     */
    public static IJDBCDriverConfig getDriverConfig(String fn) {
        IJDBCDriverConfig dc = null;
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            dc = cfg.getJDBCDriverConfig();		
        }
        return dc;
    }


    /**
     * Return the driver class name for the specified function.
     * 
     * @param fn
     * @return driver class name
     */
    public static String getDriverClassName(String fn) {
        String cn = null;
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            cn = cfg.getDriverClassName();
        }
        return cn;
    }
    
    /**
     * Return the url for the specified function.
     * 
     * @param fn
     * @return url
     */
    public static String getUrl(String fn) {
        String url = null;
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            url = cfg.getDbURL();
        }
        return url;
    }
    
    /**
     * Return the username to be used when connecting to the specified function.
     * 
     * @param fn
     * @return user name
     */
    public static String getUser(String fn) {
        String user = null;
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            user = cfg.getUsername();
        }
        return user;
    }
    
    /**
     * Return the (decoded) password used for the specified function.
     * 
     * @param fn
     * @return password
     */
    public static String getPassword(String fn) {
        String pwd = null;
        JDBCOfflineConfigData cfg = (JDBCOfflineConfigData)  configs.get(fn);	
        if (cfg != null) {
            pwd = cfg.getPwd();
        }
        return pwd;
    }
    
    /**
     * Returns an enumeration of all the JDBC configs.
     * 
     * @return JDBC configuration  (JDBCOfflineConfigData)
     */
    public static Enumeration getJDBCFunctions() {
        // The enumeration reflects the live table and yields JDBCOfflineConfigData values.
        return configs.elements();	
    }
    
    /**
     * Retrieve the password from the credential vault
     * 
     * @param inHandle
     * @return password
     * @throws PasswordManagerException 
     */
    private static String retrievePassword(String inHandle) 
        throws PasswordManagerException {
        // get the secure password from the vault for this handle 
        String returnPw = null;
        WmSecureString secPw = null;
        if (inHandle != null) {
        	secPw = OutboundPasswordManager.retrievePassword(inHandle);
        }

        if (secPw != null) {
            // The vault's secure string is turned into a plain String here, and the caller owns
            // that copy.
            returnPw = secPw.toString();
        }
        return returnPw;
    } 
    
    /**
     * Load the function configuration from the specified file
     * 
     * @param f function configuration file
     * @return JDBCFunctionConfig instance
     * @throws IOException
     */
    public static IJDBCFunctionConfig loadFnConfig(File f) throws IOException {
        JDBCFunctionConfig fc = new JDBCFunctionConfig();
        fc.setFromData(getIDataFromXML(f));
        return fc;
    }

	/**
	 * Load the specified connection pool configuration file
	 * 
	 * @param f connection pool configuration file
	 * @return JDBCConnPoolConfig instance
	 * @throws IOException
	 */     
     public static IJDBCConnPoolConfig loadPoolConfig(File f) throws IOException{
        // The pool config is built with true and then filled from the file's data.
        JDBCConnPoolConfig pc = new JDBCConnPoolConfig(true);
		pc.setFromData(getIDataFromXML(f));
        return pc;
	 }	    


	/**
	 * Load the specified driver configuration file
	 * 
	 * @param f driver configuration file
	 * @return JDBCDriverConfig instance
	 * @throws IOException
	 */        
     private static IJDBCDriverConfig loadDriverConfig(File f) throws IOException{
	    JDBCDriverConfig dc = new JDBCDriverConfig();
		dc.setFromData(getIDataFromXML(f));
		return dc;
	 }	    
	    
    /**
     * Retrieve the IData from the XML file
     * @param f
     * @return IData
     * @throws IOException
     */
    public static IData getIDataFromXML(File f) throws IOException {
    	byte[] bytes = Files.readFully(f);
    	// One shared static coder serves all decoding.
    	return (IData)coder.decodeFromBytes(bytes); 
    }
}
