/*
 * Maps the numbered log and error codes of the Common Messaging subsystem to their English message
 * text. Integer codes in the logging groups become keys of the form "173.<code>" by joining the
 * facility number, a dot and the code. User error codes are held as bare numeric strings and used
 * as keys directly. The contents table pairs each key with a message whose numbered placeholders
 * such as {0} are filled from arguments given when the message is formatted, so a caller's
 * arguments must follow each message's placeholder order. getFacility and getProdComponent return
 * the facility number and a one-letter component code, and getContents hands out the shared table.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Subclass of B2BListResourceBundle that supplies this subsystem's rows through getContents; it
 * holds no state beyond its static constants and the table.
 */
public class CommonMessagingBundle extends B2BListResourceBundle {
	
	// Facility code
	public static final int FAC = 173;

	// Start at 0 / Integer+1 will be assigned to next entry
	//
	public static final int STARTED = 0;
	/**
	 * Each code in this chain is one more than the one before it, so STARTED through NSNODE_ADD
	 * run from 0 to 9. The table's first ten rows use the literal suffixes .0 to .9 rather than
	 * these names, so inserting or reordering a constant here moves its value away from the row
	 * that carries its text.
	 */
	public static final int SHUTDOWN = STARTED + 1;
	public static final int ERROR_LOADING_CONFIG = SHUTDOWN + 1;
	public static final int CONFIG_FILE_NOT_FOUND = ERROR_LOADING_CONFIG + 1;
	/**
	 * Value 4, whose row takes two arguments, the file name as {0} and the cause as {1}. Value 5,
	 * the next code, takes only the file name because its text already states that the file was
	 * not found.
	 */
	public static final int UNABLE_TO_LOAD_CONFIG = CONFIG_FILE_NOT_FOUND + 1;
	public static final int UNABLE_TO_LOAD_CONFIG_FNF = UNABLE_TO_LOAD_CONFIG + 1;
	public static final int NO_DATA_IN_CONFIG = UNABLE_TO_LOAD_CONFIG_FNF + 1;
	public static final int UNABLE_TO_LOAD_ALIAS_CONFIG = NO_DATA_IN_CONFIG + 1;
	/**
	 * Value 8; its text uses {1} twice, so three arguments are needed: the alias, the package it
	 * is persisted in, and the configured package name.
	 */
	public static final int MISMATCHED_PACKAGE_NAME = UNABLE_TO_LOAD_ALIAS_CONFIG +1;

	
	/**
	 * Value 9 and the last chained code. The next group starts at the fixed value 20, so ten more
	 * chained entries would reach 19 and an eleventh would reach 20, clashing with
	 * ERROR_STARTING_CONNECTION_ALIAS and producing a second "173.20" key.
	 */
	public static final int NSNODE_ADD = MISMATCHED_PACKAGE_NAME + 1;
	
	/**
	 * From here on, codes are fixed literals rather than chained. For example,
	 * CONNECTION_ALIAS_STARTED is 22, and Integer.toString(FAC) + "." + 22 yields the key
	 * "173.22".
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS = 20;
	public static final int CONNECTION_ALIAS_STOPPED = 21;
	public static final int CONNECTION_ALIAS_STARTED = 22;
	/**
	 * Its row takes the alias as {0} and the failure reported by the MQTT provider as {1}.
	 */
	public static final int CONNECTION_ALIAS_EXCEPTION = 23;
	public static final int CONNECTION_ALIAS_CLOSE_FAILURE = 24;
	public static final int REGISTERING_NEW_ALIAS = 25;

	/**
	 * Codes 30 and 31 cover the Last-Will message. The first takes only the alias; the second also
	 * takes the publish failure as {1}.
	 */
	public static final int WILL_NOT_SET_MISSING_TOPIC = 30;
	public static final int PUBLISH_LASTWILLTESTAMENT_FAILED = 31;

	/**
	 * CSQ codes 40 to 42. Code 41 takes only the cause as {0}, with no alias, because its text
	 * states that the failure affects every connection alias.
	 */
	public static final int UNABLE_TO_DESTROY_CSQ = 40;
	public static final int UNABLE_TO_START_CSQ_FACTORY = 41;
	public static final int ERROR_SHUTTING_DOWN_CSQ_FAC = 42;
	
	/**
	 * Codes 50 and 51 take three arguments: the component that failed as {0}, the handle as {1}
	 * and the exception as {2}. Code 52 takes only the handle as {0}.
	 */
	public static final int UM_BA_PWD_SAVE_EXCEP = 50;
	public static final int UM_BA_PWD_RET_EXCEP = 51;
	public static final int UM_BA_NO_PWD_RET = 52;

	// Resource Monitor
	public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK = 72;
	/**
	 * Resource monitor codes run from 72 to 78. Codes 76 and 78 add the exception as {1} after the
	 * service or trigger name in {0}.
	 */
	public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER = 73;
	public static final int RESOURCE_MONITOR_MONITORING_TRIGGER = 74;
	/**
	 * Its row takes the invoked service as {0} and the resource status as {1}, which the text
	 * shows inside quotation marks.
	 */
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE = 75;
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION = 76;
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER= 77;	
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION = 78;

	
	/**
	 * Opens the trigger range that runs from 200 to 255. Its row takes the trigger as {0} and the
	 * reason the execution task could not start as {1}.
	 */
	public static final int COULD_NOT_START_EXECUTION_TASK = 200;
	
	// Trigger Messages
	//
	public static final int PREPROCESSING_FAILURE = 201;
	/**
	 * Needs four arguments in this order: the trigger, the message, the cause, and the shouldAck
	 * value shown as {3}. Codes 201 and 203 take two and three arguments respectively.
	 */
	public static final int PROCESSING_FAILURE = 202;
	public static final int POSTPROCESSING_FAILURE = 203;
	
	public static final int STARTING_ALL_TRIGGERS = 204;
	public static final int UNABLE_TO_START_TRIGGER = 205;
	public static final int STOPPING_ALL_TRIGGERS = 206;
	/**
	 * {1} is a number of seconds, printed inside parentheses after the phrase "allotted time".
	 */
	public static final int FORCING_TRIGGER_TO_STOP = 207;
	public static final int TRIGGER_STOPPING_BC_ERROR = 208;
	
	public static final int TRIGGER_STARTED = 209;
	public static final int TRIGGER_STOPPED = 210;
	public static final int TRIGGER_SUSPENDED = 211;
	public static final int TRIGGER_RESUMED = 212;
	
	public static final int TRIGGER_NO_SERVICE_FOUND = 213;
	public static final int DECODING_FAILURE = 214;
	
	/**
	 * Value 215 falls inside the trigger numbering although it reports a connection alias. Its
	 * three arguments are the alias, the reconnect interval in seconds and the cause.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY = 215;
	
	// FailedTriggerMonitor
	//
	public static final int SCHEDULE_FAILED_TRIGGER_MONITOR = 216;
	/**
	 * Takes four arguments: the retry count, the retry interval in seconds, the done state and the
	 * cancel state.
	 */
	public static final int SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS = 217;
	public static final int CANCEL_FAILED_TRIGGER_MONITOR = 218;
	/**
	 * {1} is the current attempt and {2} the total. For example, the arguments ("a", 2, 5) produce
	 * the text "Retry attempt = 2 of 5".
	 */
	public static final int EXECUTE_FAILED_TRIGGER_MONITOR = 219;
	public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_ALIAS = 220;
	public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_TRIGGERS_STARTED = 221;
	public static final int FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART = 222;
	public static final int FAILED_TRIGGER_MONITOR_SUCCEEDED = 223;
	public static final int FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED = 224;
	
	public static final int LISTENER_STOPPING = 225;
	public static final int LISTENER_STOPPED = 226;
	
	public static final int UNREGISTER_TRIGGER_FAILED = 227;
	public static final int UNABLE_TO_REGISTER_TRIGGER = 228;
	
	public static final int UNSUBSCRIBED = 229;
	public static final int UNABLE_TO_UNSUBSCRIBE = 230;
	
	/**
	 * Value 231 ends the run of codes from 200 to 231; codes 232 to 249 are unused, and the
	 * hot-deployment codes start at 250.
	 */
	public static final int TRIGGER_ALREADY_RUNNING_WARNING = 231;
	
	public static final int SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START = 250;
	/**
	 * Codes 251 and 252 share word-for-word identical text, so the two cases can be told apart
	 * only by their keys, "173.251" and "173.252".
	 */
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END = 251;
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL = 252;
	public static final int REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT = 253;
	public static final int UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT = 254;
	/**
	 * Unlike the other hot-deployment codes, this one takes the exception as {0} and the trigger
	 * as {1}, so callers must pass the arguments in that reversed order.
	 */
	public static final int EXCEPTION_DURING_HOT_DEPLOYMENT = 255;

	/**
	 * The text for 998 is the bare placeholder "{0}", so the first argument becomes the whole
	 * message under the key "173.998". Code 999 wraps its argument in a fixed prefix instead.
	 */
	public static final int LOG_MSG = 998;
	public static final int LOG_UNEXPECTED_ERROR = 999;
	
	// User Error Messages
	public static final String MISSING_REQUIRED_PARAMETER = Integer.toString(9001);
	/**
	 * User error codes are strings made by Integer.toString and used as keys without the facility
	 * prefix. For example, this one is the key "9002", not "173.9002", so its row's key is the
	 * constant itself rather than a joined string.
	 */
	public static final String INVALID_PARAMETER = Integer.toString(9002);	
	public static final String NO_ALIAS_FOUND = Integer.toString(9003);
	public static final String CONNECTION_ALIAS_ALREADY_EXISTS = Integer.toString(9004);
	/**
	 * Its row sits at the very end of the table, apart from codes 9001 to 9004.
	 */
	public static final String CANNOT_CHANGE_ENABLED_ALIAS = Integer.toString(9005);

	public static final String UM_BA_NO_USER_PWD_FND = Integer.toString(9010);
	public static final String UM_SSL_NO_KS_OR_TS_FND = Integer.toString(9011);
	/**
	 * Codes 9010 to 9013 take no arguments. Code 9014, the next one, takes the key alias as {0}
	 * and the keystore alias as {1}.
	 */
	public static final String UM_SSL_NO_KEY_ALIAS_FND = Integer.toString(9012);
	public static final String UM_SSL_NO_KS_FOR_KEY = Integer.toString(9013);
	public static final String UM_SSL_INVALID_KEY_ALIAS = Integer.toString(9014);

	public static final String UNABLE_TO_PUBLISH= Integer.toString(9020);
	public static final String UNABLE_TO_PUBLISH_ALIAS_NOT_RUNNING = Integer.toString(9021);
	public static final String UNABLE_TO_PUBLISH_MISSING_INPUT = Integer.toString(9022);
	/**
	 * Takes only the alias as {0}; unlike 9020, it has no cause argument.
	 */
	public static final String UNABLE_TO_PUBLISH_PROVIDER_UNAVAILABLE = Integer.toString(9023);

	public static final String CANNOT_POP_CSQ_WHILE_ACTIVE = Integer.toString(9025);
	public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE = Integer.toString(9026);
	public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE = Integer.toString(9027);

	/**
	 * Takes the trigger name as {0}.
	 */
	public static final String CANNOT_ACK_BC_LISTENER_NULL = Integer.toString(9031);

	public static final String INVALID_TRIGGER_MISSING_PARAMETER = Integer.toString(9200);
	public static final String INVALID_TRIGGER_MISSING_SERVICE = Integer.toString(9201);
	
	/**
	 * Codes 9998 and 9999 are declared between the 92xx and 90xx groups. Only the numeric values,
	 * not the order of declaration, decide the keys.
	 */
	public static final String TRIGGER_UNEXPECTED_ERROR = Integer.toString(9998);
	public static final String UNEXPECTED_ERROR = Integer.toString(9999);
	
	/**
	 * Validation codes 9060 to 9072. Most of their rows take no argument; only 9066, 9071 and 9072
	 * take a name as {0}.
	 */
	public static final String CLIENTID_INVALID_FORMAT = Integer.toString(9060);
	public static final String CONN_TIMEOUT_INVALID = Integer.toString(9061);
	public static final String KEEPALIVE_TIMEOUT_INVALID = Integer.toString(9062);
	/**
	 * The rows for 9063 and 9064 appear in swapped order in the table, but each is still paired
	 * with its own constant as its key.
	 */
	public static final String WILL_QOS_MISSING = Integer.toString(9063);
	public static final String WILL_TOPIC_MISSING = Integer.toString(9064);
	public static final String HOST_URI_INVALID = Integer.toString(9065);
	public static final String PKG_NOT_PRESENT = Integer.toString(9066);
	public static final String TRUSTSTORE_NOT_PRESENT_WITH_SSL = Integer.toString(9067);
	public static final String KEYALIAS_NOT_PRESENT_WITH_KEYSTORE = Integer.toString(9068);
	public static final String HOST_URI_WITH_SSL = Integer.toString(9069);
	public static final String USESSL_IF_HOST_SSL = Integer.toString(9070);
	public static final String INVALID_TRUSTSTOREALIAS = Integer.toString(9071);
	public static final String INVALID_KEYSTOREALIAS = Integer.toString(9072);

	
	/**
	 * Returns the same one-letter string "S" on every call.
	 */
	public String getProdComponent() {
		return "S";
	}

	/**
	 * The facility number reported here and the "173" prefix of every integer-coded key both come
	 * from FAC. Changing FAC to 174 would turn "173.22" into "174.22" but would leave the bare
	 * 90xx keys unchanged.
	 */
	public int getFacility() {
		return FAC;
	}

	/**
	 * Returns the static array itself on every call, not a copy, so a change made through the
	 * returned array would alter the text seen by every later call.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row is a pair of key and message text, built once when the class is initialized. Every
	 * code constant above has exactly one row here. Integer codes join FAC, a dot and the code,
	 * while user error codes use their string constant unchanged. Escaped quotation marks inside
	 * the text are ordinary Java string escapes.
	 */
	static final Object[][] contents = {
		{Integer.toString(FAC) + ".0", "Common Messaging subsystem started"},
		{Integer.toString(FAC) + ".1", "Common Messaging subsystem shutdown completed"},
		{Integer.toString(FAC) + ".2", "An error occurred while loading Common Messaging configuration file: {0}"},
		{Integer.toString(FAC) + ".3", "Common Messaging configuration file not found: {0}"},
		{Integer.toString(FAC) + ".4", "Unable to load Common Messaging configuration file \"{0}\": {1}"},
		{Integer.toString(FAC) + ".5", "Unable to load Common Messaging configuration file \"{0}\": File not found."},
		{Integer.toString(FAC) + ".6", "Configuration file \"commonmessaging.cnf\" contains no configuration data."},
		{Integer.toString(FAC) + ".7", "Unable to load configuration for connection alias {0}: {1}"},
		{Integer.toString(FAC) + ".8", "Connection alias {0} is persisted within package {1}, but it is configured to use package name {2}. The package name will be changed to {1}."},

		{Integer.toString(FAC) + ".9", "Adding ns node {0}."},

		{Integer.toString(FAC) + "." + ERROR_STARTING_CONNECTION_ALIAS, "Unable to start connection alias {0}: {1}"},
		{Integer.toString(FAC) + "." + CONNECTION_ALIAS_STOPPED, "Connection alias {0} stopped"},
		{Integer.toString(FAC) + "." + CONNECTION_ALIAS_STARTED, "Connection alias {0} started"},
		{Integer.toString(FAC) + "." + CONNECTION_ALIAS_EXCEPTION, "The MQTT provider has reported a connection failure to connection alias {0}: {1}"},
		{Integer.toString(FAC) + "." + CONNECTION_ALIAS_CLOSE_FAILURE, "Connection alias {0} failed to close its client connection: {1}"},
		{Integer.toString(FAC) + "." + REGISTERING_NEW_ALIAS, "Registering connection alias {0}"},
		
		
		{Integer.toString(FAC) + "." + WILL_NOT_SET_MISSING_TOPIC, "Connection alias {0} is not setting Last-Will because no Last-Will topic is not configured."},
		{Integer.toString(FAC) + "." + PUBLISH_LASTWILLTESTAMENT_FAILED, "Connection alias {0} failed to publish Last-Will Testament message: {1}"},

		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_SCHEDULED_NEW_TASK, "Trigger Resource Monitor scheduled new system task."},
		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_RESUMED_LAST_TRIGGER, "Trigger Resource Monitor has resumed the last trigger. Its system task will now be canceled."},
		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_MONITORING_TRIGGER, "Trigger Resource Monitor is now monitoring the resource availability of trigger {0}."},
		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_CHECKING_RESOURCE, "Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"."},
		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION, "Trigger Resource Monitor received an exception while invoking service {0}: {1}"},
		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_RESUMED_TRIGGER, "Trigger Resource Monitor has resumed trigger {0}."},
		{Integer.toString(FAC) + "." + RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION, "Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}"},
		
		{Integer.toString(FAC) + "." + UNABLE_TO_DESTROY_CSQ, "Unable to destroy CSQ for connection alias {0}: {1}"},
		{Integer.toString(FAC) + "." + UNABLE_TO_START_CSQ_FACTORY, "Unable to start CSQ. The CSQ feature will not be functional for any connection aliases: {0}"},
		{Integer.toString(FAC) + "." + ERROR_SHUTTING_DOWN_CSQ_FAC, "Error shutting down CSQ: {0}"},
		
		{Integer.toString(FAC) + "." + UM_BA_PWD_SAVE_EXCEP, "{0} failed to save password for handle {1}. Exception: {2}"},
		{Integer.toString(FAC) + "." + UM_BA_PWD_RET_EXCEP, "{0} failed to retrieve password for handle {1}. Exception: {2} "},
		{Integer.toString(FAC) + "." + UM_BA_NO_PWD_RET, "No password was retrieved for handle {0}."},
		
		{Integer.toString(FAC) + "." + COULD_NOT_START_EXECUTION_TASK, "Trigger {0} was unable to process message: Unable to start internal trigger Execution Task: {1}"},

		{Integer.toString(FAC) + "." + PREPROCESSING_FAILURE, "Trigger {0} preprocessing failed: {1}"},
		{Integer.toString(FAC) + "." + PROCESSING_FAILURE, "Trigger {0} processing failed for message {1}: {2} (shouldAck = {3})"},
		{Integer.toString(FAC) + "." + POSTPROCESSING_FAILURE, "Trigger {0} post-processing failed for message {1}: {2}"},
		
		{Integer.toString(FAC) + "." + STARTING_ALL_TRIGGERS, "Starting all triggers associated with connection alias {0}."},
		{Integer.toString(FAC) + "." + UNABLE_TO_START_TRIGGER, "Unable to start trigger {0}: {1}"},
		{Integer.toString(FAC) + "." + STOPPING_ALL_TRIGGERS, "Stopping all triggers associated with connection alias {0}."},
		{Integer.toString(FAC) + "." + FORCING_TRIGGER_TO_STOP, "Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown."},
		{Integer.toString(FAC) + "." + TRIGGER_STOPPING_BC_ERROR, "Trigger {0} is shutting down because of exception: {1}"},

		{Integer.toString(FAC) + "." + TRIGGER_STARTED, "Trigger {0} started."},
		{Integer.toString(FAC) + "." + TRIGGER_STOPPED, "Trigger {0} stopped."},
		{Integer.toString(FAC) + "." + TRIGGER_SUSPENDED, "Trigger {0} suspended."},
		{Integer.toString(FAC) + "." + TRIGGER_RESUMED, "Trigger {0} resumed."},

		{Integer.toString(FAC) + "." + TRIGGER_NO_SERVICE_FOUND, "Trigger {0} rejecting message {1}. No service found."},
		{Integer.toString(FAC) + "." + DECODING_FAILURE, "Trigger {0} failed because of message decoding exception: {1}. Message has been acknowledged to messaging provider."},
		{Integer.toString(FAC) + "." + ERROR_STARTING_CONNECTION_ALIAS_RETRY, "Unable to start connection alias {0}. The connection alias will attempt to reconnect every {1} seconds: {2}"},
	
		{Integer.toString(FAC) + "." + SCHEDULE_FAILED_TRIGGER_MONITOR, "Scheduling FailedTriggerMonitor for alias {0}."},
		{Integer.toString(FAC) + "." + SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS, "Scheduling FailedTriggerMonitor: retry count = {0}, retry interval = {1} seconds, doneState = {2}, cancelState = {3}]"},
		{Integer.toString(FAC) + "." + CANCEL_FAILED_TRIGGER_MONITOR, "Connection alias {0} cancelling FailedTriggerMonitor"},
		{Integer.toString(FAC) + "." + EXECUTE_FAILED_TRIGGER_MONITOR, "Connection alias {0} executing FailedTriggerMonitor [Retry attempt = {1} of {2}]"},
		{Integer.toString(FAC) + "." + STOPPING_FAILED_TRIGGER_MONITOR_BC_ALIAS, "Connection alias {0} stopping FailedTriggerMonitor because the connection alias is disabled."},
		{Integer.toString(FAC) + "." + STOPPING_FAILED_TRIGGER_MONITOR_BC_TRIGGERS_STARTED, "Connection alias {0} stopping FailedTriggerMonitor because all failed triggers have been started."},
		{Integer.toString(FAC) + "." + FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART, "Connection alias {0} attempting to restart failed triggers."},
		{Integer.toString(FAC) + "." + FAILED_TRIGGER_MONITOR_SUCCEEDED, "Connection alias {0} successfully started all failed triggers"},
		{Integer.toString(FAC) + "." + FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED, "Connection alias {0} was unable to start all failed triggers"},
		
		{Integer.toString(FAC) + "." + LISTENER_STOPPING, "Stopping Listener for trigger {0}. Status = {1}"},
		{Integer.toString(FAC) + "." + LISTENER_STOPPED, "Listener stopped for trigger {0}. Status = {1}"},

		{Integer.toString(FAC) + "." + UNREGISTER_TRIGGER_FAILED, "Unable to unregister trigger {0}: {1}"},
		{Integer.toString(FAC) + "." + UNABLE_TO_REGISTER_TRIGGER, "Unable to register trigger {0}: {1}"},

		{Integer.toString(FAC) + "." + UNSUBSCRIBED, "Trigger {0} unsubscribed from topic {1}"},
		{Integer.toString(FAC) + "." + UNABLE_TO_UNSUBSCRIBE, "Trigger {0} failed to unsubscribe from topic {1}: {2}"},

		{Integer.toString(FAC) + "." + TRIGGER_ALREADY_RUNNING_WARNING, "Cannot start trigger {0} because an instance of the trigger's consumer is: {1}"},
		
		{Integer.toString(FAC) + "." + SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START, "Suspending trigger {0} as the dependent package is under Hot Deployment"},
		{Integer.toString(FAC) + "." + RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END, "Resuming trigger {0} as the Hot Deployment of dependent package ended"},
		{Integer.toString(FAC) + "." + RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL, "Resuming trigger {0} as the Hot Deployment of dependent package ended"},
		{Integer.toString(FAC) + "." + REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT, "Registering trigger {0} for updates on Hot Deployment of dependent package"},
		{Integer.toString(FAC) + "." + UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT, "Unregistering trigger {0} for updates on Hot Deployment of dependent package"},
		{Integer.toString(FAC) + "." + EXCEPTION_DURING_HOT_DEPLOYMENT, "Exception {0} occured while handling Hot Deployment notification for trigger {1}"},

		{Integer.toString(FAC) + "." + LOG_MSG, "{0}"},
		{Integer.toString(FAC) + "." + LOG_UNEXPECTED_ERROR, "Common Messaging Unexpected Error: {0}"},

		// Error Text
		{MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}."},
		{INVALID_PARAMETER, "Illegal value for parameter: {0}. Value = {1}."},		
		{NO_ALIAS_FOUND, "No connection alias found with name {0}"},
		{CONNECTION_ALIAS_ALREADY_EXISTS, "Connection alias name {0} already exists."},
		
		{UM_BA_NO_USER_PWD_FND, "Username and password cannot be blank when \"Username/Password\" is selected as the client authentication type."},
		{UM_SSL_NO_KS_OR_TS_FND, "When Client Authentication is set to Certificate Based , Truststore Alias and/or Keystore Alias must be provided."},
		{UM_SSL_NO_KEY_ALIAS_FND, "Key Alias cannot be blank when Client Authentication is set to Certificate Based and a Keystore Alias is provided."},
		{UM_SSL_NO_KS_FOR_KEY, "Keystore Alias must be specified if Key Alias is specified."},
		{UM_SSL_INVALID_KEY_ALIAS, "Key Alias {0} not found in the specified Keystore Alias {1}."},

		{UNABLE_TO_PUBLISH, "Unable to publish message using connection alias {0}: {1}"},
		{UNABLE_TO_PUBLISH_ALIAS_NOT_RUNNING, "Unable to publish message using connection alias {0} because connection alias is not running."},
		{UNABLE_TO_PUBLISH_MISSING_INPUT, "Unable to publish message using alias {0} because required input is missing: {1}"},
		{UNABLE_TO_PUBLISH_PROVIDER_UNAVAILABLE, "Connection alias {0} is not connected."},

		{CANNOT_POP_CSQ_WHILE_ACTIVE, "Can not pop message from CSQ while the connection is active."},
		{CANNOT_PEEK_CSQ_WHILE_ACTIVE, "Can not peek at message of CSQ while the connection is active."},
		{CANNOT_CLEAR_CSQ_WHILE_ACTIVE, "Can not clear the CSQ while the connection is active."},
		
		{CANNOT_ACK_BC_LISTENER_NULL, "Trigger {0} cannot acknowledge message because listener is not running."},

		{INVALID_TRIGGER_MISSING_PARAMETER, "Trigger is missing required parameter: {0}"},
		{INVALID_TRIGGER_MISSING_SERVICE, "The specified service does not exist: {0}"},
		{TRIGGER_UNEXPECTED_ERROR, "Trigger {0} experienced an unexpected error: {1}"},
		
		{UNEXPECTED_ERROR, "Common Messaging subsystem experienced an unexpected error: {0}"},
		
		{CLIENTID_INVALID_FORMAT, "Connection Client ID must contain only letters, digits, underscores and dollar characters; and it must start with a letter."},
		{CONN_TIMEOUT_INVALID, "Connection Timeout must be a positive integer or 0."},
		{KEEPALIVE_TIMEOUT_INVALID, "Connection Keep Alive must be a positive integer or 0."},
		{WILL_TOPIC_MISSING, "Last-Will Topic must be specified if Last-Will is enabled"},
		{WILL_QOS_MISSING, "Last-Will QOS must be specified if Last-Will is enabled"},
		{HOST_URI_INVALID, "Host URI must start with \"tcp://\", \"ssl://\" or \"local://\"."},
		{PKG_NOT_PRESENT, "Package {0} does not exists on server."},
		{TRUSTSTORE_NOT_PRESENT_WITH_SSL, "Truststore alias is mandatory with ssl communication."},
		{KEYALIAS_NOT_PRESENT_WITH_KEYSTORE, "Key Alias is a required field if Keystore alias is entered."},
		{HOST_URI_WITH_SSL, "Host uri must start with ssl:// if Use SSL is Yes."},
		{USESSL_IF_HOST_SSL, "Use SSL must be Yes if host uri starts with ssl://."},
		
		{INVALID_TRUSTSTOREALIAS, "Truststore alias {0} not found in Integration Server truststore aliases."},
		{INVALID_KEYSTOREALIAS, "Keystore alias {0} not found in Integration Server keystore aliases."},		

		{CANNOT_CHANGE_ENABLED_ALIAS, "Cannot modify MQTT connection aliases that are enabled."}

	};
	
}
