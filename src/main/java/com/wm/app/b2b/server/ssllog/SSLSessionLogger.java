/*
 * Writes one JSON line for each new TLS session seen on an inbound connection, keyed by session ID
 * and logged-in user. init reads the settings and starts the background SSLSessionLogWriter. When
 * caching is on, it also schedules SSLSessionSweeper. log is then called per connection, and
 * writes only when the key is not cached or its cached entry has expired. The cache is a
 * concurrent map shared with the sweeper, which removes stale entries. stop interrupts the writer,
 * cancels the sweeper and clears the cache.
 */
package com.wm.app.b2b.server.ssllog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SSLSessionLogger {

    private static final String EMPTY = "";

    private static final String JSSE = "JSSE";

    private static final String ENTRUST = "Entrust";

    private static final String CLIENT_PORT = "clientPort";

    private static final String CLIENT_IP_ADDREES = "clientIPAddrees";

    private static final String SELECTED_PROTOCOL = "selectedProtocol";

    private static final String IAIK_SSL_VER_TLSv1_0 = "TLSv1.0";

    private static final String IAIK_SSL_VER_SSLv3_0 = "SSLv3.0";

    private static final String IAIK_SSL_VER_SSLv2_0 = "SSLv2.0";

    private static final String IAIK_SSL_VER_NA = "NA";

    private static final String SELECTED_CIPHER_SUITE = "selectedCipherSuite";

    private static final String LAST_ACCESSED_TIME = "lastAccessedTime";

    private static final String CREATION_TIME = "creationTime";

    private static final String SERVER_PORT = "serverPort";

    private static final String SESSION_ID = "sessionID";

    private static final String LOGGED_IN_USER = "loggedInUser";

    private static final String PROVIDER = "provider";

    /**
     * In megabytes; getMaxFileSize converts it to bytes.
     */
    private static final String DEFAULT_MAX_FILE_SIZE = "10";

    private static final String NULL = "(null)";

    private static final int INIT_ERROR = 12;

    public static final String SSL_SESSION_LOG = "watt.net.ssl.server.sessionlog";

    public static final String SSL_SESSION_LOG_FILE = "watt.net.ssl.server.sessionlog.file";

    public static final String SSL_SESSION_LOG_MAX_FILE_SIZE = "watt.net.ssl.server.sessionlog.maxFileSize";

    public static final String SSL_SESSION_LOG_PRETTY_PRINT = "watt.net.ssl.server.sessionlog.prettyPrint";

    public static final String SSL_SESSION_LOG_INCLUDE_TIMESTAMP = "watt.net.ssl.server.sessionlog.includeTimestamp";

    public static final String SSL_SESSION_LOG_CACHE_LOG_ENTRIES = "watt.net.ssl.server.sessionlog.cacheLogEntries";

    public static final String SSL_SESSION_LOG_CACHED_ENTRIES_EXPIRY_TIME = "watt.net.ssl.server.sessionlog.cachedLogEntries.expiryTime";

    /**
     * Five minutes in milliseconds. It is the fallback expiry and also the fixed sweep interval.
     */
    private static final int DEFAULT_EXPIRY_TIME = 5 * 60 * 1000;

    public static final String LOG_FILE_NAME = "logs/inboundSSLSessions.log";

    private static char[] charArray;

    private static ObjectMapper mapper;

    private static SSLSessionLogWriter writer;

    /**
     * Set only when every step of init succeeded; log does nothing until then.
     */
    private static boolean initilized;

    private static Map<String, SSLSessionLogEntry> sessions;

    private static boolean cacheSessions;

    private static boolean prettyPrint;

    private static int expiryTime;

    private static CronJob sslSessionSweeper;

    public static void init(File logDir, String[] args) {
	try {
	    sessions = new ConcurrentHashMap<String, SSLSessionLogEntry>();
	    charArray = "0123456789ABCDEF".toCharArray();
	    mapper = new ObjectMapper();
	    initLogWriter(logDir, args);
	    cacheSessions = Config.getBooleanProperty(false, SSL_SESSION_LOG_CACHE_LOG_ENTRIES);
	    prettyPrint = Config.getBooleanProperty(false, SSL_SESSION_LOG_PRETTY_PRINT);
	    if (cacheSessions) {
		try {
		    // The setting is in seconds, so "300" becomes 300,000 ms. Zero, negative or unparsable
		    // values fall back to DEFAULT_EXPIRY_TIME.
		    String strExpiryTime = Config.getProperty("300", SSL_SESSION_LOG_CACHED_ENTRIES_EXPIRY_TIME);
		    expiryTime = Integer.parseInt(strExpiryTime);
		    if (expiryTime <= 0) {
			expiryTime = DEFAULT_EXPIRY_TIME;
		    } else {
			expiryTime = expiryTime * 1000;
		    }
		} catch (Exception e) {
		    expiryTime = DEFAULT_EXPIRY_TIME;
		}
		initSweeper();
	    }
	    initilized = true;
	} catch (Exception e) {
	    StringWriter sw = stackTrace(e);
	    JournalLogger.logError(INIT_ERROR, 48, sw.toString());
	}
    }

    public static StringWriter stackTrace(Exception e) {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	e.printStackTrace(pw);
	return sw;
    }

    public static void initSweeper() {
	// The sweep interval ignores the configured expiry, so an expired entry can stay in the map up
	// to one interval longer. log checks expiry itself, so such an entry is not reused.
	long sweeperInterval = DEFAULT_EXPIRY_TIME;
	sslSessionSweeper = new CronJob("SSL Session Log Entries Sweeper",
		SSLSessionSweeper.getInstance(), System.currentTimeMillis()
			+ sweeperInterval, sweeperInterval);
	Scheduler.scheduleTask(sslSessionSweeper);
    }

    public static void initLogWriter(File logDir, String[] args)
	    throws IOException {
	writer = new SSLSessionLogWriter(getLogFile(), getLoggingDestination(args),
		getMaxFileSize(), Config.getBooleanProperty(false, SSL_SESSION_LOG_INCLUDE_TIMESTAMP));
	// Daemon so the writer thread does not keep the JVM running.
	writer.setDaemon(true);
	writer.start();
    }

    /**
     * Returns true whenever the socket has a non-empty SSL session ID, including a cache hit where
     * nothing is written. Returns false if logging is off, init has not completed, the socket is
     * not an SSLSocket, or the ID is missing or empty.
     */
    public static boolean log(Socket conn, String listenerKey,
	    ProtocolState state) throws IOException {
	boolean logged = false;
	// The enable flag is read from configuration on every call.
	if (isLoggingEnabled() && initilized) {
	    Map<String, Object> map = new LinkedHashMap<String, Object>();
	    Session currentSession = InvokeState.getCurrentSession();
	    User user = currentSession != null ? currentSession.getUser() : null;
	    String userName = user != null ? user.getName() : EMPTY;
	    SSLSessionLogEntry logEntry = null;
	    if (conn instanceof SSLSocket) {
		SSLSocket sslS = (SSLSocket) conn;
		SSLSession ssn = sslS.getSession();
		byte[] id = ssn == null ? null : ssn.getId();
		if(id != null && id.length > 0){
			String sslSessionID = jsseByteArrayToString(id);
			if (cacheSessions) {
			    // Without caching the lookup is skipped, so every call writes a line.
			    logEntry = sessions.get(key(userName, sslSessionID));
			}
			// Only a miss or an expired entry fills the map. An unexpired hit leaves it empty, so
			// nothing is written.
			if (logEntry == null || isEntryExpired(logEntry)) {
			    logEntry = new SSLSessionLogEntry(key(userName, sslSessionID));
			    map.put(PROVIDER, JSSE);
			    map.put(LOGGED_IN_USER, userName);
			    map.put(SESSION_ID, sslSessionID);
			    map.put(SERVER_PORT, sslS.getLocalPort());
			    map.put(CREATION_TIME, ssn.getCreationTime());
			    map.put(LAST_ACCESSED_TIME, ssn.getLastAccessedTime());
			    map.put(SELECTED_CIPHER_SUITE, ssn.getCipherSuite());
			    map.put(SELECTED_PROTOCOL, ssn.getProtocol());
			    map.put(CLIENT_IP_ADDREES, getHostAddress(state));
			    map.put(CLIENT_PORT, ssn.getPeerPort());
			}
			logEntry.update();
		}
	    }
	    // The map is non-empty exactly when a new entry was built, so the cache is updated only
	    // after its line is queued.
	    if (!map.isEmpty()) {
		String jsonString = null;
		if (prettyPrint) {
		    jsonString = mapper.writerWithDefaultPrettyPrinter()
			    .writeValueAsString(map);
		} else {
		    jsonString = mapper.writer().writeValueAsString(map);
		}
		writeLog(jsonString);
		if (cacheSessions) {
		    sessions.put(logEntry.getKey(), logEntry);
		}
	    }
	    if (logEntry != null) {
		logged = true;
	    }
	    return logged;
	}
	return logged;
    }

    /**
     * Expired only when more than expiryTime has passed. The sweeper uses >=, so an entry exactly
     * at the limit is swept but counts as live here.
     */
    private static boolean isEntryExpired(SSLSessionLogEntry logEntry) {
	long lastAccessTime = logEntry.getLastAccessTime();
	if (System.currentTimeMillis() - lastAccessTime > expiryTime) {
	    return true;
	}
	return false;
    }

    public static boolean isLoggingEnabled() {
	return Config.getBooleanProperty(false, SSL_SESSION_LOG);
    }

    private static String key(String userName, String sslSessionID) {
	// ID first, e.g. ID "[1, 2]" and user "bob" give "[1, 2]_bob". A session with no user gives
	// "[1, 2]_".
	return sslSessionID + "_" + userName;

    }

    /**
     * Each byte as an unsigned decimal in brackets, e.g. {1, -1} becomes "[1, 255]".
     */
    private static String jsseByteArrayToString(byte[] id) {
	if (id == null)
	    return NULL;
	StringBuilder sb = new StringBuilder("[");
	boolean comma = false;
	for (byte b : id) {
	    if (comma) {
		sb.append(", ");
	    }
	    sb.append(b & 0xFF);
	    comma = true;
	}
	sb.append("]");
	return sb.toString();
    }

    /**
     * Colon-separated two-digit hex, e.g. {10, -1} becomes "0A:FF". k >> 4 picks the high digit
     * and k & 0xF the low one.
     */
    private static String iaikByteArrayToString(byte[] id) {
	if (id == null)
	    return NULL;
	final int startIndex = 0;
	final int endIndex = id.length;
	StringBuffer sb = new StringBuffer(endIndex * 3);
	for (int j = 0; j < endIndex; j++) {
	    int k = id[startIndex + j] & 0xFF;
	    sb.append(charArray[k >> 4]);
	    sb.append(charArray[k & 0xF]);
	    if (j != endIndex - 1) {
		sb.append(':');
	    }
	}
	return sb.toString();
    }

    private static void writeLog(String message) {
	writer.log(message);
    }

    /**
     * Converts megabytes to bytes, e.g. "10" gives 10,485,760. Zero, negative or unparsable values
     * give 10 MB.
     */
    private static long getMaxFileSize() {
	try {
	    String sizeStr = Config.getProperty(DEFAULT_MAX_FILE_SIZE,
		    SSL_SESSION_LOG_MAX_FILE_SIZE);
	    int sizeInt = Integer.parseInt(sizeStr);
	    if (sizeInt <= 0) {
		return Integer.parseInt(DEFAULT_MAX_FILE_SIZE) * 1024 * 1024;
	    }
	    return sizeInt * 1024 * 1024;
	} catch (Exception e) {
	    return Integer.parseInt(DEFAULT_MAX_FILE_SIZE) * 1024 * 1024;
	}
    }

    /**
     * Only "-log both" selects FILE_AND_CONSOLE. Any other value after the first -log, or no -log,
     * leaves FILE_ONLY. Later -log flags are ignored.
     */
    private static LoggingDestination getLoggingDestination(String[] args) {
	LoggingDestination option = LoggingDestination.FILE_ONLY;
	for (int i = 0, max = args.length; i < max; i++) {
	    if (args[i].equals("-log")) {
		int j = i + 1;
		if (j < max && args[j].equals("both")) {
		    option = LoggingDestination.FILE_AND_CONSOLE;
		}
		break;
	    }
	}
	return option;
    }

    public static void stop() {
	// After the interrupt, the writer drains its queue and closes the file on its own thread.
	writer.interrupt();
	stopSweeper();
	sessions.clear();
    }

    public static void stopSweeper() {
	try {
	    if (sslSessionSweeper != null) {
		Scheduler.cancelTask(sslSessionSweeper);
		sslSessionSweeper = null;
	    }
	} catch (Exception e) {
	    // swallow
	}
    }

    public static Map<String, SSLSessionLogEntry> getSessions() {
	return sessions;
    }

    /**
     * Uses the first entry of X-Forwarded-For, trimmed, so "a, b" gives "a". With no request
     * header or an empty field, it uses the connection's own address.
     */
    private static String getHostAddress(ProtocolState state) {
	HttpHeader requestHeader = state.getRequestHeader();
	if (requestHeader != null) {
	    String xForwardedFor = requestHeader
		    .getFieldValue("X-Forwarded-For");
	    if (Strings.isEmpty(xForwardedFor)) {
		return state.getHostAddr();
	    }
	    String[] ips = xForwardedFor.split(",");
	    if (ips != null && ips.length >= 1) {
		return ips[0].trim();
	    } else {
		return state.getHostAddr();
	    }
	} else {
	    return state.getHostAddr();
	}
    }

    public static int getExpiryTime() {
	return expiryTime;
    }

    /**
     * Relative paths resolve against the server home directory. The test open for append makes an
     * unwritable path fall back to the default file, and a directory path also falls back to it.
     */
    private static File getLogFile() {
	String logName = Config.getProperty(LOG_FILE_NAME, SSL_SESSION_LOG_FILE);
	File defaultLogFile = getDefaultLogFile();
	File retFile = defaultLogFile;
	FileOutputStream fos = null;
	try {
	    if (logName == null || logName.length() == 0) {
		return retFile;
	    }
	    retFile = new File(logName);
	    if (retFile.isDirectory()) {
		return defaultLogFile;
	    }
	    if (!retFile.isAbsolute()) {
		retFile = new File(Server.getHomeDir(), logName);
		retFile = new File(retFile.getAbsolutePath());
	    }
	    fos = new FileOutputStream(retFile.getCanonicalPath(), true);
	} catch (Exception e) {
	    JournalLogger.logError(16, 48, new Object[] { logName,
		    LOG_FILE_NAME });
	    Server.logError(e, e.getMessage());
	    return defaultLogFile;
	} finally {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e) {
		    // swallow the exception
		}
	    }
	}
	return retFile;

    }

    public static File getDefaultLogFile() {
	return new File(Server.getHomeDir(), SSLSessionLogger.LOG_FILE_NAME);
    }

}
