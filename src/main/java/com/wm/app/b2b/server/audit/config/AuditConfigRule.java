/*
 * Static helpers that pick default audit destinations (database URI and name, file system URI and
 * name, queue name) and capability flags for a logger, keyed by its display name. Each
 * getDefaultsDefault* method first asks the shared configurator and falls back to fixed rules for
 * built-in loggers only when the configurator returns null. canHaveDBAsDestination and
 * canHaveFSAsDestination are derived from those fallbacks, so changing a fallback also changes
 * what destinations a logger may use.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.b2b.server.JDBCConnectionManager;

public class AuditConfigRule implements AuditConfigConstants {

    /**
     * Obtained once when the class loads and shared by every method that consults logger
     * configuration.
     */
    private static ISAuditConfigurator configurator = ISAuditConfigurator.instance();
    
    public static String getDefaultDatabaseUri(String loggerName) {
	return configurator.getDefaultDBUri(loggerName);
    }
    
    public static String getDefaultFSUri(String loggerName) {
	return configurator.getDefaultFSUri(loggerName);
    }

    public static String getDefaultDatabaseName(String loggerName) {
	return configurator.getDefaultDBName(loggerName);
    }

    public static String getDefaultFSName(String loggerName) {
	return configurator.getDefaultFSName(loggerName);
    }

    public static String getDefaultsDefaultDatabaseUri(String loggerName) {

	String dbUri = getDefaultDatabaseUri(loggerName);
	
	if (dbUri != null)
		return dbUri;
	
	// Messaging Logger counts as built-in but gets no database default, so it falls through to
	// null like an unknown logger.
	if (isABuiltInLogger(loggerName)) {
	    
		if ("Messaging Logger".equals(loggerName)) {
		    return null;
		}

	    return AuditConfigurator.ISCOREAUDIT_DSNAME;

	} else
	    return null;
    }
    
    public static String getDefaultsDefaultFSUri(String loggerName) {

	String fsUri = getDefaultFSUri(loggerName);
	
	if (fsUri != null)
		return fsUri;
	
	// Document Logger is built-in but has no file system fallback.
	if (isABuiltInLogger(loggerName) && !"Document Logger".equals(loggerName)) {
	    return "dir:./logs";
	} else
	    return null;
    }

    public static String getDefaultsDefaultDatabaseName(String loggerName) {

	String dbName = getDefaultDatabaseName(loggerName);
	
	if (dbName != null)
		return dbName;
	
	if (isABuiltInLogger(loggerName)) {
	    
		// Service, ServiceAssoc and Service Custom Field loggers share one database name; every
		// other built-in logger without its own branch gets CoreAuditDBDest.
		if ("Service Logger".equals(loggerName) 
			|| "ServiceAssoc Logger".equals(loggerName)
			|| "Service Custom Field Logger".equals(loggerName)) {
			return "ServiceDBDest";
	    } else if ("Session Logger".equals(loggerName)) {
		// for session logger
		return "SessionDBDest";
	    
	    } else if ("Error Logger".equals(loggerName)) {
		// for error logger
		return "ErrorDBDest";                        
	    } else if ("Messaging Logger".equals(loggerName)) {
			return null;
		    } else {
	    
			return "CoreAuditDBDest";
		    }

	} else
	    return null;
    }

    public static String getDefaultsDefaultFSName(String loggerName) {

	String fsName = getDefaultFSName(loggerName);
	if (fsName != null)
		return fsName;
	
	if (isABuiltInLogger(loggerName) && !"Document Logger".equals(loggerName)) {
	    return "AuditFSDest";
	} else
	    return null;
    }

    /**
     * @param loggerName
     *            the name of the logger This method works fine only for the built in loggers
     * @return the default queue name for the given logger
     */
    public static String getDefaultQueueName(String loggerName) {

	// Example: "Session Logger" becomes "Session Queue" and then "SessionQueue"; only the first
	// "Logger" is replaced and all spaces are removed.
	return loggerName.replaceFirst("Logger", "Queue").replaceAll(" ", "");

    }

    public static boolean hasSecurityConfiguration(String loggerName) {
	if("Security Logger".equals(loggerName)) {
	    return true;
	}else {
	    return false;
        }
    }
    
    public static boolean hasMessagingConfiguration(String loggerName) {
	if("Messaging Logger".equals(loggerName)) {
	    return true;
	}else {
	    return false;
        }
    }

    public static boolean canHaveDBAsDestination(String loggerName) {

	// True when either the configurator or the built-in fallback yields a name, so Messaging
	// Logger and non-built-in loggers answer false unless the configurator supplies one.
	return (getDefaultsDefaultDatabaseName(loggerName) != null);

    }

    public static boolean canHaveFSAsDestination(String loggerName) {

	return (getDefaultsDefaultFSName(loggerName) != null);
    }

    public static boolean hasLevel(String loggerName) {

	return configurator.getLogger(loggerName).isHasLevel();

    }

    public static boolean isDestinationDatabase(String loggerName, String destName) {

	// Compares only against the configurator's name, not the built-in fallback from
	// getDefaultsDefaultDatabaseName.
	String defaultDBName = getDefaultDatabaseName(loggerName);
	if (defaultDBName != null && defaultDBName.equals(destName))
	    return true;
	else
	    return false;
    }

    public static boolean isDestinationUriDatabase(String uri) {
	if (uri != null && uri.startsWith("java:webmethods/jdbc"))
	    return true;
	else
	    return false;
    }

    public static boolean isDatabaseAvailable(String uri) {

	// The alias lookup sits outside the try, so only failures from getConnPool are turned into
	// false.
	String alias = JDBCConnectionManager.getFunctionalAliasName(uri);

	try {

	    return (JDBCConnectionManager.getConnPool(alias) != null);

	} catch (Exception ex) {

	    return false;
	}

    }
    
    public static boolean canDisable(String loggerName) {
	// Process Logger is the only name that may not be disabled.
	if ("Process Logger".equals(loggerName)) {
	    return false;
	}else {
	    return true;
	}
    }
    
    private static boolean isABuiltInLogger(String loggerName) {

	// Ten names count as built-in; Process Logger is not among them.
	if ("Service Logger".equals(loggerName) || // for services
														// logger
		"ServiceAssoc Logger".equals(loggerName) || "Service Custom Field Logger".equals(loggerName)
		|| "Session Logger".equals(loggerName) || // for session logger
		"Error Logger".equals(loggerName) || // for error logger
		"Document Logger".equals(loggerName) || "Security Logger".equals(loggerName)
			|| "Guaranteed Delivery Inbound Logger".equals(loggerName) || "Guaranteed Delivery Outbound Logger".equals(loggerName)
		|| "Messaging Logger".equals(loggerName)	) {

	    return true;
	} else
	    return false;
	
    }
}
