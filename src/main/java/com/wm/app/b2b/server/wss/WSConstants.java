package com.wm.app.b2b.server.wss;

import java.io.File;

/**
 * This class defines a few constants specific to web services.
 */

public class WSConstants {
	
	
	/**
	 * Every MTOM streaming key below is built from this prefix, so changing it renames them all.
	 */
	public static String MTOM_STREAMING_KEY_PREFIX         =  "watt.server.SOAP.MTOMStreaming.";
	public static String MTOM_STREAMING_ENABLE_KEY         =  MTOM_STREAMING_KEY_PREFIX + "enable";
	public static String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";

	/* Key for the location of cached files for MTOMStreaming */
	public static String MTOM_STREAMING_CACHEDFILES_LOCATION_KEY   =  MTOM_STREAMING_KEY_PREFIX + "cachedFiles.location";
	/**
	 * Relative path built with the platform separator, for example temp/mtom/cachedfiles on Unix.
	 */
	public static String MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE = "temp" + File.separator + "mtom" + File.separator +"cachedfiles";

	public static String MTOM_STREAMING_THRESHOLD_KEY			   =  MTOM_STREAMING_KEY_PREFIX +"threshold";
	/**
	 * Default threshold is kept as a string, like the other defaults, and parsed by whoever reads
	 * it.
	 */
	public static String MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE	=	"4000";

	// List used for cached files tracking..
	public static String MTOM_STREAMING_CACHED_FILES_KEY = "mtomCachedFiles";

	// Key which hides host and port information from the endpointReference
	// information of a fault.
	public static String HIDE_EPR_HOSTINFAULT = "watt.server.SOAP.hideEPRHostInFault";
	/**
	 * Server property name only; these fields are not final, so their values can be reassigned at
	 * runtime.
	 */
	public static String HIDE_FAULT_REASON = "watt.server.SOAP.hideFaultReason";
	
}
