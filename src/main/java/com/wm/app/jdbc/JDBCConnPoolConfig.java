package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.codec.Base64;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the configuration data for a particular connection pool
 */
public class JDBCConnPoolConfig implements IJDBCConnPoolConfig {
	// member variables
	private String _alias            = null;
	private int    _minConns         = 0;
	private int    _maxConns         = 10;
	/**
	 * Milliseconds.
	 */
	private int	   _expireTime       = 60000;    //Idle timeout default; 60000 = 1 minute
	private String _dbURL            = null;
	private String _userid           = null;
	private String _pswd             = null;
	private String _pswdHandle        = null;
	private String _driverAlias      = null;
	private String _description      = null;
	private boolean _silent          = false;
	private String   _spyParms       = null;
	private String   _snoopParms     = null;
	private boolean		_spyEnabled			= false;		
	private boolean		_snoopEnabled		= false;

	// Connection pool threshold extension
	private int		_poolThreshold		= 0;
	private int		_waitingThread		= 0;
	
	private String reAuthenticationUser = null; // reauthenticateUser set in the dbURL
	
	// stored/cached values to avoid duplicate/unnecessary processing
	private String prevURL = null;
	private String reAuthPrevURL = null;
	private String urlWithoutCustomParams = null;
	
	/* Lowercase Custom param constants */
	private static final String REAUTHENTICATE_USER_LOWER = "ReAuthenticateUser".toLowerCase();
	
	/**
	 * transient: the password manager is not serialized, so a deserialized instance has none until
	 * setPasswordManager is called.
	 */
	private transient PasswordManager _pwMgr = null;

	// attribute names
	private static final String ALIAS		     = "alias";
	private static final String MINCONNS	     = "minConns";
	private static final String MAXCONNS	     = "maxConns";
	private static final String EXPIRETIME	     = "expireTime";
	private static final String DBURL		     = "dbURL";
	private static final String USERID		     = "userid";
	private static final String PSWD		     = "pswd";
	private static final String PSWD_HANDLE	     = "pswdHandle";
	private static final String DRIVERALIAS      = "driverAlias"; 
	private static final String DESCRIPTION      = "description";
	private static final String SPYPARMS		 = "spyparms";
	private static final String SPYENABLED 		 = "spyenabled";
	private static final String SNOOPPARMS		 = "snoopparms";
	private static final String SNOOPENABLED	 = "snoopenabled";
	private static final String POOLTHRESHOLD 	 = "poolThreshold";
	private static final String WAITINGTHREAD	 = "waitingThread";
	
	private static final String LOCAL_HANDLE_INFIX = ".jdbc.";
	
	private static final String WATT_PARM_SPY_DEFAULT   = "watt.server.jdbc.datadirect.spy.default";
	private static final String WATT_PARM_SNOOP_DEFAULT = "watt.server.jdbc.datadirect.snoop.default";
	

public JDBCConnPoolConfig(boolean silent) {
	this();
	_silent = silent;
}


/**
 * Construct an empty JDBCConnPoolConfig data object
 */
public JDBCConnPoolConfig() {
}

@Override
public void setPasswordManager(PasswordManager pwMgr) {
	this._pwMgr = pwMgr;
}

public PasswordManager getPasswordManager() {
	return _pwMgr;
}

/**
 * Initialize the variables of the class from the IData object.
 *
 */
@Override
public void setFromData(IData data) {
	IDataCursor cursor = data.getCursor();
	while(cursor.next()) {
		String key = cursor.getKey();
		if (key.equals(ALIAS)) {
			_alias = (String)cursor.getValue();
		}
		else if (key.equals(MINCONNS)) {
			// Numeric and boolean keys are cast straight from the cursor value. Any other type
			// throws ClassCastException, and a null value throws NullPointerException.
			_minConns = ((Integer)cursor.getValue()).intValue();
		}
		else if (key.equals(MAXCONNS)) {
			_maxConns = ((Integer)cursor.getValue()).intValue();
		}
		else if (key.equals(EXPIRETIME)) {
			_expireTime = ((Integer)cursor.getValue()).intValue();
		}
		else if (key.equals(DBURL)) {
			_dbURL = (String)cursor.getValue();
			if(_dbURL != null)
				_dbURL = _dbURL.trim();
		}
		else if (key.equals(USERID)) {
			_userid = (String)cursor.getValue();
		}
		else if (key.equals(PSWD_HANDLE)){
			_pswdHandle = (String)cursor.getValue();
			// The handle is resolved at once. A "pswd" key that comes later in the cursor
			// overwrites this result with the decoded clear-text password.
			_pswd = resolvePasswordHandle(_pswdHandle);
		}
		else if (key.equals(PSWD)) {
			// A present but empty byte array gives "" rather than null. A null value throws at
			// b.length.
			_pswd = "";  // don't return null to prevent NullPointer	
			byte[] b = (byte[])cursor.getValue();
			// The stored bytes are Base64 and are decoded with the platform default charset.
			if(b.length > 0)
				_pswd = new String(Base64.decode(b));
		}
		else if (key.equals(DRIVERALIAS)) {
			_driverAlias = (String)cursor.getValue();
		}
		else if (key.equals(DESCRIPTION)) {
			_description = (String)cursor.getValue();
		}
		else if (key.equals(SPYENABLED)) {
			_spyEnabled = ((Boolean)cursor.getValue()).booleanValue(); 
		}
		else if (key.equals(SPYPARMS)) {
			setSpyParms((String)cursor.getValue());
		}
		else if (key.equals(SNOOPENABLED)) {
			_snoopEnabled = ((Boolean)cursor.getValue()).booleanValue(); 
		}
		else if (key.equals(SNOOPPARMS)) {
			setSnoopParms((String)cursor.getValue());
		}
		else if (key.equals(POOLTHRESHOLD)) {
				setPoolThreshold(((Integer)cursor.getValue()).intValue());
		}
		else if (key.equals(WAITINGTHREAD)) {
			setWaitingThread(((Integer)cursor.getValue()).intValue());
		}
	}
	cursor.destroy();

	//if pswd is set and pswdhandle is not, create a handle and store the password
	if(_pswdHandle == null && _pswd != null) {
		_pswdHandle = createHandle(_alias);
		savePassword(_pswdHandle, _pswd);
	}
}

/** 
 * Returns the data object with all of the configuration data for this connection pool
 */
@Override
public IData getAsData() {
	IData data = JDBCBasicData.create();
	IDataCursor cursor = data.getCursor();
	// Trimming is repeated here because setURL stores the URL without trimming.
	if(_dbURL != null)
		_dbURL = _dbURL.trim();
	cursor.insertAfter(ALIAS, _alias); 
	cursor.insertAfter(MINCONNS, new Integer(_minConns)); 
	cursor.insertAfter(MAXCONNS, new Integer(_maxConns)); 
	cursor.insertAfter(EXPIRETIME, new Integer(_expireTime)); 
	cursor.insertAfter(DBURL, _dbURL); 
	cursor.insertAfter(USERID, _userid); 
	// Only the handle is written out, never the clear-text password, so data exported here carries
	// no "pswd" key.
	cursor.insertAfter(PSWD_HANDLE, _pswdHandle); 
	cursor.insertAfter(DRIVERALIAS, _driverAlias);
	cursor.insertAfter(DESCRIPTION, _description);
	cursor.insertAfter(SPYENABLED, new Boolean(_spyEnabled));
	cursor.insertAfter(SPYPARMS, _spyParms);
	cursor.insertAfter(SNOOPENABLED, new Boolean(_snoopEnabled));
	cursor.insertAfter(SNOOPPARMS, _snoopParms);

	cursor.insertAfter(POOLTHRESHOLD, _poolThreshold);
	cursor.insertAfter(WAITINGTHREAD, _waitingThread);
	
	cursor.destroy();
	return data;
}

/** 
 * Return the name of this connection pool
 */
@Override
public String getName() {
       return _alias;
}
/** 
 * Set the name of this connection pool
 */
@Override
public void setName(String name) {
	_alias = name;
}

/** 
 * Return the URL for this connection pool
 */
@Override
public String getURL() {
       return _dbURL;
}

/**
 * Returns the URL without custom parameters, followed by any enabled spy and/or snoop settings.
 */
@Override
public String getURLWithParms() {
	// Spy and snoop settings are appended only when enabled. Each is joined with ';'; if the
	// enabled parameter string is null, the text "null" is appended.
	return removeCustomParams(_dbURL) + (isSpyEnabled() ? ";" + getSpyParms() : "") + (isSnoopEnabled() ? ";" + getSnoopParms() : "");
}
/** 
 * Set the URL for this connection pool
 */
@Override
public void setURL(String url) {
	_dbURL = url;
}

/** 
 * Return the userid of this connection pool
 */
@Override
public String getUserid() {
       return _userid;
}
/** 
 * Sets the userid of this connection pool
 */
@Override
public void setUserid(String name) {
	_userid = name;
}

/**
 * Returns the database password handle assigned to this JDBC pool
 */
public String getPasswordHandle() {
	return _pswdHandle;
}

/** 
 * Return the password of this connection pool
 */
@Override
public String getPassword() {
	// The password is resolved lazily and cached once it is non-null. A null result, such as when
	// there is no manager, is looked up again on the next call.
	if(_pswd == null)
	    _pswd = resolvePasswordHandle(_pswdHandle);
    return _pswd;
}
/** 
 * Set the password of this connection pool
 */
@Override
public void setPassword(String pswd) {
	_pswd = pswd;

	// The handle is created once and reused, so later calls overwrite the same password-manager
	// entry.
	if(_pswdHandle == null)
		_pswdHandle = createHandle(_alias);

	savePassword(_pswdHandle, _pswd);
}

/**
 * Stores a password handle on the resource. Do not set the _pswd (clear text password). This is used
 * in conjunction with getPassword() which will use the password manager (if available) to look up the
 * password from the password manager database
 * 
 * @param handle
 */
@Override
public void setPasswordHandle(String handle) {
	_pswdHandle = handle;
}

/** 
 * Return the min number of connections assigned to this connection pool
 */
@Override
public int getMinConn() {
       return _minConns;
}
/** 
 * Sets the min number of connections assigned to this connection pool
 */
@Override
public void setMinConn(int min) {
	_minConns = min;
}

/** 
 * Return the max number of connections assigned to this connection pool
 */
@Override
public int getMaxConn() {
       return _maxConns;
}
/** 
 * Sets the max number of connections assigned to this connection pool
 */
@Override
public void setMaxConn(int max) {
	_maxConns = max;
}

/** 
 * Return the max expire time for each connection
 */
@Override
public int getIdleTimeout() {
       return _expireTime;
}
/** 
 * Sets the expire time for each connection
 */
@Override
public void setIdleTimeout(int ms) {
	_expireTime = ms;
}

/** 
 * Get the driver alias set for this connection pool
 */
@Override
public String getDriverAlias() {
	return _driverAlias;
}
/** 
 * set the driver alias for this connection pool
 */
@Override
public void setDriverAlias(String alias) {
	_driverAlias = alias;
}

/** 
 * get the description for this connection pool 
 */
@Override
public String getDescription() {
	return _description;
}
/** 
 * set the description for this connection pool
 */
public void setDescription(String desc) {
	_description = desc;
}

public boolean isSpyEnabled() {
	return _spyEnabled;
}

public void setSpyEnabled(boolean enabled) {
	_spyEnabled = enabled;
}

public boolean isSnoopEnabled() {
	return _snoopEnabled;
}

public void setSnoopEnabled(boolean enabled) {
	_snoopEnabled = enabled;
}


public String getSpyParms() {
	return _spyParms;
}

public void setSpyParms(String parms) {
	//if the parms are null then used the watt.server.property
	if(parms != null && parms.length()>0) {
		_spyParms = parms;
	} else {
		// A null or empty argument falls back to the server property. The property lookup defaults
		// to "", so an unset property leaves the current value unchanged.
		String defparms = Config.getProperty("", WATT_PARM_SPY_DEFAULT);
		if(defparms.length() > 0) {
			_spyParms = defparms;
			// ${pool_alias_name} is filled with the alias made safe for use as a file name. _alias
			// must be non-null here.
			_spyParms = _spyParms.replace("${pool_alias_name}", createValidFilename());
		}
	}
}

public String getSnoopParms() {
	return _snoopParms;
}

public void setSnoopParms(String parms) {
	//if the parms are null then used the watt.server.property
	if(parms != null && parms.length()>0) { 
		_snoopParms = parms;
	} else {
		String defparms = Config.getProperty("", WATT_PARM_SNOOP_DEFAULT);
		if(defparms.length() > 0) {
			_snoopParms = defparms;
			_snoopParms = _snoopParms.replace("${pool_alias_name}", createValidFilename());
		}
	}
}

private String createValidFilename() {
	//replace any chars outside of a-z and A-Z, 0-9,- and . with underscores 
	return _alias.replaceAll("[^a-zA-Z0-9.-]", "_");
}

public void cleanup() {
		// This removes the stored password under this pool's handle from the password manager.
		removePassword(_pswdHandle);
}

//resolves the password from the password manager
//the handle itself is returned if no password is stored for it
private String resolvePasswordHandle(String inHandle) {
	String returnPass = null;
	if (_pwMgr == null) {
		returnPass = null;
	} else {
		try {
			WmSecureString secPw = null;
			secPw =_pwMgr.retrievePassword(inHandle);
			// If the manager has nothing stored for the handle, the handle string itself is
			// returned as the password. A manager exception yields null, and so does a missing
			// manager.
			returnPass = (secPw == null)?(inHandle):(secPw.toString());
		} catch (PasswordManagerException pme) {
			returnPass = null;
		}
	}
	return returnPass;
}

private void savePassword(String inHandle, String inPw) {
	if (inPw == null) 
		return;
	
	if (_pwMgr != null) {
		WmSecureString secPw = new WmSecureString(inPw);
		try {
			_pwMgr.storePassword(inHandle, secPw);
		}catch (PasswordManagerException e) {
		}
	}
}

private void removePassword(String inHandle) {
	if (_pwMgr != null) {
		try {
			_pwMgr.removePassword(inHandle);
		}catch (PasswordManagerException e) {
		}
	}
}

//Format is <adminHandlePrefix>.jdbc.<poolAlias>
private String createHandle(String inAlias) {
	String localPrefix = null;
	if (_pwMgr != null) {
		localPrefix = _pwMgr.adminHandlePrefix() + LOCAL_HANDLE_INFIX;
	}
	// With no password manager, localPrefix stays null and string concatenation turns it into the
	// text "null". The handle then becomes "null" + alias.
	return localPrefix + inAlias;
}

//Connection pool threshold extension 
@Override
public int getPoolThreshold() {
	return _poolThreshold;
}
public void setPoolThreshold(int threshold) {
	_poolThreshold =  threshold;
}

@Override
public int getWaitingThread() {
	return _waitingThread;
}
public void setWaitingThread(int threadCnt) {
	_waitingThread =  threadCnt;
}

/**
 * Sets the ReAuthenticateUser name
 * 
 * @param reAuthenicationUser
 */
public void setReAuthenticationUser(String reAuthenicationUser) {
	this.reAuthenticationUser = reAuthenicationUser;
}

/**
 * Retrieves the ReAuthenticateUser name. If previously checked, a cached value will be returned.
 */
public String getReAuthenticationUser() {
	// Parsing is repeated when the cached value is null or _dbURL differs from the URL last
	// parsed. _dbURL must not be null here, or equals throws.
	if(reAuthenticationUser == null || !_dbURL.equals(reAuthPrevURL)) {
		parseReAuthenticationUser(_dbURL);
		
		// log only when the url was parsed again
		if(!Strings.isEmpty(reAuthenticationUser)) {
			JournalLogger.logDebugPlus(4, 34, 96, reAuthenticationUser);
		}
	}
	return reAuthenticationUser;
}

/**
 * Extracts the ReAuthenticateUser custom parameter from the URL and caches it in reAuthenticationUser,
 * which is set to "" if the parameter is not present. The url itself is not modified.
 * 
 * @param url input JDBC connection String
 */
private void parseReAuthenticationUser(final String url) {
	String reAuthUser;
		
	// we can exit quickly if no parameters are there to begin with
	if(Strings.isEmpty(url) || !url.contains(";")) {
		reAuthenticationUser = "";
		reAuthPrevURL = url;
		return;
	}
	
	// we can exit quickly if the parameter is not there
	if(!url.toLowerCase().contains(REAUTHENTICATE_USER_LOWER)) {
		reAuthenticationUser = "";
		reAuthPrevURL = url;
		return;
	}
		
	
	// convenient way to extract parameters only
	Map<String, String> params = new HashMap<>();
	String entries[] = url.split(";");
	for(String entry :  entries) {
		// Only the text between the first and second '=' is kept as the value, so a value that
		// itself contains '=' is cut short. Entries with no '=' are skipped, and a repeated key
		// keeps its last value.
		String splitEntry[] = entry.split("=");
		if(splitEntry.length > 1) {
			// Keys are lowercased to match REAUTHENTICATE_USER_LOWER. Values keep their case.
			params.put(splitEntry[0].toLowerCase(), splitEntry[1]);
		}
	}
	
	// cache the value here to avoid subsequent parsing, set reAuthenticationUser to "" if not found
	reAuthUser = params.get(REAUTHENTICATE_USER_LOWER);
	// An absent or empty value is stored as "" rather than null, so the next call sees a cached
	// result instead of parsing again.
	if(Strings.isEmpty(reAuthUser)) {
		reAuthenticationUser = ""; 
	} else {
		reAuthenticationUser = reAuthUser;
	}
	reAuthPrevURL = url;
}

/**
 * Removes the ReAuthenticateUser custom parameter from the URL. The result is cached for the last URL seen.
 * 
 * @param url
 * @return the URL without the ReAuthenticateUser parameter
 */
private String removeCustomParams(String url) {
	
	if(Strings.isEmpty(url)) {
		return url;
	}
	
	// return our cached version if the url is the same as last time
	if(urlWithoutCustomParams != null && url.equals(prevURL)) {
		return urlWithoutCustomParams;
	}
	
	// check if we have custom parameters to parse out
	int idx = url.toLowerCase().indexOf(REAUTHENTICATE_USER_LOWER);
	
	if(idx < 0) {
		urlWithoutCustomParams = url;
	} else {
		StringBuilder sb = new StringBuilder();
		// Searching from the parameter's own start finds the ';' that ends it, so only that
		// parameter is dropped. A negative result means it was the last parameter and nothing
		// after it is kept.
		int endIdx = url.toLowerCase().indexOf(";", idx);
		
		// rebuild the string without the reAuthenticationUser
		sb.append(url.substring(0, idx - 1));
		// we may not have any more parameters
		if(endIdx > 0 && endIdx + 1 < url.length()) {
			sb.append(url.substring(endIdx));
		}
		urlWithoutCustomParams =  sb.toString();
		
		JournalLogger.logDebugPlus(32, 96, url);
		
		JournalLogger.logDebugPlus(4, 33, 96, urlWithoutCustomParams);
	}
	
	// cache the URL for next time
	prevURL = url;
	return urlWithoutCustomParams;
}

}  // end of class
