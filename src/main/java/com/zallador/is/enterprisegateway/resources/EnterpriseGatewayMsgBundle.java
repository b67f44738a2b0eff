/*
 * Holds the text of the gateway's log and error messages. Each int constant is a message number,
 * and the keys in contents join the facility number from getFacility, 149, to that number with a
 * dot: DOS_IP_BLOCK = 9 pairs with "149.9". The numbered placeholders in the texts are filled with
 * arguments that callers supply. getContents hands the table to the B2BListResourceBundle base
 * class.
 */
package com.zallador.is.enterprisegateway.resources;

import com.wm.util.B2BListResourceBundle;

public class EnterpriseGatewayMsgBundle extends B2BListResourceBundle {
	  /**
	   * Message numbers are not in declaration order, so a new constant must use a number that no
	   * other constant uses and must get a matching "149.N" entry in contents.
	   */
	  public static final int MESSAGE_SIZE_FILTER_FAILED = 1;
	  public static final int DEBUG_RULE_SET_PROCESSING_START = 2;
	  public static final int DEBUG_RULE_PROCESSING_START = 3;
	  public static final int DEBUG_FILTER_PROCESSING_START = 4;
	  public static final int ERROR_RULE_WITH_FILTER_FAILED = 5;
	  public static final int ERROR_RULE_WITHOUT_FILTER_FAILED = 6;
	  /**
	   * Per-IP denial-of-service messages. The texts for 9 and 14 take a block duration in minutes
	   * or a request limit with a window in seconds.
	   */
	  public static final int DOS_IP_FAILED = 7;
	  public static final int DOS_IP_UNBLOCK = 8;
	  public static final int DOS_IP_BLOCK = 9;
	  public static final int DOS_IP_IN_PROGRESS_EXCEEDED = 11;
	  public static final int DOS_CLEANUP = 12;
	  public static final int DOS_GLOBAL_FAILED = 13;
	  public static final int DOS_IP_REQUEST_LIMIT_EXCEEDED = 14;
	  public static final int DOS_GLOBAL_IP_BLOCK = 15;
	  public static final int OAUTH_FILTER_FAILED = 16;
	  public static final int DOS_GLOBAL_IN_PROGRESS_EXCEEDED = 17;
	  public static final int DOS_GLOBAL_REQUEST_LIMIT_EXCEEDED = 18;
	  public static final int MOBILE_APP_HEADER_MISSING = 19;
	  public static final int MOBILE_APP_FILTER_FAILED = 20;
	  /**
	   * Listed with the denial-of-service messages but numbered in the 500 range; its key
	   * "149.506" sits among the denial-of-service entries in contents.
	   */
	  public static final int DOS_IP_BLOCKED = 506;

	  /**
	   * These entries hold bare comparison phrases such as "less than", which fit the {1} slot of
	   * message 20, as in "version 2 is less than 3".
	   */
	  public static final int EQUALS = 21;
	  public static final int LESS_THAN = 22;
	  public static final int GREATER_THAN = 23;
	  public static final int NOT_EQUALS = 24;
	  /**
	   * Messages 25 to 33 cover SQL injection checks, ICAP settings and antivirus scanning.
	   */
	  public static final int DB_SQL_INJECTION_FILTER_FAILED = 25;
	  public static final int STD_SQL_INJECTION_FILTER_FAILED = 26;
	  public static final int INVALID_PARAMETER_NAME = 27;
	  public static final int INVALID_FILTER_SELECTION = 28;
	  public static final int INVALID_DB_SELECTION = 29;
	  public static final int INVALID_ICAP_HOST = 30;
	  public static final int INVALID_ICAP_PORT = 31;
	  public static final int INVALID_ICAP_SERVICE = 32;
	  public static final int ANTI_VIRUS_SCAN_FILTER_FAILED = 33;
	  /**
	   * Messages for the ICAP antivirus exchange. Most of these texts begin with a {0} placeholder
	   * that callers fill in before the message body.
	   */
	  public static final int AVSCAN_OPTIONS_REQUEST_FAILED = 50;
	  public static final int AVSCAN_SERVER_IGNORE_ALL = 51;
	  public static final int AVSCAN_MALICIOUS_CONTENT = 52;
	  public static final int AVSCAN_METHOD_UNRECOGNIZED = 53;
	  public static final int AVSCAN_SOCKET_NOTOPEN = 54;
	  public static final int AVSCAN_SERVICE_NOTFOUND = 55;
	  public static final int AVSCAN_STATUS_UNRECOGNIZED = 56;
	  public static final int AVSCAN_HEADER_ERROR = 57;
	  public static final int AVSCAN_STATUS_CODE_ERROR = 58;
	  /**
	   * Messages 34 to 41 cover checks and outcomes for the custom filter service.
	   */
	  public static final int INVALID_NODE = 34;
	  public static final int INVALID_NODE_TYPE = 35;
	  public static final int NOT_ADHERING_TO_SPEC = 36;
	  public static final int INVOKE_SERVICE_EXCEPTION = 37;
	  public static final int CUSTOM_FILTER_FAILED = 38;
	  public static final int CUSTOM_FILTER_INVALID_ACTION = 39;	  
	  public static final int CUSTOM_FILTER_ACTION_UNSUPPORTED = 40;	  
	  public static final int CUSTOM_SERVICE_INVOCATION_FAILED = 41;
	  
	  

	  /**
	   * Alert notification messages, in the 500 range. Their keys in contents start with
	   * "149.501".
	   */
	  public static final int ALERT_NOTIFIER_NOTIFICATION_ERROR = 501;
	  public static final int ALERT_NOTIFIER_INVOKE_ERROR = 502;
	  public static final int ALERT_NOTIFIER_NO_ALERT_OPTION_FOUND = 503;
	  public static final int ALERT_NOTIFIER_INVALID_SMTP_SERVER_CONFIGURATION = 504;
	  public static final int ALERT_NOTIFIER_SEND_NOTIFICATION_START = 505;
	  public static final int ALERT_NOTIFIER_INVALID_HOST_NAME = 507;
	  
	  /**
	   * Debug texts that report the global in-progress count after each change.
	   */
	  public static final int DOS_GLOBAL_INCREMENTED = 600;
	  public static final int DOS_GLOBAL_DECREMENTED = 601;

	  /**
	   * Its text is only "{0}", so whatever string the caller passes is logged unchanged.
	   */
	  public static final int DEBUG_MESSAGE = 9999;

	
	
	  /**
	   * Each row pairs a "149.N" key with its text. A constant with no row here has no text to
	   * look up, and a key that appears twice makes the lookup ambiguous.
	   */
	  static final Object[][] contents = 
	  { 
		  {"149.501", "Exception occurred while sending a notification for Enterprise Gateway rule \"{0}\": {1}."}, 
		  {"149.502", "Exception occurred while invoking \"{0}\": {1}."}, 
		  {"149.503", "Alert notification for Enterprise Gateway rule \"{0}\" was not sent. No alert options were found for the rule."}, 
		  {"149.504", "Alert notification for Enterprise Gateway rule \"{0}\" was not sent. SMTP server configuration is not valid."}, 
		  {"149.505", "Sending alert notification for Enterprise Gateway rule \"{0}\"."}, 
		  {"149.507", "Exception occurred while getting Host Name \"{0}\"."}, 
		  
		  
		  {"149.1", "Message size exceeded the limit of {0} MB."}, 
		  {"149.7", "Denial of Service by IP address limit was reached for IP address {0}."}, 
		  {"149.8", "IP address {0} is unblocked."}, 
		  {"149.9", "IP address {0} is blocked for a duration of {1} minutes."}, 
		  {"149.11", "Requests from IP address {0} have exceeded the maximum in-progress limit of {1}."}, 
		  {"149.14", "Requests from IP address {0} have exceeded the maximum request limit of {1} in {2} seconds."}, 
		  {"149.506", "Access denied for IP address {0}"}, 
		  {"149.13", "Global Denial of Service limits were reached: {0}."}, 
		  {"149.15", "Requests from all IP addresses will be blocked for a duration of {0} minutes."}, 
		  {"149.17", "Maximum in-progress limit of {0} has been exceeded."}, 
		  {"149.18", "Maximum requests limit of {0} in {1} seconds has been exceeded."}, 
		  
		  
		  {"149.2", "Enterprise Gateway rules processing has started on URL {0} and IP address {1} at time {2}."}, 
		  {"149.3", "Processing Enterprise Gateway rule \"{0}\"."}, 
		  {"149.4", "Processing Enterprise Gateway rule filter \"{0}\"."}, 
		  {"149.12", "Denial of Service clean-up task has executed."}, 
		  {"149.5", "A rule violation occurred for Enterprise Gateway rule \"{0}\" for filter \"{1}\": {2}."}, 
		  {"149.6", "A rule violation occurred for Enterprise Gateway rule \"{0}\"."}, 
		  {"149.16", "OAuth token is not present in the request header."},
		  {"149.19", "The header \"{0}\" is not present in the request header."},
		  {"149.20", "Mobile application version {0} is {1} {2} for application \"{3}\" and device type \"{4}\"."},
		  {"149.23", "greater than"}, 
		  {"149.22", "less than"}, 
		  {"149.21", "equal to"},
		  {"149.24", "not equal to"}, {"149.25", "Possible SQL injection threat for {0} database"}, 
		  {"149.26", "Possible SQL injection threat detected with the incoming payload."},
		  {"149.27", "Invalid parameter name {0}. Specify only $, _, and alphanumeric characters as part of parameter name."},
		  {"149.28", "Enable Database-Specific SQL Injection Protection or Standard SQL Injection Protection or both to enable SQL Injection Protection Filter."},
		  {"149.29", "Specify a valid database to enable Database-Specific SQL Injection Protection. Valid options are DB2, Oracle, SQL Server, or MySQL."},
		  {"149.30", "Please enter a valid ICAP host name/IP."},
		  {"149.31", "Invalid ICAP Port {0}."},
		  {"149.32", "Please enter a valid ICAP Service."},
		  {"149.33", "Incoming payload contains malicious content"},
		  {"149.34", "{0} is not a valid node for the custom filter service."},
		  {"149.35", "The node \"{0}\" does not exist or is not a valid service node for custom filter."},
		  {"149.36", ": Invalid service \"{0}\". The service should adhere to the specification \"{1}\""},
		  {"149.37", "Invalid user: {0}. The specified user must exist and should be assigned the appropriate ACL to invoke the service: {1}"},
		  {"149.38","Enterprise Gateway Server did not forward the request to the internal server because the custom filter service returned the value of the forwardRequest parameter as false."},
		  {"149.39","Custom filter \"{0}\" of Enterprise Gateway rule \"{1}\" is disabled because custom filter does not support alert action."},
		  {"149.40","Enterprise Gateway rule with an enabled custom filter supports only Deny Request and Alert action."},
		  {"149.41","Custom filter of Enterprise Gateway rule \"{0}\" executed service \"{1}\" as user \"{2}\" failed with \"{3}\"."},
		  {"149.50", "{0} Error occurred during processing the Antivirus filter . The OPTIONS request failed."},
		  {"149.51", "{0} Incoming payload not sent for scanning since ICAP server has indicated that nothing be sent."},
		  {"149.52", "{0} Incoming payload had malicious content as indicated by ICAP server's response."},
		  {"149.53", "{0} Method returned by ICAP server is not recognized. Method is {1}."},
		  {"149.54", "Could not open socket connection to ICAP server."},
		  {"149.55", "ICAP Service not found. "},
		  {"149.56", "{0} ICAP Server returned unrecognized status {1} for {2} method"},
		  {"149.57", "{0} Error in reading header from icap server response."},
		  {"149.58", "{0} Unrecognized or no status code in response header from icap server."},
		  
		  {"149.600", "Global in-progress request count incremented to: {0}"},
		  {"149.601", "Global in-progress request count decremented to: {0}"},
		  
		  
		  
		  {"149.9999", "{0}"} };

	  /**
	   * Takes no arguments, so the bundle can be created by reflection.
	   */
	  public EnterpriseGatewayMsgBundle()
	  {
	  }

	  public String getProdComponent()
	  {
	    return "S";
	  }

	  /**
	   * The returned 149 must match the prefix of every key in contents.
	   */
	  public int getFacility()
	  {
	    return 149;
	  }

	  /**
	   * Returns the shared static array itself rather than a copy, so any change a caller makes to
	   * it is seen by every user of the class.
	   */
	  public Object[][] getContents()
	  {
	    return contents;
	  }
}
