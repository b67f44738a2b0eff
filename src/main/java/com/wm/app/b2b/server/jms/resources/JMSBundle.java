/*
 * Supplies the message texts of the JMS subsystem as a B2BListResourceBundle, keyed by numeric
 * message codes. Integer codes name logged messages, and their key is the facility number, a dot
 * and the code, so JMS_STARTED becomes "134.0". String codes such as "9001" name error texts and
 * are used as keys with no facility part. getFacility reports the same facility number to the
 * superclass, and getContents returns one static table of key and text pairs. The texts hold
 * numbered placeholders such as {0} and {1}, so the arguments at each use must follow the order
 * the text expects.
 */
package com.wm.app.b2b.server.jms.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Holds only constants, one static table and three overrides that return fixed values. No instance
 * state exists, so every instance of the bundle returns the same contents array and the same
 * facility.
 */
public class JMSBundle extends B2BListResourceBundle {
	/**
	 * Facility number returned by getFacility and placed in front of every integer-coded key. The
	 * key is built by string concatenation, so 134 + "." + 5 gives "134.5". Changing this value
	 * renames every integer-coded key at once, while String-coded keys such as "9001" carry no
	 * facility part and would not change.
	 */
	private static final int FAC = 134;

	/**
	 * Integer codes serve as key suffixes, not array positions. Each table row names its own key,
	 * so the values need not be consecutive: 91 is followed by 94, and the list later jumps to
	 * 128, 501, 998 and 400. Each value is a compile-time constant that classes using it copy in
	 * when they are compiled, so renumbering a code also requires recompiling those classes.
	 */
	public static final int JMS_STARTED 							= 0;
	/**
	 * Its table key is "134.1". The text has no placeholder, so it is logged with no arguments, as
	 * is JMS_STARTED.
	 */
	public static final int JMS_SHUTDOWN 							= 1;
	/**
	 * Its text takes one argument, {0}, which holds the reason the thread pool maximum could not
	 * be set.
	 */
	public static final int UNABLE_TO_SET_THREAD_MAX 				= 2;
	public static final int ERROR_LOADING_JMS_CONFIG				= 3;
	/**
	 * This code and the next take the alias name as {0} and the cause as {1}. The _DISABLING
	 * variant also states that the alias is now disabled. ERROR_STARTING_CONNECTION_ALIAS_RETRY
	 * (94) covers the case where the server keeps retrying instead.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS			= 4;
	public static final int ERROR_STARTING_CONNECTION_ALIAS_DISABLING = 5;
	/**
	 * Argument order is property first and alias second: {0} is the missing JNDI property name and
	 * {1} is the connection alias that is being disabled.
	 */
	public static final int JNDI_NOT_FOUND							= 6;
	public static final int CONNECTION_ALIAS_STARTED				= 7;
	/**
	 * Takes three arguments in this order: the consumer kind, the consumer name and the trigger
	 * name. For example, the arguments ("Serial", "c1", "t1") produce "Creating Serial Consumer c1
	 * for trigger t1".
	 */
	public static final int CREATING_CONSUMER						= 8;
	/**
	 * Takes the missing file name as {0}. UNABLE_TO_LOAD_JMS_CONFIG_FNF (12) reports a similar
	 * case but wraps the name in quotes and adds a fixed "File not found." tail.
	 */
	public static final int JMS_CONFIG_FILE_NOT_FOUND				= 9;
	/**
	 * Takes no arguments. The text says a default connection alias is being created, so it should
	 * only be logged on the path that actually creates that alias.
	 */
	public static final int JMS_NOT_CONFIGURED						= 10;
	/**
	 * Takes two arguments, the file name and the cause. Its _FNF sibling (12) takes only the file
	 * name.
	 */
	public static final int UNABLE_TO_LOAD_JMS_CONFIG				= 11;
	public static final int UNABLE_TO_LOAD_JMS_CONFIG_FNF			= 12;
	public static final int REGISTERING_NEW_ALIAS					= 13;
	/**
	 * The file name "jms.cnf" is fixed in the text rather than supplied as a placeholder, so no
	 * argument is passed.
	 */
	public static final int NO_DATA_IN_JMS_CONFIG					= 14;
	public static final int UNABLE_TO_LOAD_ALIAS_CONFIG				= 15;
	/**
	 * {0} is the connection name and {1} is the error. In the output, the connection name appears
	 * inside quotes.
	 */
	public static final int JMS_CONNECTION_ERROR					= 16;
	public static final int UNABLE_TO_DESTROY_CSQ					= 17;
	public static final int UNABLE_TO_PING_JNDI						= 18;
	/**
	 * Takes one argument, the cause. The text says the CSQ feature will not work for any alias, so
	 * the code applies to the shared factory, not to a single connection.
	 */
	public static final int UNABLE_TO_START_CSQ_FACTORY				= 19;
	public static final int ERROR_PINGING_JMS						= 20;
	public static final int ERROR_DELISTING_RESOURCE				= 21;
	public static final int ERROR_CLOSING_JMS_SESSION				= 22;
	public static final int ERROR_SHUTTING_DOWN_CSQ_FAC				= 23;
	/**
	 * Dispatcher messages 24 to 32 start with the dispatcher name as {0} when they take arguments.
	 * This one adds the cause as {1} and states that the dispatcher stops.
	 */
	public static final int CSQ_UNABLE_TO_RETRIEVE_PRODUCER			= 24;
	public static final int CSQ_DISPATCHER_FAILURE					= 25;
	/**
	 * Takes four arguments: dispatcher name, destination, retry count and cause. With ("d1", "Q",
	 * 3, err), the output reads: CSQ Dispatcher "d1" was unable to send message to "Q" after 3
	 * retries: err. The plain CSQ_UNABLE_TO_SEND (27) drops the retry count and so takes three
	 * arguments.
	 */
	public static final int CSQ_UNABLE_TO_SEND_AFTER_RETRY			= 26;
	public static final int CSQ_UNABLE_TO_SEND						= 27;
	/**
	 * Paired with CSQ_OOM_DURING_ACK_SUCCESS (29). The text says two retries follow, and the
	 * _SUCCESS text has no placeholder. The send pair 31 and 32 works the same way, but 31 takes
	 * no CSQ name.
	 */
	public static final int CSQ_OOM_DURING_ACK						= 28;
	public static final int CSQ_OOM_DURING_ACK_SUCCESS				= 29;
	public static final int CSQ_UNABLE_TO_ACK						= 30;
	public static final int CSQ_OOM_DURING_SEND						= 31;
	public static final int CSQ_OOM_DURING_SEND_SUCCESS				= 32;
	/**
	 * METADATA_NOT_FOUND takes only the alias. The _EX variant (34) adds the cause as {1} for when
	 * an exception is available.
	 */
	public static final int METADATA_NOT_FOUND						= 33;
	public static final int METADATA_NOT_FOUND_EX					= 34;
	/**
	 * Takes the alias name as {0}. The stored text begins with a space, which is kept as written.
	 */
	public static final int UNSUPPORTED_PROVIDER					= 35;
	/**
	 * Serial trace codes 36 to 38 start with "[TRACE]:" and take the trigger as {0} and the
	 * consumer as {1}. PROCESSING_MSG adds the message count as {2}.
	 */
	public static final int SERIAL_CONSUMER_ACTIVE					= 36;
	public static final int SERIAL_CONSUMER_INACTIVE				= 37;
	public static final int SERIAL_CONSUMER_PROCESSING_MSG			= 38;
	/**
	 * Takes the consumer as {0} and the exception text as {1}. CONSUMER_OUT_OF_MEMORY (40) takes
	 * only the consumer.
	 */
	public static final int CONSUMER_ILLEGAL_STATE_EX				= 39;
	public static final int CONSUMER_OUT_OF_MEMORY					= 40;
	/**
	 * The three trigger failure stages, pre-processing (41), processing (42) and post-processing
	 * (43), all take the trigger name and then the cause.
	 */
	public static final int PREPROCESSING_FAILURE					= 41;
	public static final int PROCESSING_FAILURE						= 42;
	public static final int POSTPROCESSING_FAILURE					= 43;
	public static final int UNABLE_TO_SETUP_JMS_REPLYTO_CONTEXT		= 44;
	/**
	 * This code and RECOVERED_MESSAGES (46) take only the trigger name.
	 * JMS_TRIGGER_AUTO_ACKNOWLEDGE_MESSAGES (95) is a third variant, stating that the messages
	 * were both received and acknowledged.
	 */
	public static final int ACKNOWLEDGED_MESSAGES					= 45;
	public static final int RECOVERED_MESSAGES						= 46;
	/**
	 * Concurrent trace codes 47 to 49 take four arguments: trigger, consumer, session, then either
	 * the number of sessions still available or, for PROCESSING_MSG, the message count.
	 */
	public static final int CONCURRENT_CONSUMER_ACTIVE				= 47;
	public static final int CONCURRENT_CONSUMER_INACTIVE			= 48;
	public static final int CONCURRENT_CONSUMER_PROCESSING_MSG		= 49;
	/**
	 * Takes the trigger, the old value and the new value in that order. With ("t1", 5, 10), the
	 * output reads: Changing the Maximum Threads setting for JMS trigger t1 from 5 to 10.
	 */
	public static final int CHANGING_MAXIMUM_THREADS_SETTING		= 50;
	/**
	 * Takes the pool's thread maximum as {0}.
	 */
	public static final int CREATED_JMS_TRIGGER_THREAD_POOL			= 51;
	/**
	 * This code and STOPPING_ALL_TRIGGERS (54) take only the connection alias name.
	 */
	public static final int STARTING_ALL_TRIGGERS					= 52;
	public static final int UNABLE_TO_START_TRIGGER					= 53;
	public static final int STOPPING_ALL_TRIGGERS					= 54;
	public static final int STARTING_TX_FOR_TRIGGER					= 55;
	public static final int ERROR_CLOSING_CONNECTION_HANDLE			= 56;
	/**
	 * {1} is a time in seconds, as the text states. A caller holding milliseconds must convert
	 * first, or the log will overstate the wait by a factor of 1000.
	 */
	public static final int FORCING_TRIGGER_TO_STOP					= 57;
	public static final int TRIGGER_STOPPING_BC_ERROR				= 58;
	public static final int ERROR_DESTROYING_CONSUMER_CONTEXT		= 59;
	/**
	 * Refers to refilling the shared session pool, although the name mentions the context pool.
	 * The cause goes in {0}.
	 */
	public static final int UNABLE_TO_FILL_POOL_AFTER_RELEASE		= 60;
	/**
	 * Takes no arguments. The text says the pool frees its active entries when the shutdown times
	 * out.
	 */
	public static final int CONTEXT_POOL_SHUTDOWN_TO				= 61;
	public static final int CONTEXT_POOL_RETURNING_UNUSED_OBJ		= 62;
	public static final int REJECTING_FAILED_TRANSACTION			= 63;
	/**
	 * This code and UNABLE_TO_UNREGISTER_JMSTRIGGER (65) take the trigger name and then the cause.
	 */
	public static final int UNABLE_TO_REGISTER_JMSTRIGGER			= 64;
	public static final int UNABLE_TO_UNREGISTER_JMSTRIGGER			= 65;
	/**
	 * Trigger state codes 66 to 69 (started, stopped, suspended, resumed) each take only the
	 * trigger name.
	 */
	public static final int JMS_TRIGGER_STARTED						= 66;
	public static final int JMS_TRIGGER_STOPPED						= 67;
	public static final int JMS_TRIGGER_SUSPENDED					= 68;
	public static final int JMS_TRIGGER_RESUMED						= 69;
	/**
	 * The single-message form takes the trigger as {0} and the message as {1}. The _BATCH form
	 * (71) has no placeholder, so no arguments are passed when a batch is rejected.
	 */
	public static final int JMS_TRIGGER_NO_ROUTING_RULE_FOUND		= 70;
	public static final int JMS_TRIGGER_NO_ROUTING_RULE_FOUND_BATCH = 71;
	/**
	 * This code and RESOURCE_MONITOR_RESUMED_LAST_TRIGGER (73) take no arguments. Together they
	 * report the monitor's system task being scheduled and cancelled.
	 */
	public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK		= 72;
	public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER	= 73;
	public static final int RESOURCE_MONITOR_MONITORING_TRIGGER		= 74;
	/**
	 * Takes the invoked service as {0} and the resource status as {1}. The _EXCEPTION form (76)
	 * uses {1} for the exception instead.
	 */
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE		= 75;
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION = 76;
	/**
	 * Takes only the trigger name. The _EXCEPTION form (78) adds the exception as {1}.
	 */
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER		= 77;
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION = 78;
	/**
	 * Takes the session id as {0}. REFRESHED_CONSUMER_SESSION (114) logs the same sessionId=...
	 * pattern and adds the trigger.
	 */
	public static final int RELEASING_CONSUMER_CONTEXT_FROM_POOL	 = 79;
	/**
	 * {0} is the maximum prefetch size of the consumer being created.
	 */
	public static final int CREATING_WM_MESSAGE_CONSUMER	 		= 80;
	/**
	 * Takes no arguments. The text says an empty message is created when the body matches no
	 * supported data type.
	 */
	public static final int DECODING_NO_DATA	 					= 81;
	/**
	 * Takes the alias as {0} and the package as {1}. The String-coded
	 * CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP ("9039") is a separate entry that takes only the
	 * package.
	 */
	public static final int CLASS_LOADER_NOT_READY					= 82;
	/**
	 * This integer code is a log entry, key "134.83", which takes the trigger name and says the
	 * batch size becomes 1. The similarly named String code TX_AND_BATCH_NOT_SUPPORTED ("9213") is
	 * a different validation text with no placeholder.
	 */
	public static final int TX_AND_BATCH_MODE_NOT_SUPPORTED			= 83;
	public static final int HISTORY_DB_UNABLE_TO_ACK				= 84;
	public static final int HISTORY_DB_UNABLE_TO_DELETE				= 85;
	/**
	 * The two HISTORY_DB_NOT_ codes (86, 87) take the trigger and then the cause. Code 86 says the
	 * trigger must be restarted by hand, while code 87 says the resource is monitored. Code 84 and
	 * code 85 take only the cause.
	 */
	public static final int HISTORY_DB_NOT_CONFIGURED				= 86;
	public static final int HISTORY_DB_NOT_AVAILABLE				= 87;
	/**
	 * Takes three arguments: trigger, document id and the delivery count limit.
	 */
	public static final int TRIGGER_EXCEEDED_DELIVERY_COUNT			= 88;
	public static final int DECODING_FAILURE						= 89;
	/**
	 * This code and CANT_SET_PASS (91) take the password manager key as {0} and the cause as {1}.
	 * Only the key is logged, never the password.
	 */
	public static final int CANT_RETRIEVE_PASS						= 90;
	public static final int CANT_SET_PASS							= 91;
	/**
	 * Takes three arguments: alias, reconnect interval in seconds, and cause. For example, ("a1",
	 * 30, err) produces "... The server will attempt to reconnect every 30 seconds: err".
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY	= 94;
	public static final int JMS_TRIGGER_AUTO_ACKNOWLEDGE_MESSAGES	= 95;
	/**
	 * Takes the alias as {0}. The text has a colon placed before the placeholder.
	 */
	public static final int CANT_CREATE_PING_DESTINATION			= 96;
	/**
	 * Update codes 97 to 100 take the alias and then the connection factory name. Codes 98 and 100
	 * add the cause as {2}.
	 */
	public static final int CONNECTION_ALIAS_CHECKING_FOR_UPDATES	= 97;
	public static final int CONNECTION_ALIAS_UNABLE_TO_CHECK_FOR_UPDATES = 98;
	public static final int CONNECTION_ALIAS_UPDATING				= 99;
	public static final int UNABLE_TO_START_CONNECTION_ALIAS_AFTER_UPDATE = 100;
	/**
	 * Takes the trigger name and the cause, in the same form as UNABLE_TO_START_TRIGGER (53).
	 */
	public static final int UNABLE_TO_RESTART_TRIGGER				= 101;
	/**
	 * Takes only the cause. JNDI_LISTENER_FAILED (103) takes only the alias name.
	 */
	public static final int UNABLE_TO_REGISTER_JNDI_LISTENER		= 102;
	public static final int JNDI_LISTENER_FAILED					= 103;
	/**
	 * The units differ between the two polling codes. Code 104 reports {1} in milliseconds, while
	 * code 105 reports its default {1} in minutes and adds the cause as {2}, so callers must pass
	 * each value in the unit its text names.
	 */
	public static final int POLLING_INTERVAL_RETRIEVED				= 104;
	public static final int UNABLE_TO_RETRIEVE_POLLING_INTERVAL_ERROR = 105;
	/**
	 * Takes the broker list and the multisend broker count. LOOKED_UP_CCF (107) puts the policy
	 * first, followed by the same two values.
	 */
	public static final int STARTING_GUARANTEED_MULTISEND_POLICY	= 106;
	/**
	 * LOOKED_UP_COM_CCF (108) takes only the parent policy. FIRST_MULTISEND_ATTEMPT_FAILED (109)
	 * takes no arguments.
	 */
	public static final int LOOKED_UP_CCF							= 107;
	public static final int LOOKED_UP_COM_CCF						= 108;
	public static final int FIRST_MULTISEND_ATTEMPT_FAILED			= 109;
	/**
	 * The primary and failover lookup texts are written as two string literals joined with +, for
	 * example "Primary JNDI lookup failed: " + "{0}". This is still a single placeholder, filled
	 * by the cause.
	 */
	public static final int PRIMARY_JNDI_LOOKUP_FAILED				= 110;
	public static final int FAILOVER_JNDI_LOOKUP_FAILED				= 111;
	/**
	 * Takes the failover URL, which the text puts in quotes.
	 */
	public static final int ATTEMPTING_TO_CONNECT_TO_FAILOVER_JNDI	= 112;
	/**
	 * Takes three arguments: destination, alias, cause. The order is destination before alias.
	 */
	public static final int JNDI_LOOKUP_FAILED_AFTER_REFRESH		= 113;
	public static final int REFRESHED_CONSUMER_SESSION				= 114;
	/**
	 * Takes the alias and the maximum size. MESSAGE_PRODUCER_POOL_INIT_SUCCESS (116) inserts the
	 * destination between them, and the _FAIL variant (117) uses the cause as its third argument.
	 */
	public static final int DEFAULT_SESSION_POOL_INIT_SUCCESS		= 115;
	public static final int MESSAGE_PRODUCER_POOL_INIT_SUCCESS		= 116;
	public static final int MESSAGE_PRODUCER_POOL_INIT_FAIL			= 117;
	/**
	 * Producer retry codes all take the destination first and the alias second. The three NOTRUN
	 * variants (118 to 120) then add the cause as {2}.
	 */
	public static final int PRODUCER_RETRY_NOTRUN_DISABLED			= 118;
	public static final int PRODUCER_RETRY_NOTRUN_SHUTDOWN			= 119;
	public static final int PRODUCER_RETRY_NOTRUN_DISCONNECTED		= 120;
	/**
	 * PRODUCER_RETRY_STARTED needs five arguments: destination, alias, maximum attempts, interval
	 * and error. Passing fewer leaves the later placeholders unfilled.
	 */
	public static final int PRODUCER_RETRY_STARTED					= 121;
	/**
	 * The three INTERRUPT variants (122 to 124) take only the destination and alias, with no
	 * cause.
	 */
	public static final int PRODUCER_RETRY_INTERRUPT_DISABLED		= 122;
	public static final int PRODUCER_RETRY_INTERRUPT_SHUTDOWN		= 123;
	public static final int PRODUCER_RETRY_INTERRUPT_DISCONNECTED	= 124;
	/**
	 * FAILED_ATTEMPT uses {2} for the attempt number and {3} for the cause. FAILED (126) uses {2}
	 * for the total number of attempts, and SUCCESS (127) has no cause.
	 */
	public static final int PRODUCER_RETRY_FAILED_ATTEMPT			= 125;
	public static final int PRODUCER_RETRY_FAILED					= 126;
	public static final int PRODUCER_RETRY_SUCCESS					= 127;
	/**
	 * JMS_STARTING has the value 128, although JMS_STARTED is 0. Code values carry no order of
	 * events.
	 */
	public static final int JMS_STARTING							= 128;
	/**
	 * Has the same argument layout as UNABLE_TO_START_TRIGGER (53), the trigger and the cause, but
	 * it is a separate key, "134.129".
	 */
	public static final int UNABLE_TO_START_TRIGGER_FIRST_TIME		= 129;
	/**
	 * This code and AUTO_CREATE_CONNECTION_FACTORY (131) take the created object name and then the
	 * alias.
	 */
	public static final int AUTO_CREATE_DESTINATION					= 130;
	public static final int AUTO_CREATE_CONNECTION_FACTORY			= 131;
	/**
	 * Takes three arguments: alias, JNDI key and the retrieved value.
	 */
	public static final int JNDI_LOOKUP								= 132;
	/**
	 * Codes 501 and 502 lie outside the main sequence. Concatenation still gives plain keys such
	 * as "134.501". Each code takes the file name as {0}.
	 */
	public static final int ERROR_READING_SJO_FILE_FOR_DESTINATION				= 501;
	public static final int ERROR_READING_SJO_FILE_FOR_CONNECTIONFACTORY		= 502;
	/**
	 * The whole text is "{0}", so the single argument is logged as given. Its key is "134.998".
	 */
	public static final int LOG_MSG					 				= 998;
	/**
	 * Takes the error as {0}. Its key "134.999" differs from the String JMS_UNEXPECTED_ERROR key
	 * "9999", so the two never overwrite each other.
	 */
	public static final int LOG_UNEXPECTED_ERROR					= 999;

	/**
	 * The hot deployment codes use the 400 range, giving keys "134.400" to "134.405". Codes 400 to
	 * 404 each take only the trigger name.
	 */
	public static final int SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START	= 400;
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END	= 401;
	public static final int RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL	= 402;
	public static final int REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT	= 403;
	public static final int UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT	= 404;
	/**
	 * The argument order is reversed here: {0} is the exception and {1} is the trigger, unlike
	 * codes 400 to 404, where the trigger comes first.
	 */
	public static final int EXCEPTION_DURING_HOT_DEPLOYMENT		= 405;

	/**
	 * String codes are used as table keys exactly as given, so String.valueOf(9001) yields the key
	 * "9001". These keys contain no dot, so they cannot match an integer-coded key such as
	 * "134.9". Because String.valueOf is a method call, these fields are set during class
	 * initialization rather than inlined into callers. The table is declared after them so that it
	 * reads values that are already assigned.
	 */
	public static final String MISSING_REQUIRED_PARAMETER 						= String.valueOf( 9001 );
	/**
	 * Takes the parameter name as {0} and the rejected value as {1}.
	 */
	public static final String INVALID_PARAMETER 								= String.valueOf( 9002 );
	public static final String CONNECTION_ALIAS_ALREADY_EXISTS 				= String.valueOf( 9003 );
	public static final String NO_CSQ_FOUND 									= String.valueOf( 9004 );
	/**
	 * Takes only the cause. The table lists CSQ_UNABLE_TO_RETRIEVE_MSG (9008) before 9006 and
	 * 9007, but each row carries its own key.
	 */
	public static final String UNABLE_TO_PERSIST_TO_CSQ 						= String.valueOf( 9005 );
	public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE 				= String.valueOf( 9006 );
	/**
	 * Takes the retry queue write error as {0} and the CSQ processing error that came first as
	 * {1}.
	 */
	public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX 		= String.valueOf( 9007 );
	public static final String CSQ_UNABLE_TO_RETRIEVE_MSG 						= String.valueOf( 9008 );
	public static final String UNABLE_TO_SEND	 								= String.valueOf( 9009 );
	/**
	 * The three unsupported combination codes (9010 to 9012) have no placeholders and take no
	 * arguments.
	 */
	public static final String TRANSACTIONS_UNSUPPORTED_WITH_CSQ				= String.valueOf( 9010 );
	public static final String SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ				= String.valueOf( 9011 );
	public static final String SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION		= String.valueOf( 9012 );
	/**
	 * This code and CANNOT_DELETE_ENABLED_ALIASES (9014) take no arguments. Both refuse operations
	 * on aliases that are enabled.
	 */
	public static final String CANNOT_CHANGE_ENABLED_ALIASES 					= String.valueOf( 9013 );
	public static final String CANNOT_DELETE_ENABLED_ALIASES 					= String.valueOf( 9014 );
	public static final String ERROR_CREATING_AO_CONTEXT 						= String.valueOf( 9015 );
	public static final String ERROR_CREATING_CONNECTION_FAC 					= String.valueOf( 9016 );
	public static final String NO_ALIAS_FOUND 									= String.valueOf( 9017 );
	public static final String SESSION_ALREADY_ENLISTED 						= String.valueOf( 9018 );
	/**
	 * Takes no arguments. The text lists Broker Name, Broker Host and Client Group as required
	 * together.
	 */
	public static final String UNABLE_TO_RETRIEVE_BROKER_CONFIG				= String.valueOf( 9019 );
	/**
	 * The three CSQ access codes (9020 to 9022) take no arguments. Each refuses pop, peek or clear
	 * while the connection is active.
	 */
	public static final String CANNOT_POP_CSQ_WHILE_ACTIVE						= String.valueOf( 9020 );
	public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE					= String.valueOf( 9021 );
	public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE					= String.valueOf( 9022 );
	public static final String UNABLE_TO_LOAD_JNDI_PROPERTIES					= String.valueOf( 9023 );
	public static final String UNABLE_TO_CONNECT_TO_JNDI						= String.valueOf( 9024 );
	/**
	 * Takes three arguments: alias, lookup name and the object that the lookup actually returned.
	 */
	public static final String UNABLE_TO_RETRIEVE_CONNECTION_FACTORY			= String.valueOf( 9025 );
	public static final String UNABLE_TO_RETRIEVE_DESTINATION					= String.valueOf( 9026 );
	public static final String JMS_TRIGGER_NOT_FOUND							= String.valueOf( 9027 );
	public static final String CANNOT_CREATE_NONTX_CONSUMER					= String.valueOf( 9028 );
	public static final String JMS_TRIGGER_ALREADY_RUNNING						= String.valueOf( 9029 );
	/**
	 * Decoding error codes 9030 to 9034 take no arguments. Each one names a fixed body field
	 * ("body.string", "body.bytes", "body.object", "body.data", "body.message") and the type that
	 * field must have.
	 */
	public static final String DECODING_ERROR_STRING							= String.valueOf( 9030 );
	public static final String DECODING_ERROR_BYTES							= String.valueOf( 9031 );
	public static final String DECODING_ERROR_OBJECT							= String.valueOf( 9032 );
	public static final String DECODING_ERROR_IDATA							= String.valueOf( 9033 );
	public static final String DECODING_ERROR_MESSAGE							= String.valueOf( 9034 );
	public static final String UNABLE_TO_RECEIVE_REPLY							= String.valueOf( 9035 );
	/**
	 * Takes only the cause. The text says the failure came from reading the JMSMessageID of the
	 * request message.
	 */
	public static final String UNABLE_TO_RECEIVE_REPLY_NO_ID					= String.valueOf( 9036 );
	public static final String UNABLE_TO_ENLIST_RESOURCE						= String.valueOf( 9037 );
	public static final String INVALID_JMS_PROPERTY_NAME						= String.valueOf( 9038 );
	public static final String CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP			= String.valueOf( 9039 );
	/**
	 * This code and TX_TYPE_CANT_BE_XA (9041) state the two directions of the same rule: an XA
	 * factory requires the XA transaction type, and the XA transaction type requires an XA
	 * factory.
	 */
	public static final String TX_TYPE_MUST_BE_XA								= String.valueOf( 9040 );
	public static final String TX_TYPE_CANT_BE_XA								= String.valueOf( 9041 );
	public static final String JMSTRIGGER_IS_LOCKED							= String.valueOf( 9042 );
	public static final String CANNOT_UPDATE_TRIGGER							= String.valueOf( 9043 );
	/**
	 * Trigger creation codes 9044 to 9048 take the trigger name as {0}. Only the _INVALID_PACKAGE
	 * variant adds the package as {1}.
	 */
	public static final String CANNOT_CREATE_TRIGGER_INVALID_NAME				= String.valueOf( 9044 );
	public static final String CANNOT_CREATE_TRIGGER_INVALID_NSNAME			= String.valueOf( 9045 );
	public static final String CANNOT_CREATE_TRIGGER_INVALID_PACKAGE			= String.valueOf( 9046 );
	public static final String CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION   = String.valueOf( 9047 );
	public static final String CANNOT_CREATE_DUP_TRIGGER						= String.valueOf( 9048 );
	public static final String TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER			= String.valueOf( 9049 );
	public static final String UNABLE_TO_CREATE_JNDI_CONTEXT					= String.valueOf( 9050 );
	/**
	 * Direct lookup codes come in pairs. The plain form takes only the lookup name, the _EX form
	 * (9054, 9055) adds the cause as {1}, and DEST_NULL (9053) takes no arguments.
	 */
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_CF					= String.valueOf( 9051 );
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_DEST				= String.valueOf( 9052 );
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_DEST_NULL			= String.valueOf( 9053 );
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_CF_EX				= String.valueOf( 9054 );
	public static final String UNABLE_TO_DIRECTLY_RETRIEVE_DEST_EX				= String.valueOf( 9055 );
	public static final String UNABLE_TO_CREATE_PRODUCER						= String.valueOf( 9056 );
	public static final String CANNOT_USE_TEMP_QUEUE							= String.valueOf( 9057 );
	/**
	 * Takes only the cause. UNSUBSCRIBE_NOT_SUPPORTED (9059) takes the subscription name and then
	 * the alias.
	 */
	public static final String UNABLE_TO_UNSUBSCRIBE							= String.valueOf( 9058 );
	public static final String UNSUBSCRIBE_NOT_SUPPORTED						= String.valueOf( 9059 );
	public static final String JNDI_MONITOR_MUST_USE_WM						= String.valueOf( 9060 );
	public static final String JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI			= String.valueOf( 9061 );
	/**
	 * Takes the name of the context class as {0}. The text says that class does not implement
	 * EventContext.
	 */
	public static final String JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED			= String.valueOf( 9062 );
	public static final String UNABLE_TO_RETRIEVE_CONTEXT						= String.valueOf( 9063 );
	public static final String ERROR_CREATING_CONNECTION						= String.valueOf( 9064 );
	/**
	 * The multisend codes 9065 to 9067 have no placeholder except in
	 * GUARANTEED_MULTISEND_NOT_SUPPORTED (9066), whose {0} is the connection type.
	 */
	public static final String CANNOT_USE_BEST_EFFORT_AND_TX					= String.valueOf( 9065 );
	public static final String GUARANTEED_MULTISEND_NOT_SUPPORTED				= String.valueOf( 9066 );
	public static final String GUARANTEED_MULTISEND_UNAVAILABLE				= String.valueOf( 9067 );
	public static final String UNABLE_BROKER_CLUSTER_TXN_ON_NON_CLUSTER_SETUP	= String.valueOf( 9068 );
	/**
	 * Unsupported action codes take the destination name and then the alias. LIST_DESTINATIONS
	 * (9071) takes only the alias.
	 */
	public static final String UNSUPPORTED_ACTION_CREATE_QUEUE					= String.valueOf( 9069 );
	public static final String UNSUPPORTED_ACTION_CREATE_TOPIC					= String.valueOf( 9070 );
	public static final String UNSUPPORTED_ACTION_LIST_DESTINATIONS			= String.valueOf( 9071 );
	public static final String TOPIC_DOES_NOT_EXIST							= String.valueOf( 9072 );
	public static final String JMS_CONNECTION_ALIAS_DISABLED					= String.valueOf( 9073 );
	/**
	 * Takes the cause as {0}. The text says the multisend cannot be retried because too few
	 * brokers remain available.
	 */
	public static final String GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE		= String.valueOf( 9074 );
	public static final String GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ		= String.valueOf( 9075 );
	public static final String GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC		= String.valueOf( 9076 );
	/**
	 * Takes the destination name and then the connection alias.
	 */
	public static final String DESTINATION_ALREADY_EXISTS 						= String.valueOf( 9077 );
	public static final String UNSUPPORTED_ACTION_DELETE_QUEUE					= String.valueOf( 9078 );
	public static final String UNSUPPORTED_ACTION_DELETE_TOPIC					= String.valueOf( 9079 );
	public static final String TEMP_Q_CREATE_OPT_RESET							= String.valueOf( 9080 );
	/**
	 * Takes the queue or durable subscriber name and then the alias. The text says deletion is
	 * refused while sessions are active.
	 */
	public static final String UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS       = String.valueOf( 9081 );
	public static final String TEMP_QUEUE_UNSUPPORTED_WITH_CSQ					= String.valueOf( 9082 );
	/**
	 * The service name is joined into the text as the literal "pub.jms:sendBatch", so neither this
	 * code nor the next takes an argument.
	 */
	public static final String SEND_BATCH_NOT_SUPPORTED_BY_PROVIDER			= String.valueOf( 9083 );
	public static final String SEND_BATCH_NOT_SUPPORTED_WITH_MULTISEND			= String.valueOf( 9084 );
	public static final String JNDI_CONTEXT_NOT_INITIALIZED					= String.valueOf( 9085 );
	/**
	 * Takes the durable subscriber name and then the alias. The text tells the operator that
	 * manual deletion on the provider may be needed.
	 */
	public static final String UNSUPPORTED_ACTION_DELETE_DEST_NULL				= String.valueOf( 9086 );
	public static final String TEMP_Q_CREATION_NOT_SUPPORTED					= String.valueOf( 9087 );

	/**
	 * Codes from 9200 to 9222 are trigger configuration validation texts. The first four
	 * destination and selector codes (9200 to 9203) take no arguments.
	 */
	public static final String MISSING_DESTINATION 							= String.valueOf( 9200 );
	public static final String MISSING_DESTINATION_NAME 						= String.valueOf( 9201 );
	public static final String MISSING_MESSAGE_SELECTORS 						= String.valueOf( 9202 );
	public static final String INVALID_MESSAGE_SELECTOR 						= String.valueOf( 9203 );
	/**
	 * Takes the parser's error text as {0}. The plain INVALID_MESSAGE_SELECTOR (9203) omits it.
	 */
	public static final String INVALID_MESSAGE_SELECTOR_EX 					= String.valueOf( 9204 );
	public static final String MISSING_ROUTING_RULE 							= String.valueOf( 9205 );
	public static final String MISSING_ROUTING_RULE_SERVICE 					= String.valueOf( 9206 );
	/**
	 * Takes the routing rule name as {0}.
	 */
	public static final String UNREACHABLE_ROUTING_RULE 						= String.valueOf( 9207 );
	/**
	 * These four generic checks take the field name as {0}. Codes 9209 and 9210 add the reason as
	 * {1}, and TRIGGER_VALUE_CANNOT_BE_LT uses {1} for the lower bound, so ("Batch Size", 1)
	 * yields "Batch Size cannot be less than 1".
	 */
	public static final String MISSING_REQUIRED_TRIGGER_PARAMETER 				= String.valueOf( 9208 );
	public static final String INVALID_TRIGGER_PARAMETER 						= String.valueOf( 9209 );
	public static final String INVALID_TRIGGER_SERVICE_NAME 					= String.valueOf( 9210 );
	public static final String TRIGGER_VALUE_CANNOT_BE_LT 						= String.valueOf( 9211 );
	/**
	 * The row for this code ends with a trailing comma inside its braces. That is legal Java and
	 * still gives a two-element row.
	 */
	public static final String TX_AND_JOIN_NOT_SUPPORTED 						= String.valueOf( 9212 );
	public static final String TX_AND_BATCH_NOT_SUPPORTED 						= String.valueOf( 9213 );
	/**
	 * {0} is the upper limit on connection count. The text also requires the count to be positive.
	 */
	public static final String INVALID_CONNECTION_COUNT						= String.valueOf( 9214 );
	public static final String MAX_THREADS_LT_CONNECTION_COUNT					= String.valueOf( 9215 );
	/**
	 * Takes no arguments, as does MAX_THREADS_LT_CONNECTION_COUNT (9215).
	 */
	public static final String CONNECTION_COUNT_NO_TOPICS						= String.valueOf( 9216 );
	/**
	 * The sequence skips from 9216 to 9220. SOAPJMS_TRIGGER_NO_BATCH takes no arguments.
	 */
	public static final String SOAPJMS_TRIGGER_NO_BATCH						= String.valueOf( 9220 );
	/**
	 * Takes one argument, {0}, which is placed at the end of the sentence.
	 */
	public static final String IMPROPER_CONNECTION_COUNT						= String.valueOf( 9221 );
	/**
	 * Takes the trigger as {0} and the cause as {1}.
	 */
	public static final String SOAP_JMS_FEATURE_NOT_AVAILABLE					= String.valueOf( 9222 );

	/**
	 * The 9300 codes take no arguments.
	 */
	public static final String WM_FEATURE_NOT_SUPPORTED						= String.valueOf( 9300 );
	public static final String WM_NO_TX_FOR_LMS							    = String.valueOf( 9301 );
	public static final String WM_NO_TX_FOR_CLUSTER_POLICY						= String.valueOf( 9302 );

	/**
	 * Takes two arguments: the operation, shown in square brackets, and the cause.
	 */
	public static final String NIRVANA_ADMIN_OP_FAILED							= String.valueOf( 9350 );

	/**
	 * SOAP-JMS runtime codes 9400 to 9402 take the trigger name. Codes 9403 to 9406 take no
	 * arguments, except WSE_CANNOT_CREATE_ENDPOINT_TRIGGER, which takes the cause.
	 */
	public static final String SOAPJMS_TRIGGER_FAILED_NO_BATCH					= String.valueOf( 9400 );
	public static final String SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE			= String.valueOf( 9401 );
	public static final String SOAPJMS_TRANSPORT_LISTENER_NOT_INIT				= String.valueOf( 9402 );
	public static final String CANNOT_UPDATE_NON_SOAPJMS_TRIGGER				= String.valueOf( 9403 );
	public static final String WSE_TRIGGER_MUST_BE_SOAPJMS						= String.valueOf( 9404 );
	public static final String WSE_CANNOT_CREATE_ENDPOINT_TRIGGER				= String.valueOf( 9405 );
	public static final String WSE_INVALID_TRIGGER				    			= String.valueOf( 9406 );

	/**
	 * These three codes map to short labels rather than sentences, and they have no placeholders.
	 */
	public static final String CONCURRENT 										= String.valueOf( 9800 );
	public static final String SERIAL 											= String.valueOf( 9801 );
	public static final String NOT_CONNECTED 									= String.valueOf( 9802 );

	/**
	 * The trigger form takes the trigger name and then the error. JMS_UNEXPECTED_ERROR takes only
	 * the error.
	 */
	public static final String JMS_TRIGGER_UNEXPECTED_ERROR	 				= String.valueOf( 9998 );
	public static final String JMS_UNEXPECTED_ERROR 							= String.valueOf( 9999 );

	//////////////////////////////////////////////////////////////////////////
	//
	//                     B2BListResourceBundle override
	//
	//////////////////////////////////////////////////////////////////////////

	@Override
    public String getProdComponent(){ return "S"; }

	/**
	 * Reports FAC as the facility. This is the same 134 that forms the start of every
	 * integer-coded key in the table, so the two stay in step through the one field.
	 */
	@Override
    public int getFacility(){ return FAC; }

    /**
     * Returns the static table itself, not a copy, so every instance returns the same array
     * object. Each row is a pair: a key, either "134.<code>" or a bare String code such as "9001",
     * followed by its text. A new message needs both a constant and a row here, since a constant
     * by itself has no text in this table.
     */
    @Override
	public Object[][] getContents() { return contents; }

    // Note: if you are adding messages of your own you should put them BELOW the
    //       existing ones.
    // Numeric message keys have the form "<facility>.<number>".
    static final Object[][] contents = {
    		{ FAC + "." + JMS_STARTED, "JMS subsystem started"},
    		{ FAC + "." + JMS_SHUTDOWN, "JMS subsystem shutdown completed"},
    		{ FAC + "." + UNABLE_TO_SET_THREAD_MAX, "JMS Runtime Configuration Internal Error. Unable to set thread pool max: {0}"},
			{ FAC + "." + ERROR_LOADING_JMS_CONFIG, "An error occurred while loading JMS configuration file: {0}" },
			{ FAC + "." + ERROR_STARTING_CONNECTION_ALIAS, "Unable to start JMS connection alias {0}: {1}" },
			{ FAC + "." + ERROR_STARTING_CONNECTION_ALIAS_DISABLING, "Unable to start JMS connection alias {0}. The alias is now disabled: {1}" },
			{ FAC + "." + JNDI_NOT_FOUND, "JNDI Propery \"{0}\" not found.  Setting JMS connection alias {1} to disabled."},
			{ FAC + "." + CONNECTION_ALIAS_STARTED, "JMS connection alias {0} has started" },
			{ FAC + "." + CREATING_CONSUMER, "Creating {0} Consumer {1} for trigger {2}" },
			{ FAC + "." + JMS_CONFIG_FILE_NOT_FOUND, "JMS configuration file not found: {0}" },
			{ FAC + "." + JMS_NOT_CONFIGURED, "JMS subsystem is not configured. The default JMS connection alias is being created." },
			{ FAC + "." + UNABLE_TO_LOAD_JMS_CONFIG, "Unable to load JMS configuration file \"{0}\": {1}" },
			{ FAC + "." + UNABLE_TO_LOAD_JMS_CONFIG_FNF, "Unable to load JMS configuration file \"{0}\": File not found." },
			{ FAC + "." + REGISTERING_NEW_ALIAS, "Registering JMS connection alias {0}" },
        	{ FAC + "." + NO_DATA_IN_JMS_CONFIG, "\"jms.cnf\" file contains no configuration data." },
			{ FAC + "." + UNABLE_TO_LOAD_ALIAS_CONFIG, "Unable to load configuration for JMS connection alias {0}: {1}" },
			{ FAC + "." + JMS_CONNECTION_ERROR, "JMS Connection Error on connection \"{0}\": {1}" },
			{ FAC + "." + UNABLE_TO_DESTROY_CSQ, "Unable to destroy CSQ for connection \"{0}\": {1}" },
			{ FAC + "." + UNABLE_TO_PING_JNDI, "Unable to ping JNDI provider \"{0}\": {1}" },
			{ FAC + "." + UNABLE_TO_START_CSQ_FACTORY, "Unable to start CSQ Factory. The CSQ feature will not be functional for any JMS connection aliases: {0}" },
			{ FAC + "." + ERROR_PINGING_JMS, "Exception occured while pinging JMS provider \"{0}\": {1}" },
			{ FAC + "." + ERROR_DELISTING_RESOURCE, "Error delisting resource from transaction: {0}" },
			{ FAC + "." + ERROR_CLOSING_JMS_SESSION, "Error closing JMSSession: {0}" },
			{ FAC + "." + ERROR_SHUTTING_DOWN_CSQ_FAC, "Error shutting down CSQ Factory: {0}" },
			{ FAC + "." + CSQ_UNABLE_TO_RETRIEVE_PRODUCER, "CSQ Dispatcher \"{0}\" unable to retrieve producer. CSQ Dispatcher is now stopping: {1}" },
			{ FAC + "." + CSQ_DISPATCHER_FAILURE, "CSQ Dispatcher \"{0}\" is stopping because of exception: {1}" },
			{ FAC + "." + CSQ_UNABLE_TO_SEND_AFTER_RETRY, "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\" after {2} retries: {3}" },
			{ FAC + "." + CSQ_UNABLE_TO_SEND, "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\": {2}" },
			{ FAC + "." + CSQ_OOM_DURING_ACK, "Out of memory error while acking message from CSQ \"{0}\". Attempting two retries" },
			{ FAC + "." + CSQ_OOM_DURING_ACK_SUCCESS, "Failed CSQ acknowledgment successfully reprocessed" },
			{ FAC + "." + CSQ_UNABLE_TO_ACK, "CSQ Dispatcher \"{0}\" was unable to acknowledge message: {1}" },
			{ FAC + "." + CSQ_OOM_DURING_SEND, "Out of memory error while sending message from CSQ. Attempting two retries" },
			{ FAC + "." + CSQ_OOM_DURING_SEND_SUCCESS, "Failed CSQ send successfully reprocessed" },
			{ FAC + "." + METADATA_NOT_FOUND, "No metadata found for JMS connection alias {0}" },
			{ FAC + "." + METADATA_NOT_FOUND_EX, "No metadata found for JMS connection alias {0}: {1}" },
			{ FAC + "." + UNSUPPORTED_PROVIDER, " The JMS provider and version associated with JMS connection alias {0} is not officially supported." },
			{ FAC + "." + SERIAL_CONSUMER_ACTIVE, "[TRACE]: JMS serial trigger {0}, consumer {1} is active" },
			{ FAC + "." + SERIAL_CONSUMER_INACTIVE, "[TRACE]: JMS serial trigger {0}, consumer {1} is inactive" },
			{ FAC + "." + SERIAL_CONSUMER_PROCESSING_MSG, "[TRACE]: JMS serial trigger {0}, consumer {1} is processing {2} message(s)" },
			{ FAC + "." + CONSUMER_ILLEGAL_STATE_EX, "IllegalStateException occured in Consumer {0}: {1}" },
			{ FAC + "." + CONSUMER_OUT_OF_MEMORY, "OutOfMemoryError occured in Consumer {0}" },
			{ FAC + "." + PREPROCESSING_FAILURE, "JMS Trigger {0} failed preprocessing: {1}" },
			{ FAC + "." + PROCESSING_FAILURE, "JMS Trigger {0} failed: {1}" },
			{ FAC + "." + POSTPROCESSING_FAILURE, "JMS Trigger {0} failed post-processing: {1}" },
			{ FAC + "." + UNABLE_TO_SETUP_JMS_REPLYTO_CONTEXT, "JMS trigger {0} was unable to set JMS Reply To Context: {1}" },
			{ FAC + "." + ACKNOWLEDGED_MESSAGES, "JMS Trigger {0} has acknowledged the message(s)." },
			{ FAC + "." + RECOVERED_MESSAGES, "JMS Trigger {0} has recovered the message(s)." },
			{ FAC + "." + CONCURRENT_CONSUMER_ACTIVE, "[TRACE]: JMS Trigger {0}, consumer {1}, session {2} is active - {3} session(s) available" },
			{ FAC + "." + CONCURRENT_CONSUMER_INACTIVE, "[TRACE]: JMS Trigger {0}, consumer {1}, session {2} is inactive - {3} session(s) available" },
			{ FAC + "." + CONCURRENT_CONSUMER_PROCESSING_MSG, "[TRACE]: JMS Trigger {0}, consumer {1}, session {2} is processing {3} message(s)" },
			{ FAC + "." + CHANGING_MAXIMUM_THREADS_SETTING, "Changing the Maximum Threads setting for JMS trigger {0} from {1} to {2}" },
			{ FAC + "." + CREATED_JMS_TRIGGER_THREAD_POOL, "Created JMS Trigger Thread Pool with a maximum of {0} threads." },
			{ FAC + "." + STARTING_ALL_TRIGGERS, "Starting all JMS triggers associated with JMS connection alias {0}." },
			{ FAC + "." + UNABLE_TO_START_TRIGGER, "Unable to start JMS trigger {0}: {1}" },
			{ FAC + "." + STOPPING_ALL_TRIGGERS, "Stopping all JMS triggers associated with JMS connection alias {0}." },
			{ FAC + "." + STARTING_TX_FOR_TRIGGER, "Starting transaction for JMS trigger {0}." },
			{ FAC + "." + ERROR_CLOSING_CONNECTION_HANDLE, "Error closing Connection Handle: {0}." },
			{ FAC + "." + FORCING_TRIGGER_TO_STOP, "JMS trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown." },
			{ FAC + "." + TRIGGER_STOPPING_BC_ERROR, "JMS trigger {0} is shutting down because of exception: {1}" },
			{ FAC + "." + ERROR_DESTROYING_CONSUMER_CONTEXT, "Error destroying Consumer Context: {0}." },
			{ FAC + "." + UNABLE_TO_FILL_POOL_AFTER_RELEASE, "Unable to refill Shared Session Pool after release: {0}" },
			{ FAC + "." + CONTEXT_POOL_SHUTDOWN_TO, "Consumer Context Pool shutodwn timeout: Freeing up active entries." },
			{ FAC + "." + CONTEXT_POOL_RETURNING_UNUSED_OBJ, "Internal Error: returning unused object to Consumer Context Pool!" },
			{ FAC + "." + REJECTING_FAILED_TRANSACTION, "JMS transaction failed with $errorType {0}." },
			{ FAC + "." + UNABLE_TO_REGISTER_JMSTRIGGER, "Unable to register JMS trigger {0}: {1}" },
			{ FAC + "." + UNABLE_TO_UNREGISTER_JMSTRIGGER, "Unable to unregister JMS trigger {0}: {1}" },
			{ FAC + "." + JMS_TRIGGER_STARTED, "JMS trigger {0} has started" },
			{ FAC + "." + JMS_TRIGGER_STOPPED, "JMS trigger {0} has been stopped" },
			{ FAC + "." + JMS_TRIGGER_SUSPENDED, "JMS trigger {0} has been suspended" },
			{ FAC + "." + JMS_TRIGGER_RESUMED, "JMS trigger {0} has been resumed" },
			{ FAC + "." + JMS_TRIGGER_NO_ROUTING_RULE_FOUND, "JMS Trigger {0} is rejecting message {1}. No matching Routing Rule found." },
			{ FAC + "." + JMS_TRIGGER_NO_ROUTING_RULE_FOUND_BATCH, "JMS Trigger {0} is rejecting batch of messages. Not matching Rouging Rule found." },
			{ FAC + "." + RESOURCE_MONITOR_SCHEDULED_NEW_TASK, "JMS Trigger Resource Monitor scheduled new system task." },
			{ FAC + "." + RESOURCE_MONITOR_RESUMED_LAST_TRIGGER, "JMS Trigger Resource Monitor has resumed the last trigger. Its system task will now be canceled." },
			{ FAC + "." + RESOURCE_MONITOR_MONITORING_TRIGGER, "JMS Trigger Resource Monitor is now monitoring the resource availability of trigger {0}." },
			{ FAC + "." + RESOURCE_MONITOR_CHECKING_RESOURCE, "JMS Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"." },
			{ FAC + "." + RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION, "JMS Trigger Resource Monitor received an exception while invoking service {0}: {1}" },
			{ FAC + "." + RESOURCE_MONITOR_RESUMED_TRIGGER, "JMSTrigger Resource Monitor has resumed trigger {0}."},
			{ FAC + "." + RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION, "JMS Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}"},
			{ FAC + "." + RELEASING_CONSUMER_CONTEXT_FROM_POOL, "Releasing Consumer Context from pool: sessionId={0}" },
			{ FAC + "." + CREATING_WM_MESSAGE_CONSUMER, "Creating WmMessageConsumer with a max prefetch size of {0}."},
			{ FAC + "." + DECODING_NO_DATA, "No suitable data type was found in the message body so an empty Message is being created."},
			{ FAC + "." + CLASS_LOADER_NOT_READY, "Not starting JMS connection alias {0} because package {1} is not loaded/enabled yet."},
			{ FAC + "." + TX_AND_BATCH_MODE_NOT_SUPPORTED, "Trigger {0} cannot receive messages in a batch while using a transacted connection. The \"max batch messages\" size will be set to 1."},
			{ FAC + "." + HISTORY_DB_UNABLE_TO_ACK, "Unable to acknowledge InDoubtResolver: {0}"},
			{ FAC + "." + HISTORY_DB_UNABLE_TO_DELETE, "Unable to remove InDoubtResolver entry: {0}"},
			{ FAC + "." + HISTORY_DB_NOT_CONFIGURED, "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The DocumentHistory JDBC alias may not be configured correctly. The trigger will be automatically suspended. You must restart it manually."},
			{ FAC + "." + HISTORY_DB_NOT_AVAILABLE, "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The trigger will be automatically suspended and IS will monitor the DocumentHistory JDBC resource."},
			{ FAC + "." + TRIGGER_EXCEEDED_DELIVERY_COUNT, "Rejecting incoming message for trigger: {0}, documentID: {1}. Delivery Count has exceeded {2} attempts."},
			{ FAC + "." + DECODING_FAILURE, "JMS Trigger {0} failed decoding: {1}"},
			{ FAC + "." + CANT_RETRIEVE_PASS, "Unable to retrieve password from Password Manager with key {0}: {1}"},
			{ FAC + "." + CANT_SET_PASS, "Unable to set password in Password Manager with key {0}: {1}"},
			{ FAC + "." + ERROR_STARTING_CONNECTION_ALIAS_RETRY, "Unable to start JMS connection alias {0}. The server will attempt to reconnect every {1} seconds: {2}" },
			{ FAC + "." + JMS_TRIGGER_AUTO_ACKNOWLEDGE_MESSAGES, "JMS Trigger {0} has received and acknowledged the message(s)."},
			{ FAC + "." + CANT_CREATE_PING_DESTINATION, "Could not create Destination to Ping Connection Alias :{0}."},
			{ FAC + "." + CONNECTION_ALIAS_CHECKING_FOR_UPDATES, "JMS connection alias {0} is checking the JNDI namespace for updates to the ConnectionFactory \"{1}\"."},
			{ FAC + "." + CONNECTION_ALIAS_UNABLE_TO_CHECK_FOR_UPDATES, "JMS connection alias {0} is unable to check the JNDI namespace for updates to the ConnectionFactory \"{1}\": {2}"},
			{ FAC + "." + CONNECTION_ALIAS_UPDATING, "JMS connection alias \"{0}\" is updating because of changes made to ConnectionFactory \"{1}\" in the JNDI namespace." },
			{ FAC + "." + UNABLE_TO_START_CONNECTION_ALIAS_AFTER_UPDATE, "Unable to restart JMS connection alias {0} after updating ConnectionFactory {1}: {2}" },
			{ FAC + "." + UNABLE_TO_RESTART_TRIGGER, "Unable to re-start JMS Trigger {0}: {1}" },
			{ FAC + "." + UNABLE_TO_REGISTER_JNDI_LISTENER, "Unable to register event listener. Update functionality not available for this JNDI provider: {0}" },
			{ FAC + "." + JNDI_LISTENER_FAILED, "The JNDI event listener for JMS connection alias {0} has been disconnected. The system will try to reconnect." },
			{ FAC + "." + POLLING_INTERVAL_RETRIEVED, "JMS connection alias {0} is dynamically setting polling interval to {1} milliseconds." },
			{ FAC + "." + UNABLE_TO_RETRIEVE_POLLING_INTERVAL_ERROR, "JMS connection alias {0} is unable to retrieve polling interval, so the default value of {1} minutes will be used instead: {2}" },
			{ FAC + "." + STARTING_GUARANTEED_MULTISEND_POLICY, "Starting JMS connection alias with Guaranteed Multisend policy. Broker list = {0}; Multisend Broker count = {1}." },
			{ FAC + "." + LOOKED_UP_CCF, "Discovered clustered connection factory. Policy = {0}; Broker list = {1}; Multisend Broker count = {2}." },
			{ FAC + "." + LOOKED_UP_COM_CCF, "Discovered composite clustered connection factory. Parent policy = {0}." },
			{ FAC + "." + FIRST_MULTISEND_ATTEMPT_FAILED, "Guaranteed multisend failed first attempt. Retrying with different combinations of Brokers." },
			{ FAC + "." + PRIMARY_JNDI_LOOKUP_FAILED, "Primary JNDI lookup failed: "  + "{0}"},
			{ FAC + "." + FAILOVER_JNDI_LOOKUP_FAILED, "Failover JNDI lookup failed: "  + "{0}"},
			{ FAC + "." + ATTEMPTING_TO_CONNECT_TO_FAILOVER_JNDI, "Attempting to connect to failover JNDI URL " + "\"{0}\"" },
			{ FAC + "." + JNDI_LOOKUP_FAILED_AFTER_REFRESH, "Context refreshed successfully, but destination \"{0}\" can still not be found for alias \"{1}\": {2}" },
			{ FAC + "." + REFRESHED_CONSUMER_SESSION, " Refreshed Consumer Context: sessionId={0}, trigger={1}" },
			{ FAC + "." + DEFAULT_SESSION_POOL_INIT_SUCCESS, "Initialized default Session pool for alias \"{0}\"; max size \"{1}\"" },
			{ FAC + "." + MESSAGE_PRODUCER_POOL_INIT_SUCCESS, "Initialized MessageProducer pool for alias \"{0}\"; destination \"{1}\"; max size \"{2}\"" },
			{ FAC + "." + MESSAGE_PRODUCER_POOL_INIT_FAIL, "Unable to initialize MessageProducer pool for alias \"{0}\"; destination \"{1}\": {2}" },
			{ FAC + "." + PRODUCER_RETRY_NOTRUN_DISABLED, "Producer Retry not attempted for destination {0} alias {1} because the alias is disabled: {2}" },
			{ FAC + "." + PRODUCER_RETRY_NOTRUN_SHUTDOWN, "Producer Retry not attempted for destination {0} alias {1} because the server is shutting down: {2}" },
			{ FAC + "." + PRODUCER_RETRY_NOTRUN_DISCONNECTED, "Producer Retry not attempted for destination {0} alias {1} because the connection is closed: {2}" },
			{ FAC + "." + PRODUCER_RETRY_STARTED, "Attempting Producer Retry for destination {0} alias {1}. Max Retry Attempts: {2}, Retry Interval: {3}, Error: {4}" },
			{ FAC + "." + PRODUCER_RETRY_INTERRUPT_DISABLED, "Producer Retry for destination {0} alias {1} has been interrupted because the alias is now disabled." },
			{ FAC + "." + PRODUCER_RETRY_INTERRUPT_SHUTDOWN, "Producer Retry for destination {0} alias {1} has been interrupted because the server is shutting down." },
			{ FAC + "." + PRODUCER_RETRY_INTERRUPT_DISCONNECTED, "Producer Retry for destination {0} alias {1} has been interrupted because the connection is closed." },
			{ FAC + "." + PRODUCER_RETRY_FAILED_ATTEMPT, "Producer Retry for destination {0} alias {1} failed retry attempt {2}: {3}" },
			{ FAC + "." + PRODUCER_RETRY_FAILED, "Producer Retry for destination {0} alias {1} failed after {2} attempt(s): {3}" },
			{ FAC + "." + PRODUCER_RETRY_SUCCESS, "Producer Retry for destination {0} alias {1} was successful after {2} attempt(s)." },
			{ FAC + "." + JMS_STARTING, "JMS subsystem is starting."},
			{ FAC + "." + UNABLE_TO_START_TRIGGER_FIRST_TIME, "Unable to start JMS Trigger {0}: {1}" },
			{ FAC + "." + AUTO_CREATE_DESTINATION, "Automatically creating JMS Destination {0} for JMS connection alias {1}."},
			{ FAC + "." + AUTO_CREATE_CONNECTION_FACTORY, "Automatically creating JMS Connection Factory {0} for JMS connection alias {1}."},
			{ FAC + "." + JNDI_LOOKUP, "JMS connection alias {0} retrieved JNDI object [key: {1}, value: {2}]"},
			{ FAC + "." + ERROR_READING_SJO_FILE_FOR_DESTINATION, "Error occurred during lookup for SonicMQ Destination object from \"{0}\"."},
			{ FAC + "." + ERROR_READING_SJO_FILE_FOR_CONNECTIONFACTORY, "Error occurred during lookup for SonicMQ ConnectionFactory object from \"{0}\"."},
			{ FAC + "." + LOG_MSG, "{0}"},
			{ FAC + "." + LOG_UNEXPECTED_ERROR,	"JMS subsystem unexpected error: {0}"},
			{FAC + "." + SUSPENDING_TRIGGER_ON_HOT_DEPLOYMENT_START, "Suspending trigger {0} as the dependent package is under Hot Deployment"},
			{FAC + "." + RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_END, "Resuming trigger {0} as the Hot Deployment of dependent package ended"},
			{FAC + "." + RESUMING_TRIGGER_ON_HOT_DEPLOYMENT_CANCEL, "Resuming trigger {0} as the Hot Deployment of dependent package ended"},
			{FAC + "." + REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT, "Registering trigger {0} for updates on Hot Deployment of dependent package"},
			{FAC + "." + UN_REGISTER_TRIGGER_FOR_HOT_DEPLOYMENT, "Unregistering trigger {0} for updates on Hot Deployment of dependent package"},
			{FAC + "." + EXCEPTION_DURING_HOT_DEPLOYMENT, "Exception {0} occured while handling Hot Deployment notification for trigger {1}"},

			// Errors
			{ MISSING_REQUIRED_PARAMETER,				"Missing required parameter: \"{0}\"." },
			{ INVALID_PARAMETER,						"Illegal value for parameter \"{0}\". Value = {1}." },
			{ CONNECTION_ALIAS_ALREADY_EXISTS,			"JMS connection alias name \"{0}\" already exists." },
			{ NO_CSQ_FOUND,								"No CSQ found for JMS connection alias \"{0}\"." },
			{ UNABLE_TO_PERSIST_TO_CSQ,					"Unable to persist to Outbound CSQ: {0}" },
			{ CSQ_UNABLE_TO_RETRIEVE_MSG,				"CSQ Dispatcher unable to retrieve message from store: {0}" },
			{ UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE,		"Unable to write to CSQ Retry Queue: {0}" },
			{ UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX,	"Unable to write to CSQ Retry Queue: {0}. The original CSQ processing error was: {1}" },
			{ UNABLE_TO_SEND,							"Unable to send message to JMS provider \"{0}\": {1}" },
			{ TRANSACTIONS_UNSUPPORTED_WITH_CSQ,		"JMS Send does not support transactions when Client Side Queuing is turned on." },
			{ SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ,		"Synchronous Send And Wait does not support Client Side Queuing." },
			{ SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION,"Synchronous Send And Wait can not run with a transacted JMS connection alias." },
			{ CANNOT_CHANGE_ENABLED_ALIASES,			"Cannot modify JMS connection aliases that are enabled." },
			{ CANNOT_DELETE_ENABLED_ALIASES,			"Cannot delete JMS connection aliases that are enabled." },
			{ ERROR_CREATING_AO_CONTEXT,				"Error occured while creating Administered Object context: {0}" },
			{ ERROR_CREATING_CONNECTION_FAC,			"Error creating connection factory: {0}" },
			{ NO_ALIAS_FOUND,							"No JMS connection alias found with name \"{0}\"" },
			{ SESSION_ALREADY_ENLISTED,					"JMS Session has already been enlisted in a different transaction." },
			{ UNABLE_TO_RETRIEVE_BROKER_CONFIG,			"Unable to retrieve Broker configuration; Broker Name, Broker Host, and Client Group are all required." },
			{ CANNOT_POP_CSQ_WHILE_ACTIVE,				"Can not pop message from CSQ while the connection is active." },
			{ CANNOT_PEEK_CSQ_WHILE_ACTIVE,				"Can not peek at message of CSQ while the connection is active." },
			{ CANNOT_CLEAR_CSQ_WHILE_ACTIVE,			"Can not clear the CSQ while the connection is active." },
			{ UNABLE_TO_LOAD_JNDI_PROPERTIES,			"Unable to load JNDI Alias {0}: No properties found." },
			{ UNABLE_TO_CONNECT_TO_JNDI,				"Unable to connect to JNDI Alias {0}." },
			{ UNABLE_TO_RETRIEVE_CONNECTION_FACTORY,	"Unable to retrieve Connection Factory for JMS connection alias {0} (lookup name = {1}, returned object = {2})" },
			{ UNABLE_TO_RETRIEVE_DESTINATION,			"Unable to retrieve Destination using JMS connection alias {0} (Destination lookup name = {1})" },
			{ JMS_TRIGGER_NOT_FOUND,					"Trigger not found for triggerName: \"{0}\"." },
			{ CANNOT_CREATE_NONTX_CONSUMER,				"Cannot create a non-transacted Consumer using an XAConnection." },
			{ JMS_TRIGGER_ALREADY_RUNNING,				"Cannot start JMS Trigger {0} because an instance of the trigger's consumer is already running." },
			{ DECODING_ERROR_STRING,					"Error converting IData to JMSMessage: \"body.string\" must be a String." },
			{ DECODING_ERROR_BYTES,						"Error converting IData to JMSMessage: \"body.bytes\" must be a byte array." },
			{ DECODING_ERROR_OBJECT,					"Error converting IData to JMSMessage: \"body.object\" must be Serializable." },
			{ DECODING_ERROR_IDATA,						"Error converting IData to JMSMessage: \"body.data\" must be IData." },
			{ DECODING_ERROR_MESSAGE,					"Error converting IData to JMSMessage: \"body.message\" must be a javax.jms.Message." },
			{ UNABLE_TO_RECEIVE_REPLY,					"Unable to receive reply message: {0}" },
			{ UNABLE_TO_RECEIVE_REPLY_NO_ID,			"Unable to receive reply message. An error occurred while retrieving the JMSMessageID from the request Message: {0}" },
			{ UNABLE_TO_ENLIST_RESOURCE,				"Unable to enlist JMS resource in transaction" },
			{ INVALID_JMS_PROPERTY_NAME,				"Invalid property name: {0}" },
			{ CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP,	"Package {0} does not exist or is not enabled. Disabling JMS connection alias." },
			{ TX_TYPE_MUST_BE_XA,						"Transaction Type must be XA when using an XA Connection Factory." },
			{ TX_TYPE_CANT_BE_XA,						"Transaction Type can not be XA unless the Connection Factory is XA." },
			{ JMSTRIGGER_IS_LOCKED,						"JMS Trigger \"{0}\" is locked. Change not permitted." },
			{ CANNOT_UPDATE_TRIGGER,					"Cannot perform update. No trigger was initialized." },
			{ CANNOT_CREATE_TRIGGER_INVALID_NAME,		"Unable to create trigger \"{0}\". Invalid Trigger Name." },
			{ CANNOT_CREATE_TRIGGER_INVALID_NSNAME,		"Unable to create trigger \"{0}\". Invalid or non-ascii characters in NSName.  "  },
			{ CANNOT_CREATE_TRIGGER_INVALID_PACKAGE,	"Unable to create trigger \"{0}\". Package \"{1}\" does not exist." },
			{ CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION,"Unable to create trigger \"{0}\": Insufficient Write ACL privileges." },
			{ CANNOT_CREATE_DUP_TRIGGER,				"Unable to create trigger \"{0}\". A trigger with this name already exists." },
			{ TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER,		"Active Consumer services do not support transactions at this time." },
			{ UNABLE_TO_CREATE_JNDI_CONTEXT,			"Unable to create Initial Context: {0}" },
			{ UNABLE_TO_DIRECTLY_RETRIEVE_CF,			"Unable to directly lookup Connection Factory \"{0}\"" },
			{ UNABLE_TO_DIRECTLY_RETRIEVE_DEST,			"Unable to directly lookup Destination \"{0}\"" },
			{ UNABLE_TO_DIRECTLY_RETRIEVE_DEST_NULL,	"Unable to directly lookup Destination. No lookup name specifyed." },
			{ UNABLE_TO_DIRECTLY_RETRIEVE_CF_EX,		"Unable to directly lookup Connection Factory \"{0}\": {1}" },
			{ UNABLE_TO_DIRECTLY_RETRIEVE_DEST_EX,		"Unable to directly lookup Destination \"{0}\": {1}" },
			{ UNABLE_TO_CREATE_PRODUCER,				"Unable to create Message Producer: {0}" },
			{ CANNOT_USE_TEMP_QUEUE,					"The default temporary queue cannot be used as a reply to destination when the connection is an instance of TopicConnection." },
			{ UNABLE_TO_UNSUBSCRIBE,					"Cannot unsubscribe durable subscription: {0}" },
			{ UNSUBSCRIBE_NOT_SUPPORTED,				"Cannot unsubscribe durable subscription: \"{0}\"; This feature may not be supported for this provider, or is not supported on the alias: \"{1}\"" },
			{ JNDI_MONITOR_MUST_USE_WM,					"The Monitor webMethods Connection Factory feature can only be used when connecting to the webMethods JMS provider." },
			{ JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI,		"The Monitor webMethods Connection Factory feature is unsupported with this version/fix level of wm-jmsclient.jar."  },
			{ JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED,	"JNDI provider does not support change event notifications: {0} does not implement EventContext"},
			{ UNABLE_TO_RETRIEVE_CONTEXT,				"Error retrieving JNDI context: {0}" },
			{ ERROR_CREATING_CONNECTION,				"Error creating connection: {0}" },
			{ CANNOT_USE_BEST_EFFORT_AND_TX,			"WmConnectionFactory with a policy of Best Effort Multisend cannot be used with a transaction."},
			{ GUARANTEED_MULTISEND_NOT_SUPPORTED, 		"Invalid connection type for Guaranteed Multisend: {0}" },
			{ GUARANTEED_MULTISEND_UNAVAILABLE, 		"Unable to perform Guaranteed Multisend because minimum number for Brokers are not available."},
			{ UNABLE_BROKER_CLUSTER_TXN_ON_NON_CLUSTER_SETUP, "Unable to perform recovery of a transaction carried over a broker cluster on a non clustered broker configuration"},
			{ UNSUPPORTED_ACTION_CREATE_QUEUE,			"Unsupported action Create Queue \"{0}\" : alias  \"{1}\""},
			{ UNSUPPORTED_ACTION_CREATE_TOPIC,			"Unsupported action Create Topic \"{0}\" : alias  \"{1}\"" },
			{ UNSUPPORTED_ACTION_LIST_DESTINATIONS,		"Unsupported action List Destinations : alias \"{0}\"" },
			{ TOPIC_DOES_NOT_EXIST,						"Topic \"{0}\" does not exist." },
			{ JMS_CONNECTION_ALIAS_DISABLED,			"JMS connection alias {0} is disabled" },
			{ GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE,	"Guaranteed Multisend failed during processing and cannot be retried because the minimum number of Brokers is no longer available: {0}" },
			{ GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ,	"JMS Send does not support a guaranteed multisend connection factory when Client Side Queuing is turned on." },
			{ GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC, 	"JMS On Demand Consumer can not be used with a guaranteed multisend connection factory." },
			{ DESTINATION_ALREADY_EXISTS,				"Cannot create destination as the destination with the same name already exists: \"{0}\" on connection alias: \"{1}\""},
			{ UNSUPPORTED_ACTION_DELETE_QUEUE,			"Unsupported action Delete Queue \"{0}\" : alias  \"{1}\"" },
			{ UNSUPPORTED_ACTION_DELETE_TOPIC,			"Unsupported action Delete Topic \"{0}\" : alias  \"{1}\"" },
			{ TEMP_Q_CREATE_OPT_RESET,					"The default temporary queue cannot be used as a reply to destination when the property to create Temporary Queue is not set in the Connection Alias." },
			{ UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS,"Can't delete Queue/DurableSubscriber \"{0}\" on alias  \"{1}\" as the queue/durable subscriber has active sessions." },
			{ TEMP_QUEUE_UNSUPPORTED_WITH_CSQ,			"The client side queue cannot be used with a send and wait request if the reply destination is a temporary queue." },
			{ SEND_BATCH_NOT_SUPPORTED_BY_PROVIDER,		"The " + "pub.jms:sendBatch"  + " service is not supported with this provider." },
			{ SEND_BATCH_NOT_SUPPORTED_WITH_MULTISEND,	"The " + "pub.jms:sendBatch"  + " service is not supported with connection factories that use the multisend guaranteed or multisend best effort Broker cluster policies." },
			{ JNDI_CONTEXT_NOT_INITIALIZED,  			"Cannot perform JNDI operation: JNDI context is not initialized."},
			{ UNSUPPORTED_ACTION_DELETE_DEST_NULL,		"Cannot delete durable subscriber {0} for alias {1}. The durable subscriber cannot be accessed. You may need to delete the durable subscriber from the JMS provider manually."},
			{ TEMP_Q_CREATION_NOT_SUPPORTED,			"In Connection Alias, \"Create Temporary Queue\" must be set to false as the connection does not support temporary destinations."},

			{ MISSING_DESTINATION, 						"At least one Destination must be specified." },
			{ MISSING_DESTINATION_NAME, 				"Destination Name is required." },
			{ MISSING_MESSAGE_SELECTORS, 				"Message Selectors are required when using the same Destination Name multiple times." },
			{ INVALID_MESSAGE_SELECTOR, 				"Message Selector syntax is invalid." },
			{ INVALID_MESSAGE_SELECTOR_EX, 				"Message Selector syntax is invalid: {0}" },
			{ MISSING_ROUTING_RULE, 					"At least one Service must be specified." },
			{ MISSING_ROUTING_RULE_SERVICE, 			"A valid Service is required." },
			{ UNREACHABLE_ROUTING_RULE, 				"Routing Rule \"{0}\" is unreachable." },
			{ MISSING_REQUIRED_TRIGGER_PARAMETER, 		"{0} is a required parameter." },
			{ INVALID_TRIGGER_PARAMETER, 				"{0} is not valid: {1}" },
			{ INVALID_TRIGGER_SERVICE_NAME, 			"{0} is not a valid service: {1}" },
			{ TRIGGER_VALUE_CANNOT_BE_LT, 				"{0} cannot be less than {1}" },
			{ TX_AND_JOIN_NOT_SUPPORTED, 				"Transacted JMS triggers do not support AND joins or XOR joins.",},
			{ TX_AND_BATCH_NOT_SUPPORTED, 				"Transacted JMS triggers must have a batch size of 1."},
			{ INVALID_CONNECTION_COUNT, 				"Connection Count must be a positive integer, and it must not exceed {0}."},
			{ MAX_THREADS_LT_CONNECTION_COUNT,			"Maximum Execution Threads cannot be less than Connection Count."},
			{ CONNECTION_COUNT_NO_TOPICS,				"The Multiple Connection feature is not supported when using non-durable Topics."},
			{ SOAPJMS_TRIGGER_NO_BATCH,					"SOAP-JMS triggers must have a batch size of 1."},
			{ IMPROPER_CONNECTION_COUNT,				"Connection Count must be 1 in case of new connection per trigger is diabled {0}."},
			{ SOAP_JMS_FEATURE_NOT_AVAILABLE,			"Error while starting or creating the SOAP-JMS trigger {0}: {1}."},
			{ WM_FEATURE_NOT_SUPPORTED,					"Feature not supported on non-webMethdos JMS provider." },
			{ WM_NO_TX_FOR_LMS,							"Transacted sessions are not supported when sending/receiving webMethods Large Message Streams."},
			{ WM_NO_TX_FOR_CLUSTER_POLICY,				"Invalid configuration: JMS triggers do not support transaction modes LOCAL TRANSACTION or XA TRANSACTION when using a connection factory with a cluster policy."},
			{ NIRVANA_ADMIN_OP_FAILED,					"UM admin operation failed [{0}]: {1}" },
			{ SOAPJMS_TRIGGER_FAILED_NO_BATCH,			"SOAP-JMS trigger {0} failed. SOAP-JMS triggers do not support batch processing."},
			{ SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE,	"Internal error: SOAP-JMS trigger {0} cannot access original Message."},
			{ SOAPJMS_TRANSPORT_LISTENER_NOT_INIT,		"Unable to process message with SOAP-JMS trigger {0}. SOAP-JMS Transport Listener has not been initialized!"},
			{ CANNOT_UPDATE_NON_SOAPJMS_TRIGGER,		"Only SOAP-JMS triggers can be updated with this service." },
			{ WSE_TRIGGER_MUST_BE_SOAPJMS,				"WS Endpoint triggers must have a type of SOAP-JMS." },
			{ WSE_CANNOT_CREATE_ENDPOINT_TRIGGER,		"The Web Service Endpoint cannot be saved because the WS Endpoint Trigger could not be created: {0}" },
			{ WSE_INVALID_TRIGGER,                      "Each WS Endpoint Trigger can only be assigned to a single WSE." },
			{ CONCURRENT,								"Concurrent" },
			{ SERIAL,									"Serial" },
			{ NOT_CONNECTED,							"Not Connected" },

			{ JMS_TRIGGER_UNEXPECTED_ERROR, 			"JMS Trigger {0} experienced an unexpected error: {1}" },
			{ JMS_UNEXPECTED_ERROR, 					"JMS subsystem experienced an unexpected error: {0}" }
	};
}
