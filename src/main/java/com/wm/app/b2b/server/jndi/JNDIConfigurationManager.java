package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

public class JNDIConfigurationManager {

	private static JNDIConfigurationManager _singleton ;
	
	// key = jndiName, value = Properties for the jndiName
	private HashMap<String, Properties> _jndiProperties;

	// JNDI Configuration Manager IO object
	private JNDIConfigurationIO _jndiConfig;
	
	// Holds the last update timestamp for the specified jndi alias name
	private HashMap<String, Long> _lastUpdateTimestamp;

	// Property keys
	private static final String KEY_CREDENTIAL_HANDLE = "java.naming.security.credentialHandle";
	private static final String KEY_CREDENTIALS = "java.naming.security.credentials";
	private static final String KEY_PRINCIPAL = "java.naming.security.principal";
	private static final String JNDI_DESCRIPTION = "is.jndiAlias.description";
	private static final String KEY_PROVIDER_URL_FAILOVER = "is.jndiAlias.java.naming.provider.url.failoverList";
	private static final String KEY_PROVIDER_URL = "java.naming.provider.url";
	private static final String KEY_CONTEXT_FACTORY = "java.naming.factory.initial";

	// The following private method will handle fetching the jndi configuration
	// and set the JNDI Configuration 
	private JNDIConfigurationManager(File rootDir) {
		this._jndiProperties = new HashMap<String,Properties>();
		this._lastUpdateTimestamp = new HashMap<String,Long>();
		this._jndiConfig = new JNDIConfigurationIO(rootDir);
		//Parse the jndi configured files and set it to the correct place
		String[] jndiFileNames = this._jndiConfig.getJNDIFileNames();
		parseJNDIFiles(jndiFileNames);
	}

	// Parse the JNDI configured (properties file) and set it into the _jndiProperties HashMap
	private void parseJNDIFiles( String[] jndiFileNames ) {
		if ( jndiFileNames != null ) {
			for ( int i = 0 ; i < jndiFileNames.length ; i++) {
				// Parse the properties file and store the configurations into the _jndiProperties
				try {
					Properties p = this._jndiConfig.loadJNDIPropertiesFile(jndiFileNames[i]);
					// JNDI Name
					String jndiName = jndiFileNames[i].substring(jndiFileNames[i].indexOf("_") + 1, jndiFileNames[i].lastIndexOf("."));
					// Process credentials (if any)
					p.setProperty("isNew", "true");
					// A true result means the properties changed (credentials moved to a handle or
					// dropped), so the file is rewritten without the plain password.
					if ( processJNDICredentials(jndiName, p, true) ) {
						this._jndiConfig.deleteJNDIPropertiesFile(jndiName);
						this._jndiConfig.storeJNDIPropertiesFile(jndiName, p, p.getProperty(JNDI_DESCRIPTION));
					}
					// Store the JNDI Properties into the internal Map
					this._jndiProperties.put(jndiName, p);
					JournalLogger.logDebugPlus(1, 1, 135, jndiFileNames[i]);
					// Aliases loaded at startup get timestamp 0, the same value
					// getLastUpdateTimestamp returns for an unknown alias.
					this._lastUpdateTimestamp.put(jndiName, 0L);
				} catch ( Exception ex ) {
					// One unreadable file is logged and skipped, so the other aliases still load.
					JournalLogger.logError(2, 135, new String[] {jndiFileNames[i], ex.toString()});
				}
			}
		}
	}

	// Get the singleton instance of the JNDIConfigurationManager
	public static synchronized JNDIConfigurationManager getInstance() {
		return getInstance(Server.getHomeDir());
	}

	// Get the singleton instance of the JNDIConfigurationManager
	public static synchronized JNDIConfigurationManager getInstance(File rootDir) {
		// The root directory is used only on the first call; later calls return the existing
		// instance whatever directory they pass.
		if ( _singleton == null ) {
			_singleton = new JNDIConfigurationManager(rootDir);
		}
		return _singleton;
	}

	// Set the JNDI configuration for the given JNDI alias name
	public void setJNDIConfiguration(String jndiAliasName, Properties prop, String description) throws Exception {
		if ( jndiAliasName == null || jndiAliasName.length() < 1 ) {
			return;
		}
		if ( prop == null ) {
			return;
		}
		// Add or replace the properties
		synchronized(this._jndiProperties) {
			// The old file is deleted before the new one is stored, so a replaced alias never
			// keeps its old file.
			if ( this._jndiProperties.containsKey(jndiAliasName) ) {
				this._jndiConfig.deleteJNDIPropertiesFile(jndiAliasName);
				_jndiProperties.remove(jndiAliasName);
			}
			// Process credentials (if any)
			processJNDICredentials(jndiAliasName, prop, true);
			this._jndiConfig.storeJNDIPropertiesFile(jndiAliasName, prop, description);
			this._jndiProperties.put(jndiAliasName, prop);
			// Update the last update timestamp of the specified JNDI alias name
			this._lastUpdateTimestamp.put(jndiAliasName, new Long(System.currentTimeMillis()));
			JournalLogger.logDebug(3, 135, new String[] {jndiAliasName, prop.toString()});
		}
	}

	// Delete the JNDI properties for the specified alias name
	public void deleteJNDIConfiguration(String jndiAliasName) throws Exception{
		if ( jndiAliasName == null || jndiAliasName.length() < 1 ) {
			return;
		}
		// Delete the properties
		synchronized(this._jndiProperties) {
			this._jndiConfig.deleteJNDIPropertiesFile(jndiAliasName);
			this._jndiProperties.remove(jndiAliasName);
			this._lastUpdateTimestamp.remove(jndiAliasName);
			JournalLogger.logDebug(4, 135, jndiAliasName);
		}
	}

	// Get the JNDI properties for the specified alias name
	public Properties getJNDIConfiguration(String jndiAliasName) {
		Properties prop = getAllJNDIConfiguration(jndiAliasName);
		if (prop != null) {
			// The failover list is kept internally and never returned to callers of this method.
			prop.remove(KEY_PROVIDER_URL_FAILOVER);
		}
		return prop;
	}

	// Get the JNDI properties for the specified alias name
	private Properties getAllJNDIConfiguration(String jndiAliasName) {
		if ( jndiAliasName == null ) {
			return null;
		}
		// No lock needed
		Properties prop = this._jndiProperties.get(jndiAliasName);
		if ( prop == null ) {
			return null;
		}
		// Credentials are resolved on a clone, so the cached entry keeps only the handle and never
		// holds the plain password.
		Properties propCopy = (Properties)prop.clone();
		// Process credentials (if any)
		processJNDICredentials( jndiAliasName, propCopy, false);
		// processJNDISSLProperties
		JNDISSLSettings.processJNDISSLSettings(propCopy);

		return propCopy;
	}

	// Checks if an alias has SSL set or not
	public boolean isJNDISSLConfigured( String jndiAliasName ) {
		if ( jndiAliasName == null ) {
			return false;
		}
		//No lock needed
		Properties prop = this._jndiProperties.get(jndiAliasName);
		if ( prop == null ) {
			return false;
		}
		// If it contains a keyStoreAlias or trustStoreAlias
		return ( prop.containsKey("keyStoreAlias") || prop.containsKey("trustStoreAlias") );
	}

	// Gets an array of properties used during failover
	public Properties[] getJNDIConfigurationForFailover( String jndiAliasName ) {
		Properties[] propList = null;
		// Fetch the complete property and check if it contains the failover property
		Properties propCopy = getAllJNDIConfiguration(jndiAliasName);
		if (propCopy != null) {
			String failoverList = propCopy.getProperty(KEY_PROVIDER_URL_FAILOVER);
			// Returns null when the alias is missing or has no failover list, not an empty array.
			if (failoverList != null && failoverList.length() > 0) {
				propCopy.remove(KEY_PROVIDER_URL_FAILOVER);
				propCopy.remove(KEY_PROVIDER_URL);
				// The list is "&" separated. For "a&b" the result is two Properties, one with
				// provider URL "a" and one with "b", each holding a copy of every other setting.
				StringTokenizer st = new StringTokenizer(failoverList, "&");
				int count = st.countTokens();
				propList = new Properties[count];
				for (int i = 0 ; i < count ; i++) {
					propList[i] = (Properties)propCopy.clone();
					propList[i].put(KEY_PROVIDER_URL, st.nextToken());
				}
			}
		}
		return propList;
	}

	// Get the set of JNDI cofiguration aliases
	public String[] getJNDIAliasNames() {
		String keys[];
		// Thread safe
		synchronized(this._jndiProperties) {
			keys = new String[this._jndiProperties.size()];
			this._jndiProperties.keySet().toArray(keys);
			Arrays.sort(keys);
		}
		return keys;
	}

	// Gets the specified aliases' properties and returns it in an IS Document
	public IData getAsData(String jndiName) throws Exception {
		IData data;
		if ( jndiName == null ) {
			return null;
		}
		synchronized(this._jndiProperties) {
			Properties properties = this._jndiProperties.get(jndiName);
			if ( properties == null ) {
				throw new JNDIConfigurationException(JNDIBundle.NO_PROPERTIES_FOUND, jndiName);
			}
			data = IDataFactory.create();
			IDataCursor ic = data.getCursor();
			String[] keys = new String[properties.size()];
			properties.keySet().toArray(keys);
			String otherProps = "";
			IDataUtil.put(ic, "aliasName", jndiName);
			for (int i = 0 ; i < keys.length ; i++) {
				if (keys[i].equals(JNDI_DESCRIPTION)) {
					IDataUtil.put(ic, "description", properties.getProperty(JNDI_DESCRIPTION));
				} else if (keys[i].equals(KEY_CONTEXT_FACTORY)) {
					IDataUtil.put(ic, "initialContextFactory", properties.getProperty(KEY_CONTEXT_FACTORY));
				} else if (keys[i].equals(KEY_PROVIDER_URL)) {
					IDataUtil.put(ic, "providerURL", properties.getProperty(KEY_PROVIDER_URL));
				} else if (keys[i].equals(KEY_PROVIDER_URL_FAILOVER)) {
					// The stored "&" separators are shown as line breaks. For "a&b&c" the result
					// is "a", "b" and "c" on three lines.
					String value = properties.getProperty(KEY_PROVIDER_URL_FAILOVER);
					if ( value != null && value.length() > 0 ) {
						StringBuffer sb = new StringBuffer();
						StringTokenizer st = new StringTokenizer(value, "&");
						while ( st.hasMoreTokens() ) {
							sb.append(st.nextToken());
							if (st.hasMoreTokens()) {
								sb.append("\r\n");
							}
						}
						if (sb.length() > 0) {
							IDataUtil.put(ic, "providerURLFailoverList", sb.toString());
						}
					}
				} else if (keys[i].equals(KEY_PRINCIPAL)) {
					IDataUtil.put(ic, "securityPrincipal", properties.getProperty(KEY_PRINCIPAL));
				} else if (keys[i].equals(KEY_CREDENTIAL_HANDLE)) {
					IDataUtil.put(ic, "handle", properties.getProperty(KEY_CREDENTIAL_HANDLE));
					// The real password is never put in the document, only a fixed mask next to
					// its handle.
					IDataUtil.put(ic, "securityCredentials", "******");
				} else if (keys[i].equals("keyStoreAlias")) {
					IDataUtil.put(ic, "keyStoreAlias", properties.getProperty("keyStoreAlias"));
				} else if (keys[i].equals("trustStoreAlias")) {
					IDataUtil.put(ic, "trustStoreAlias", properties.getProperty("trustStoreAlias"));
				} else if (keys[i].equals("keyAlias")) {
					IDataUtil.put(ic, "keyAlias", properties.getProperty("keyAlias"));
				} else if (keys[i].equals("keyStoreProp")) {
					IDataUtil.put(ic, "keyStoreProp", properties.getProperty("keyStoreProp"));
				} else if (keys[i].equals("keyStoreFormatProp")) {
					IDataUtil.put(ic, "keyStoreFormatProp", properties.getProperty("keyStoreFormatProp"));
				} else if (keys[i].equals("keyStorePwdProp")) {
					IDataUtil.put(ic, "keyStorePwdProp", properties.getProperty("keyStorePwdProp"));
				} else if (keys[i].equals("trustStoreProp")) {
					IDataUtil.put(ic, "trustStoreProp", properties.getProperty("trustStoreProp"));
				} else if (keys[i].equals("trustStorePwdProp")) {
					IDataUtil.put(ic, "trustStorePwdProp", properties.getProperty("trustStorePwdProp"));
				} else if (keys[i].equals("privateKeyProp")) {
					IDataUtil.put(ic, "privateKeyProp", properties.getProperty("privateKeyProp"));
				} else {
					if (otherProps.length() > 0) {
						otherProps += "\n";
					}
					otherProps += (keys[i] + "=" + properties.getProperty(keys[i]));
				}
			}
			// Add other cached properties
			IDataUtil.put(ic, "otherProps", otherProps);
			ic.destroy();
		}
		return data;
	}

	// Gets all of the JNDI property configured and delivers them in a list of IS Document
	public IData getAllAsData() throws Exception {
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();
		synchronized(this._jndiProperties) {
			// This lock is also taken inside getJNDIAliasNames and getAsData. Java monitors are
			// reentrant, so the thread does not block itself.
			String[] aliases = this.getJNDIAliasNames();
			IData[] aliasDataAry = new IData[aliases.length];
			for ( int i = 0 ; i < aliases.length ; i++) {
				aliasDataAry[i] = this.getAsData(aliases[i]);
			}
			IDataUtil.put(ic, "aliasDataAry", aliasDataAry);
			ic.destroy();
		}
		return out;
	}
	// Check if the JNDI Configuration exists
	public boolean containsJNDIConfiguration( String jndiAliasName ) {
		if ( jndiAliasName == null || jndiAliasName.length() < 1 ) {
			return false;
		}
		// No lock needed
		return this._jndiProperties.containsKey(jndiAliasName);
	}

	// Removes a password from the Password Manager
	private boolean removePassword(String handle) {
		boolean isDeleted = false;
		try {
			OutboundPasswordManager.removePassword(handle);
			isDeleted = true;
		} catch (PasswordManagerException pme) {
			JournalLogger.logError(90, 134, handle, pme);
		}
		return isDeleted;
	}

	// Retrieves the password from the Password Manager
	private String retrievePassword(String handle) {
		String returnPass = null;
		try {
			WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
			if (secPw != null) {
				returnPass = secPw.toString();
			}
		} catch (PasswordManagerException pme){
			JournalLogger.logError(90, 134, handle, pme);
		}
		return returnPass;
	}

	// Saves the password to the Password Manager
	private String savePassword(String handle, String password) {
		// A missing password is stored as empty
		String pw = password == null ? "" : password;
		WmSecureString secPw = new WmSecureString(pw);
		try {
			OutboundPasswordManager.storePassword(handle, secPw);
		} catch (PasswordManagerException pme) {
			JournalLogger.logError(91, 134, handle, pme);
			// On failure null is returned in place of the password so the caller can tell the
			// store did not succeed.
			password = null;
		}
		return password;
	}

	// Constructs the password manager handle
	private	String constructPasswordHandle(String jndiAliasName) {
	    // For alias "myAlias" the handle is "jndi_myAlias_credsHandle", so each alias has one
	    // fixed Password Manager entry.
	    StringBuffer handle = new StringBuffer("jndi_");
	    handle.append(jndiAliasName).append("_credsHandle"); 
	    return handle.toString() ;
	}

	// Processes credential(if any) by saving (to Password Manager) it or retrieving it
	private boolean processJNDICredentials(String jndiName, Properties p, boolean save) {
		boolean processed = false;
		if ( save ) {
			// Check for the presence of credentials handle
			boolean isPasswordChanged = (new Boolean(p.getProperty("passwordChanged"))).booleanValue();
			boolean isNew = (new Boolean(p.getProperty("isNew"))).booleanValue();
			// If a handle is already present, nothing is changed on save.
			if ( !p.containsKey(KEY_CREDENTIAL_HANDLE) ) {
				String handle = constructPasswordHandle(jndiName);
				// A new or changed password is stored in the Password Manager and only the handle
				// is kept in the properties.
				if ( p.containsKey(KEY_PRINCIPAL) && p.containsKey(KEY_CREDENTIALS) && (isNew || isPasswordChanged) ) {
					String password = p.getProperty(KEY_CREDENTIALS);
					if ( savePassword(handle, password) != null ) {
						p.setProperty(KEY_CREDENTIAL_HANDLE, handle);
						p.remove(KEY_CREDENTIALS);
						processed = true;
					}
				} else if ( (p.containsKey(KEY_PRINCIPAL) && !p.containsKey(KEY_CREDENTIALS)) ||
						(p.containsKey(KEY_CREDENTIALS) && !p.containsKey(KEY_PRINCIPAL))) {
					p.remove(KEY_CREDENTIALS);
					p.remove(KEY_PRINCIPAL);
					removePassword(handle);
					// Need to save this file
					processed = true;
				} else if ( !isNew && !isPasswordChanged && p.containsKey(KEY_PRINCIPAL) && p.containsKey(KEY_CREDENTIALS) ) {
					p.setProperty(KEY_CREDENTIAL_HANDLE, handle);
					p.remove(KEY_CREDENTIALS);
					processed = true;
				}
			}
		} else {
			if ( !p.containsKey(KEY_CREDENTIAL_HANDLE) ) {
				return false;
			}
			// The handle is removed even when the lookup fails, so the caller then gets no
			// credentials at all rather than a handle.
			String handle = p.getProperty(KEY_CREDENTIAL_HANDLE);
			String password = retrievePassword(handle);
			if ( password == null ) {
				JournalLogger.logError(6, 134, jndiName);
			} else {
				p.setProperty(KEY_CREDENTIALS, password);
			}
			p.remove(KEY_CREDENTIAL_HANDLE);
			processed = true;
		}

		// The helper flags are always removed, so they are never stored to disk or returned to
		// callers.
		p.remove("isNew");
		p.remove("passwordChanged");
		return processed;
	}
	
	// Returns the timestamp of the last update to the alias name
	public long getLastUpdateTimestamp(String jndiAliasName) {
		if ( jndiAliasName == null ) {
			return 0;
		}
		Long l = _lastUpdateTimestamp.get(jndiAliasName);
		// This also covers an alias that was just deleted, since its timestamp is removed with it.
		if ( l == null ) {
			// The alias being queried doesn't exist, return 0
			l = 0L;
		}
		return l;
	}

}
