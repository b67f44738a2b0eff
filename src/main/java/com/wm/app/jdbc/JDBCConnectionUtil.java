/*
 * Opens JDBC connections from a URL, a pooled connection, a plain DataSource or an XADataSource.
 * When a JAAS login configuration name is supplied, it first logs in and opens the connection
 * inside Subject.doAs, so the driver can authenticate with that subject's credentials. Every login
 * path goes through doGetConnectionUsingGSS, which calls loginAndGetSubject, opens the connection
 * as the subject, and then either opens an Oracle proxy session for the reauth user or unlocks the
 * driver extension connection and sets its current user. Without a login name, the public methods
 * open the connection directly and apply only unLockAndSetReauthUser. Reflected Oracle data is
 * cached once per instance under a static lock.
 */
package com.wm.app.jdbc;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.zallador.client.auth.UsernamePasswordCallbackHandler;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.dd.jdbc.extensions.ExtConnection;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 *         Creates JDBC connections, optionally within a JAAS subject obtained
 *         through a Kerberos login. Connection property values are held within
 *         the connection string. The Kerberos login is used when the flag
 *         <b>watt.server.jdbc.datadirect.useJaasSubjectForKerberos</b> is set
 *         to <b>true</b>. The LoginContext <b>LOGIN_CONFIG_NAME</b> value must
 *         also be present in the connection string. A reauth user, if given,
 *         is set on the connection to carry the session's user context.
 */

public class JDBCConnectionUtil {

	/**
	 * Key under which the logical Connection is stored in the returned IDataMap.
	 */
	public static final String CONST_CONNECTION = "connection";
	/**
	 * Key for the XAConnection; it is present only when the connection came from an XADataSource.
	 */
	public static final String CONST_XA_CONNECTION = "xaConnection";
	private static final String MERANT_OEM = "webMethods";
	/**
	 * The property maps are read with the lower-cased form of these names, while URL lookups match
	 * any case through getParamValue.
	 */
	private static final String LOGIN_CONFIG_NAME = "loginConfigName";
	private static final String RE_AUTHENTICATE_USER = "ReAuthenticateUser";
	
	/**
	 * Guards the one-time filling of oracleConClassData.
	 */
	static Object lock = new Object();
	
	static JDBCConnectionUtil instance = null;

	/**
	 * Reflected Oracle constants and the openProxySession method, read on the first proxy session
	 * and reused afterwards.
	 */
	OracleConClassData oracleConClassData = null;

	/**
	 * Creates the shared instance on its first call and returns that same object on later calls.
	 */
	public static JDBCConnectionUtil instance() {
		if (instance == null) {
			instance = new JDBCConnectionUtil();
		}
		return instance;
	}

	/**
	 * getConnection - opens a connection for the given URL and credentials
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @return Connection - SQL connection object.
	 * @throws SQLException
	 */
	public Connection getConnection(String url, String username, String password) throws SQLException {
		return getConnection(url, username, password, null);
	}

	/**
	 * getConnection - opens a connection for the given URL and credentials
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @param reAuthUser 
	 * @return Connection - SQL connection object.
	 * @throws SQLException
	 */
	public Connection getConnection(String url, String username, String password, String reAuthUser) throws SQLException {
		Connection conn = null;
		// The JAAS path returns null when the URL does not ask for Kerberos or has no
		// loginConfigName, which falls through to the plain DriverManager call. A login or connect
		// failure is wrapped in an SQLException and does not fall back.
		if (useJaasSubjectForKerberos()) {
			try {
				conn = getConnectionUsingGSS(url, username, password, reAuthUser);
			} catch (Exception e) {
				if (JournalLogger.isLogEnabled(96, 9)) {
					e.printStackTrace();
				}
				throw new SQLException(e);
			}
		}
		if (conn == null) {
			// Reached when the flag is off or the JAAS path returned null; here the username and
			// password go to the driver directly.
			conn = DriverManager.getConnection(url, username, password);
			unLockAndSetReauthUser(conn, reAuthUser);
		}
		return conn;
	}

	public boolean useJaasSubjectForKerberos() {
		// Boolean.getBoolean reads a JVM system property on every call; it is true only for the
		// text "true" in any case, and false when the property is unset.
		return Boolean.getBoolean("watt.server.jdbc.datadirect.useJaasSubjectForKerberos");	
	}

	/**
	 * Used for to retrieve a connection for XA pooled connections
	 * 
	 * @param xaDataSource
	 * @param jdbcConnProps
	 * @return IDataMap - a map of the connections to save.
	 * @throws Exception
	 *             - PrivilegedActionException is thrown by the
	 *             Subject.doAction. A SQLException would be contained within.
	 */
	public IDataMap getXAConnectionUsingGSS(final XADataSource xaDataSource, Map<String, String> jdbcConnProps) throws Exception {
		
		// The map must hold lower-case keys, such as "loginconfigname" and "reauthenticateuser",
		// for these lookups to find anything.
		String loginConfigName = jdbcConnProps.get(LOGIN_CONFIG_NAME.toLowerCase());
		String reAuthUser = jdbcConnProps.get(RE_AUTHENTICATE_USER.toLowerCase());
	
		// A null or empty name skips the JAAS login. The map then holds both the XAConnection and
		// its logical connection, so the caller can keep both.
		if (Strings.isEmpty(loginConfigName)) {
			JournalLogger.logDebugPlus(5, 37, 96);
			XAConnection xaConn = xaDataSource.getXAConnection();
			Connection conn = xaConn.getConnection();
			unLockAndSetReauthUser(conn, reAuthUser);
			IDataMap dataMap = new IDataMap();
			dataMap.put(CONST_XA_CONNECTION, xaConn);
			dataMap.put(CONST_CONNECTION, conn);
			return dataMap;
		}
		
		JournalLogger.logDebugPlus(5, 38, 96, loginConfigName, xaDataSource.toString());

		// Only the last constructor of GSSConnectionParams sets the XA source, so
		// doGetConnectionUsingGSS also puts the XAConnection into the map.
		return doGetConnectionUsingGSS(new GSSConnectionParams(loginConfigName, xaDataSource,reAuthUser));	
		
	}
	
	/**
	 * Used for to retrieve a connection for non-XA pooled connections
	 * 
	 * @param pooledConnection
	 * @param jdbcConnProps
	 * @return Connection - SQL connection object.
	 * @throws Exception
	 *             - PrivilegedActionException is thrown by the
	 *             Subject.doAction. A SQLException would be contained within.
	 */
	public Connection getConnectionUsingGSS(final PooledConnection pooledConnection, Map<String, String> jdbcConnProps) throws Exception {
		
		
		String loginConfigName = jdbcConnProps.get(LOGIN_CONFIG_NAME.toLowerCase());
		String reAuthUser = jdbcConnProps.get(RE_AUTHENTICATE_USER.toLowerCase());
		
		// Without a login name the pooled connection is handed out directly, after the extension
		// unlock.
		if (Strings.isEmpty(loginConfigName)) {
			JournalLogger.logDebugPlus(5, 37, 96);
			Connection conn = pooledConnection.getConnection();
			unLockAndSetReauthUser(conn, reAuthUser);
			return conn;
		}
		
		JournalLogger.logDebugPlus(5, 38, 96, loginConfigName, pooledConnection.toString());

		// The map built for a pooled source never holds an XAConnection, so only the connection is
		// taken from it.
		IDataMap dataMap = doGetConnectionUsingGSS(new GSSConnectionParams(loginConfigName, pooledConnection,reAuthUser));
		return (Connection)dataMap.get(CONST_CONNECTION);
	}
	
	/**
	 * Used for to retrieve a connection for non-pooled datasource connetions
	 * 
	 * @param ds
	 * @param jdbcConnProps
	 * @return Connection - SQL connection object.
	 * @throws Exception
	 *             - PrivilegedActionException is thrown by the
	 *             Subject.doAction. A SQLException would be contained within.
	 */
	public Connection getConnectionUsingGSS(DataSource ds, Map<String, String> jdbcConnProps) throws Exception {
		
		String loginConfigName = jdbcConnProps.get(LOGIN_CONFIG_NAME.toLowerCase());
		String reAuthUser = jdbcConnProps.get(RE_AUTHENTICATE_USER.toLowerCase());

		// Same fallback as the pooled case, but it draws a fresh connection from the DataSource.
		if (Strings.isEmpty(loginConfigName)) {
			JournalLogger.logDebugPlus(5, 37, 96);
			Connection conn = ds.getConnection();
			unLockAndSetReauthUser(conn, reAuthUser);
			return conn;
		}
		
		JournalLogger.logDebugPlus(5, 38, 96, loginConfigName, ds.toString());
		IDataMap dataMap = doGetConnectionUsingGSS(new GSSConnectionParams(loginConfigName, ds, reAuthUser));
		
		return (Connection)dataMap.get(CONST_CONNECTION);
	}	

	private Connection getConnectionUsingGSS(String url, String username, String password, String reAuthUser) throws Exception {
		
		//split to find authentication method
		String[] params = url.split(";");

		//no AuthenticationMethod no need to go further as kerberos is needed
		String authMethod = getParamValue("AuthenticationMethod", params);
		// A missing entry yields null, which also fails this test, so the caller makes a normal
		// connection.
		if (!"kerberos".equalsIgnoreCase(authMethod)) {
			JournalLogger.logDebugPlus(5, 9999, 96, 
				"AuthenticationMethod is not kerberos so ignoring watt.server.jdbc.datadirect.useJaasSubjectForKerberos and attempting normal connection.");
			return null;
		}
		
		String contextName = getParamValue(LOGIN_CONFIG_NAME, params);
		if (Strings.isEmpty(contextName)) {
			JournalLogger.logDebugPlus(5, 37, 96);
			return null;
		}
		
		IDataMap dataMap = doGetConnectionUsingGSS(new GSSConnectionParams(contextName, url, username, password, reAuthUser));
		return (Connection)dataMap.get(CONST_CONNECTION);
	}

	/**
	 * The login must finish before doAs, because the action runs with the subject that the login
	 * filled in.
	 */
	private IDataMap doGetConnectionUsingGSS(final GSSConnectionParams params) throws Exception {
		
		IDataMap dataMap = new IDataMap();
		
		Subject subject = loginAndGetSubject(params);
		
		// The anonymous action can capture only effectively final locals, so this one-element
		// array carries the XAConnection back out of run.
		final XAConnection[] xaConn = new XAConnection[] {null};
		
		// The action rethrows any exception it catches, so Subject.doAs surfaces it wrapped in
		// a PrivilegedActionException.
		Connection con = (Connection) Subject.doAs(subject, new java.security.PrivilegedExceptionAction() {
			// Each GSSConnectionParams constructor sets exactly one source, and this chain checks
			// them in a fixed order: URL, pooled connection, DataSource, then XADataSource. If
			// none is set, null is returned.
			public Object run() throws Exception {
				Connection con = null;
				try {
					 if (!Strings.isEmpty(params.getUrl())) {
						 // Only the URL is passed, so the driver draws its credentials from the
						 // current subject.
						 con = DriverManager.getConnection(params.getUrl());
					 } else if (params.getPooledConnection() != null) {
						 con = params.getPooledConnection().getConnection();
					 } else if (params.getDS() != null) {
						 con = params.getDS().getConnection();						 
					 } else if (params.getXaDataSource() != null) {
						 xaConn[0] = params.getXaDataSource().getXAConnection();
						 con = xaConn[0].getConnection();
					 }					
				} catch (Exception except) {
					throw except;
				}
				return con;
			}

		});

		boolean oraConn = false;
		// Oracle proxy handling is tried only for pooled, DataSource and XA sources. URL
		// connections always go to the extension unlock.
		if( Strings.isEmpty(params.getUrl()) )
			oraConn = oracleConnectionHandling(con, params);
		
		// Once a proxy session is open, the extension unlock and setCurrentUser are skipped.
		if (!oraConn) 
			unLockAndSetReauthUser(con, params.getReAuthenticationUser());

		dataMap.put(CONST_CONNECTION, con);
		if (xaConn[0] != null)
			dataMap.put(CONST_XA_CONNECTION, xaConn[0]);
		return dataMap;
		
	}

	/**
	 * The named entry is looked up in ISJAASConfiguration. The callback handler supplies the
	 * username and password, which are null for every source except the URL. On success the
	 * subject holds what the login modules added.
	 */
	private Subject loginAndGetSubject(GSSConnectionParams params) throws LoginException {
		LoginContext lc = null;
		Subject subject = new Subject();
		try {
			CallbackHandler callbackHandler = new UsernamePasswordCallbackHandler( params.getUserName(), params.getPassword() );
		    lc = new LoginContext(params.getContextName(), subject, callbackHandler, ISJAASConfiguration.getInstance());
			lc.login();
			subject = lc.getSubject();
			return subject;			
		} catch(Exception le) {
			// Logs the failure along with the relative path of the JAAS configuration file, then
			// rethrows the same exception to the caller.
			JournalLogger.logCritical( 
					14,
					12,
					new String[] { 
					"config" + File.separator + "is_jaas.cnf",	
					le.getLocalizedMessage(),
					Server.getErrorText(le)
					} );
			throw le;
		}
	}

	
	/**
	 * Connections whose class name starts with "org.apache.derby" are left untouched. Other
	 * connections are unlocked only if they implement ExtEmbeddedConnection, and the current user
	 * is set after that unlock and only when a reauth user is given.
	 */
	private void unLockAndSetReauthUser(Connection con, String reAuthenticationUser) throws SQLException {
		try 
		{
			// This does not apply to Apache Derby
			if (!con.getClass().getName().startsWith("org.apache.derby")) {
				if (con instanceof ExtEmbeddedConnection) {
					((ExtEmbeddedConnection)con).unlock(MERANT_OEM);
					 if (!Strings.isEmpty(reAuthenticationUser)) {
						 ExtConnection extCon = (ExtConnection)con;
						 extCon.setCurrentUser(reAuthenticationUser);
						 JournalLogger.logDebugPlus(35, 96, reAuthenticationUser);
					 }
				} 
			}
		} catch (NoClassDefFoundError e) {
			// the driver extension interfaces are not available
			if (JournalLogger.isLogEnabled(96, 9))
				e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a reauth user is given, the Oracle driver class can be loaded, the
	 * connection is an instance of it, and the proxy session opens. Loading by name avoids a
	 * compile-time dependency on the driver.
	 */
	private boolean oracleConnectionHandling(Connection con, GSSConnectionParams params) throws Exception {
		
		if (!Strings.isEmpty(params.getReAuthenticationUser())) {
			try 
			{
			
				Class<?> oracleConnClass =  Class.forName("oracle.jdbc.OracleConnection");
				if (!oracleConnClass.isInstance(con)) {
					return false;
				}
				return openOracleProxySession(oracleConnClass, con, params);
			
			} catch (ClassNotFoundException e) {
				//no Oracle driver, so no proxy session to open
				return false;
			} catch (Exception e) {
	            if( JournalLogger.isLogEnabled( 96, 9 )) 
	            	e.printStackTrace();
	            // Failures other than a missing driver class propagate, so the caller gets no
	            // connection.
	            throw e;
			}
		}
		return false;
	}

	/**
	 * The first call reads the driver's PROXY_USER_NAME and PROXYTYPE_USER_NAME constants and its
	 * openProxySession(int, Properties) method reflectively, then stores them. Later calls reuse
	 * the cache.
	 */
	private synchronized boolean openOracleProxySession(Class<?> oracleConnClass, Connection con, GSSConnectionParams params) throws Exception {
		
		synchronized (lock) {
			if (oracleConClassData == null) {
				Field proxyUserName = oracleConnClass.getDeclaredField("PROXY_USER_NAME");
				proxyUserName.setAccessible(true);
				String proxyUserNameFieldValue = (String)proxyUserName.get(null);
				
				Field proxyTypeUserName = oracleConnClass.getDeclaredField("PROXYTYPE_USER_NAME");
				proxyTypeUserName.setAccessible(true);
				// The reflected value is an Integer and is unboxed here. A null value would throw
				// here.
				int proxyTypeFieldValue = (Integer)proxyTypeUserName.get(null);
				
				Method proxyMethod = oracleConnClass.getDeclaredMethod("openProxySession",
						new Class[] { int.class, Properties.class });
				
				oracleConClassData = new OracleConClassData(proxyTypeFieldValue, proxyUserNameFieldValue, proxyMethod);
			}
		}
		
		Properties props = new Properties();
		// The key is the value of the driver's PROXY_USER_NAME constant, not a fixed string, and
		// it maps to the reauth user.
		props.put(oracleConClassData.getProxyUserNameFieldValue(), params.getReAuthenticationUser());
		oracleConClassData.getOpenProxySessionMethod().invoke(con,
				new Object[] {oracleConClassData.getProxyTypeFieldValue(), props});

		JournalLogger.logDebugPlus(5, 36, 96, params.getReAuthenticationUser());
			
		return true;
	}

	/**
	 * Holds the proxy type, the property key and the method handle, so reflection runs only once.
	 */
	class OracleConClassData {
		
		int proxyTypeFieldValue;
		String proxyUserNameFieldValue;
		Method openProxySessionMethod = null;
				
		public OracleConClassData(int proxyTypeFieldValue, String proxyUserNameFieldValue, Method proxyMethod) {
			super();
			this.proxyTypeFieldValue = proxyTypeFieldValue;
			this.proxyUserNameFieldValue = proxyUserNameFieldValue;
			this.openProxySessionMethod = proxyMethod;
		}

		public String getProxyUserNameFieldValue() {
			return proxyUserNameFieldValue;
		}

		public void setProxyUserNameFieldValue(String proxyUserNameFieldValue) {
			this.proxyUserNameFieldValue = proxyUserNameFieldValue;
		}

		public int getProxyTypeFieldValue() {
			return proxyTypeFieldValue;
		}

		public void setProxyTypeFieldValue(int proxyTypeFieldValue) {
			this.proxyTypeFieldValue = proxyTypeFieldValue;
		}

		public Method getOpenProxySessionMethod() {
			return openProxySessionMethod;
		}

		public void setOpenProxySessionMethod(Method openProxySessionMethod) {
			this.openProxySessionMethod = openProxySessionMethod;
		}

	}


	/**
	 * Bundles the login name, the single connection source and the reauth user for
	 * doGetConnectionUsingGSS. Only the URL constructor sets a username and password.
	 */
	class GSSConnectionParams {
		
		private String userName, password, url, contextName;
		private PooledConnection pooledConnection;
		private DataSource ds;
		private String reAuthenticationUser;
		private XADataSource xaDataSource;
		
		public GSSConnectionParams(String contextName, String url, String userName, String password, String reAuthUser) {
			super();
			this.userName = userName;
			this.password = password;
			this.url = url;
			this.contextName = contextName;
			this.reAuthenticationUser = reAuthUser;
		}
		public GSSConnectionParams(String contextName, PooledConnection pooledConnection, String reAuthUser) {
			super();
			this.contextName = contextName;
			this.pooledConnection = pooledConnection;
			this.reAuthenticationUser = reAuthUser;
		}
		public GSSConnectionParams(String contextName, DataSource ds, String reAuthUser) {
			super();
			this.contextName = contextName;
			this.ds = ds;
			this.reAuthenticationUser = reAuthUser;
		}
		public GSSConnectionParams(String contextName, XADataSource xaDataSource, String reAuthUser) {
			super();
			this.contextName = contextName;
			this.xaDataSource = xaDataSource;
			this.reAuthenticationUser = reAuthUser;
		}
		
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getContextName() {
			return contextName;
		}
		public void setContextName(String contextName) {
			this.contextName = contextName;
		}
		public PooledConnection getPooledConnection() {
			return pooledConnection;
		}
		public void setPooledConnection(PooledConnection pooledConnection) {
			this.pooledConnection = pooledConnection;
		}
		public DataSource getDS() {
			return ds;
		}
		public void setDS(DataSource ds) {
			this.ds = ds;
		}

		public String getReAuthenticationUser() {
			return reAuthenticationUser;
		}

		public void setReAuthenticationUser(String reAuthenticationUser) {
			this.reAuthenticationUser = reAuthenticationUser;
		}

		public XADataSource getXaDataSource() {
			return xaDataSource;
		}

		public void setXaDataSource(XADataSource xaDataSource) {
			this.xaDataSource = xaDataSource;
		}
	}
		

	/**
	 * Matches the first entry that starts with paramName, ignoring case, and returns the text
	 * between its first and second '='. For example "authenticationmethod=kerberos" gives
	 * "kerberos", and "a=b=c" gives "b". A matching entry with no '=' returns null and stops the
	 * search.
	 */
	private String getParamValue(String paramName, String[] params ) {
		for (String entry: params) {
			if ( entry.toLowerCase().startsWith(paramName.toLowerCase() ) ) {
				String[] splitEntry = entry.split("=");
				if (splitEntry.length > 1) {
					return splitEntry[1];
				}
				return null;
			}
		}
		return null;
	}

}
