package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for dispatch and messaging errors. Each key is a numeric code turned into a
 * String, and getContents pairs that String with its message text, so a message is looked up by
 * its code as text (for example "9001"), not by the constant's name.
 */
public class DispatchExceptionBundle extends B2BListResourceBundle
{
    /**
     * Component tag returned with this bundle's messages. It is a fixed value, so every code here
     * is reported under the same component.
     */
    public String getProdComponent()
    {
        return "S";
    }

    /**
     * Facility number reported alongside the codes in this bundle. It stays fixed at 98 for every
     * entry, so changing it changes how all of these messages are labelled.
     */
    public int getFacility()
    {
        return 98;
    }

    /**
     * Returns the shared static table itself, so every instance of the bundle sees the same key
     * and message pairs. Each row must hold exactly two items: a key from the constants below and
     * its pattern text.
     */
    public Object[][] getContents()
    {
        return contents;
    }
 	 
    /**
     * Codes are built with String.valueOf so that keys compare as text. A new constant needs a
     * code that no other constant uses, plus a matching row in contents. Otherwise that code has
     * no message, or two rows compete for one key.
     */
    public static final String CONFIG_FILE_NOT_EXIST = String.valueOf(9001);
    /**
     * The message takes two arguments: {0} is the transport kind and {1} is the missing property
     * name. Callers must pass them in that order.
     */
    public static final String INCOMPLETE_TRANSPORT_PROPERTIES = String.valueOf(9002);
    public static final String INVALID_PRODUCER_ID = String.valueOf(9003);
    public static final String INVALID_ENDPOINT_ID = String.valueOf(9004);
    public static final String INVALID_CONNECTION_PROPERTIES  = String.valueOf(9005);
    public static final String NO_PUBRECORD = String.valueOf(9006);
    public static final String INVALID_DOCUMENT = String.valueOf(9007);
    public static final String NO_TRANSPORT_FOR_ID = String.valueOf(9008);
    public static final String CERTFILE_REQUIRED_FOR_SSL = String.valueOf(9009);
    /**
     * This message tells the reader that the requestor may already have given up. It is raised
     * when a reply arrives for a document id that has no thread waiting on it.
     */
    public static final String REQUEST_REPLY_ERROR = String.valueOf(9010);
    public static final String NOT_PUB_RECORD = String.valueOf(9011);
	public static final String EXCEPTION_INITIALIZING_CONFIGURATOR = String.valueOf(9012);

	/**
	 * The tab-aligned constants from here on follow the same rule as those above. Only the number
	 * matters for lookup, and the layout has no effect.
	 */
	public static final String DISPATCHER_NOT_INITIALIZED  		 = String.valueOf(9013);
	public static final String BROKER_EXCEPTION                  = String.valueOf(9014);
	/**
	 * {0} is the number of delivery attempts made before the document was rejected. For example,
	 * passing 3 gives "after 3 attempts".
	 */
	public static final String MSG_EXCEEDED_DELIVERY_COUNT       = String.valueOf(9015);
	public static final String UNABLE_TO_SUBSCRIBE               = String.valueOf(9016);
	/**
	 * This message has no placeholder. Any trigger or document detail a caller passes is not shown
	 * in the text.
	 */
	public static final String NO_TRIGGER_FOR_EVENT              = String.valueOf(9017);
	public static final String UNABLE_TO_INIT_DISPATCHER         = String.valueOf(9018);
	public static final String REQUEST_REPLY_TIMED_OUT           = String.valueOf(9019);
	/**
	 * Codes 9019 and 9021 are not consecutive. A new code must still be checked against every
	 * existing one rather than assumed free from its neighbours.
	 */
	public static final String REQUEST_REPLY_INCORRECT_REPLY_TYPE = String.valueOf(9021);
	public static final String INVALID_DISPATCHER_MESSAGE        = String.valueOf(9022);
	public static final String UNABLE_TO_REGISTER_FACTORY        = String.valueOf(9023);
	public static final String UNKNOWN_TRANSPORT_TYPE            = String.valueOf(9024);
	/**
	 * The pattern uses {0} twice. The same first argument therefore appears in both sentences, and
	 * the second argument {1} names the operation.
	 */
	public static final String UNABLE_TO_DELIVER                 = String.valueOf(9025);
	public static final String BROKER_VERSION_UNKNOWN            = String.valueOf(9027);
	/**
	 * The minimum broker version is written into the message text itself. If the version check
	 * changes, this text has to be edited to match.
	 */
	public static final String BROKER_VERSION_NOT_SUPPORT        = String.valueOf(9028);
   
    public static final String REDELIVERY_COUNT_EXCEEDED         = String.valueOf(9029);
    public static final String TIMING_OUT         				= String.valueOf(9031);
    public static final String RESUBMITTING   					= String.valueOf(9032);
    
    /**
     * Placeholder order is reversed in this pattern: {1} is the condition name and {0} is the
     * trigger name. The arguments must be passed as trigger first, then condition.
     */
    public static final String INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES = String.valueOf(9033);
    /**
     * The doubled single quotes around {0} in this pattern print as one quote each when the
     * pattern is formatted. A single quote would start a quoted section and hide the placeholder.
     */
    public static final String INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION = String.valueOf(9034);
    public static final String INVALID_TRIGGER_FILTER_MISMATCH = String.valueOf(9035);
    
    /** Filter expression errors */
    public static final String EXP_COMP = String.valueOf(9037);
    /**
     * Every filter-expression pattern starts with {0} as the whole filter text. Where a second
     * value is reported, it goes in {1}, and EXP_FIELD also adds the reason as {2}.
     */
    public static final String EXP_TOKEN = String.valueOf(9038);
    public static final String EXP_FIELD = String.valueOf(9039);
    public static final String EXP_PATTERN = String.valueOf(9040);
    public static final String EXP_REGEX_BRACKET = String.valueOf(9041);
    public static final String EXP_REGEX_TRAILING_BACKSLASH = String.valueOf(9042);
    public static final String EXP_REGEX_UNSUPPORTED_EXTENSION = String.valueOf(9043);
    public static final String EXP_REGEX_UNSUPPORTED_CHARCLASS = String.valueOf(9044);
    public static final String EXP_INVALID_CHAR_FIELD = String.valueOf(9045);
    public static final String EXP_INVALID_DATE_FIELD = String.valueOf(9046);
    public static final String EXP_INVALID_BOOLEAN = String.valueOf(9047);
    public static final String EXP_REGEX_BACKREF = String.valueOf(9048);
    public static final String EXP_ARRAY = String.valueOf(9049);
    /**
     * This code sits among the filter-expression codes by number, but its message is about
     * publishing a volatile document when the broker is not connected. {0} is the document.
     */
    public static final String BROKER_NOT_CONNECTED = String.valueOf(9050);
    /**
     * {0} is the join document, and it is reported when no activation is given for it.
     */
    public static final String JOIN_NULL_ACTIVATION = String.valueOf(9051);
    
    /**
     * Codes 9052 and 9053 mirror each other. 9052 is for a numeric broker field compared with a
     * non-numeric value, and 9053 is for the reverse. Pick by the type of the field, not by the
     * type of the value.
     */
    public static final String EXP_NUMBER_TYPE = String.valueOf(9052);
    public static final String EXP_NUMBER_VALUE = String.valueOf(9053);
    public static final String EXP_INCOMPATIBLE_TYPE = String.valueOf(9054);
    public static final String EXP_STRCMP = String.valueOf(9055);
    
    /**
     * CMDS_NOT_ALL_SAME is a String constant with value 9056. Arises when cmd is not the same or null
     */
    public static final String CMDS_NOT_ALL_SAME = String.valueOf(9056);
    /**
     * DESTS_NOT_ALL_SAME is a String constant with value 9057. Arises when destinations of msgs are not same or null.
     */
    public static final String DESTS_NOT_ALL_SAME = String.valueOf(9057);
    /**
     * CPOS_SUSPENDED is a String constant with value 9058. Arises when publish on success is suspended
     */
    public static final String CPOS_SUSPENDED = String.valueOf(9058);
    /**
     * CPOS_EXCEEDED is a String constant with value 9059. Arises when publish on success exceeds the max concurrent
     */
    public static final String CPOS_EXCEEDED = String.valueOf(9059);
    
    /**
     * These two entries are plain labels with no placeholders. They read as names of resources
     * rather than full error sentences.
     */
    public static final String TRIGGER_EXECUTION_THREADS = String.valueOf(9060);
    public static final String DOCUMENT_STORE_CAPACITY = String.valueOf(9061);
    /**
     * This pattern uses {2} while skipping {0} and {1}. Callers must pass at least three arguments
     * so that the store's owner falls in the third position.
     */
    public static final String STORE_MISSING = String.valueOf(9062);
    /**
     * This pattern reads argument {2} as the name and {3} as the rejected size, so at least four
     * arguments are needed. The text states the accepted range as positive and no greater than
     * 100.
     */
    public static final String STEP_SIZE_POSITIVE = String.valueOf(9063);
    
    /**
     * The five placeholders are, in order: the reply, the adapter type, the error category, the
     * error text and the event id. Arguments must follow that order exactly.
     */
    public static final String REQUEST_REPLY_ERROR_REPLY = String.valueOf(9065);
    
    /**
     * MISSING_REQUIRED_PARAMETER is a String constant with value 9066. Arises when Missing required parameter.
     */
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9066);
    /**
     * TRIGGER_NOT_FOUND is a String constant with value 9067. Arises when Trigger not found.
     */
    public static final String TRIGGER_NOT_FOUND = String.valueOf(9067);
    /**
     * UNABLE_TO_GET_TRIGGER_STATUS is a String constant with value 9068. 
     * Arises when Unable to get status for Trigger no ControlObject found.
     */
    public static final String UNABLE_TO_GET_TRIGGER_STATUS = String.valueOf(9068);
    /**
     * UNABLE_TO_GET_TRIGGER_STATUS_EX is a String constant with value 9069. Arises when Unable to get status for Trigger.
     */
    public static final String UNABLE_TO_GET_TRIGGER_STATUS_EX = String.valueOf(9069);
    /**
     * UNABLE_TO_GET_TRIGGER_MSG_EX is a String constant with value 9070. Arises when Unable to get Trigger document.
     */
    public static final String UNABLE_TO_GET_TRIGGER_MSG_EX = String.valueOf(9070);
    
    /**
     * INVALID_TRIGGER_MIXED_ALIASES is a String constant with value 9071. 
     * Arises when webMethods Messaging trigger is invalid.
     */
    public static final String INVALID_TRIGGER_MIXED_ALIASES = String.valueOf(9071);
    
    /**
     * TRIGGER_IS_LOCKED is a String constant with value 9072. 
     * Arises when Trigger is locked. Change not permitted.
     */
    public static final String TRIGGER_IS_LOCKED = String.valueOf(9072);
    
    /**
     * UNABLE_TO_SUSPEND is a String constant with value 9073
     */
    public static final String UNABLE_TO_SUSPEND = String.valueOf(9073);
    
    /**
     * UNABLE_TO_SUSPEND_EX is a String constant with value 9074
     */
    public static final String UNABLE_TO_SUSPEND_EX = String.valueOf(9074);
    
    /**
     * UNABLE_TO_RESUME is a String constant with value 9075
     */
    public static final String UNABLE_TO_RESUME = String.valueOf(9075);
    
    /**
     * UNABLE_TO_RESUME_EX is a String constant with value 9076
     */
    public static final String UNABLE_TO_RESUME_EX = String.valueOf(9076);
    
    /**
     * UNABLE_TO_PERSIST_CHANGE is a String constant with value 9077.
     * Arises when Unable to persist the change made to Trigger.
     */
    public static final String UNABLE_TO_PERSIST_CHANGE = String.valueOf(9077);
    /**
     * EXTHREADS_CANT_EXCEED_CAP is a String constant with value 9078. 
     * Arises when maxExecutionThreads cannot exceed queueCapacity.
     */
    public static final String EXTHREADS_CANT_EXCEED_CAP = String.valueOf(9078);
    /**
     * REFILL_CANT_EXCEED_CAP is a String constant with value 9079. 
     * Arises when queueRefillLevel cannot exceed queueCapacity.
     */
    public static final String REFILL_CANT_EXCEED_CAP = String.valueOf(9079);
    /**
     * NUMBER_MUST_BE_POSITIVE is a String constant with value 9080. 
     * Arises when number must be a positive number.
     */
    public static final String NUMBER_MUST_BE_POSITIVE = String.valueOf(9080);
    /**
     * BROKER_NOT_CONNECTED_GENERAL is a String constant with value 9081.
     * Arises when unable to publish document broker not connected.
     */
    public static final String BROKER_NOT_CONNECTED_GENERAL = String.valueOf(9081);
    /**
     * UNABLE_TO_CREATE_TRIGGER_EX is a String constant with value 9082.
     * Arises when unable to create trigger.
     */
    public static final String UNABLE_TO_CREATE_TRIGGER_EX = String.valueOf(9082);
    /**
     * UNABLE_TO_CREATE_TRIGGER_INVALID_NAME is a String constant with value 9083.
     * Arises when error in creating trigger due to invalid name.
     */
    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NAME = String.valueOf(9083);
    /**
     * UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME is a String constant with value 9084.
     * Arises when error in creating trigger due to invalid NSName.
     */
    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME = String.valueOf(9084);
    /**
     * UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE is a String constant with value 9085.
     * Arises when error in creating trigger due to invalid package.
     */
    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf(9085);
    /**
     * UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION is a String constant with value 9086.
     * Arises when error in creating trigger due to insufficient permissions.
     */
    public static final String UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf(9086);
    /**
     * UNABLE_TO_CREATE_DUP_TRIGGER is a String constant with value 9087.
     * Arises when error in creating trigger, trigger with this name already exists.
     */
    public static final String UNABLE_TO_CREATE_DUP_TRIGGER = String.valueOf(9087);
    /**
     * NUMBER_MUST_BE_GT_0_OR_EQ_NEG1 is a String constant with value 9088.
     * Arises when number must be greater than 0 or -1.
     */
    public static final String NUMBER_MUST_BE_GT_0_OR_EQ_NEG1 = String.valueOf(9088);
    
    /**
     * NUMBER_MUST_BE_GT_OR_EQ_0 is a String constant with value 9089.
     * Arises when number must be greater than or equal to 0.
     */
    public static final String NUMBER_MUST_BE_GT_OR_EQ_0 = String.valueOf(9089);
    
    /**
     * SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER is a String constant with value 9090.
     * Arises when unable to publish to the broker the Document. Sync the document with the broker
     */
    public static final String SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER = String.valueOf(9090);
    
    /**
     * BROKER_NOT_REACHABLE is a String constant with value 9091.
     * Arises when the broker is not connected.
     */
    public static final String BROKER_NOT_REACHABLE = String.valueOf(9091);
    
    /**
     * {0}, {1} and {2} are joined by spaces in the text to show the construct that could not be
     * migrated. All three should be passed, even when one of them is blank.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER = String.valueOf(9092);
    /**
     * {0} is the field name that appears more than once in the filter being migrated.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_DUPLICATE_FIELDNAME = String.valueOf(9093);
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDNAME is a String constant with value 9094.
     * Arises when filter cannot be completely migrated. Contains field with an invalid name.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDNAME = String.valueOf(9094);
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDTYPE is a String constant with value 9095.
     * Arises when filter cannot be completely migrated. Contains an Object or Object List field.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDTYPE = String.valueOf(9095);
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_AND is a String constant with value 9096. 
     * Arises when filter cannot be completely migrated. Contains an invalid AND condition.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_AND = String.valueOf(9096);
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FUNCTION is a String constant with value 9097. 
     * Arises when filter cannot be completely migrated. Contains an invalid FUNCTION.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FUNCTION = String.valueOf(9097);
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_COMPARATOR is a String constant with value 9098. 
     * Arises when filter cannot be completely migrated. Contains an invalid comparator value.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_COMPARATOR = String.valueOf(9098);
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_NULL_COMPARATOR is a String constant with value 9099. 
     * Arises when filter cannot be completely migrated. Contains a NULL comparator value.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_NULL_COMPARATOR = String.valueOf(9099);
    
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_REGEX is a String constant with value 9100. 
     * Arises when filter cannot be completely migrated. Contains a REGEX value.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_REGEX = String.valueOf(9100);
    
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_BOOLEAN_VALUE is a String constant with value 9101. 
     * Arises when filter cannot be completely migrated. Contains an invalid Boolean value.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_BOOLEAN_VALUE = String.valueOf(9101);
    
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_OR is a String constant with value 9102. 
     * Arises when filter cannot be completely migrated. Contains an invalid OR condition.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_OR = String.valueOf(9102);
    
    /**
     * UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_NOT is a String constant with value 9103. 
     * Arises when filter cannot be completely migrated. Contains an invalid NOT condition.
     */
    public static final String UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_NOT = String.valueOf(9103);
    
    /**
     * OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS is a String constant with value 9104. 
     * Arises when operation is not supported when connection alias type is Local.
     */
    public static final String OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS = String.valueOf(9104);
    
    /**
     * This works like INVALID_TRIGGER_FILTER_MISMATCH but concerns provider filters on a UM
     * trigger. It keeps the doubled-quote form around {0}.
     */
    public static final String INVALID_UM_TRIGGER_FILTER_MISMATCH = String.valueOf(9105);
    
    /**
     * {0} names the kind of trigger that is limited to one condition holding a single document
     * type.
     */
    public static final String INVALID_TRIGGER_MULTI_DEST = String.valueOf(9106);
    
    /**
     * {0} names the kind of trigger that is refused for serial processing mode.
     */
    public static final String INVALID_TRIGGER_SERIAL = String.valueOf(9107);
    
    /**
     * {0} names the kind of trigger that is refused for duplicate document detection.
     */
    public static final String INVALID_TRIGGER_DUP_DETECTION = String.valueOf(9108);
    
    /**
     * {0} is the alias type and {1} is the operation, even though {1} appears first in the text.
     * This is the reverse of OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS, where {0} is the operation.
     */
    public static final String OPERATION_NOT_SUPPORTED_WITH_ALIAS = String.valueOf(9109);
  
    /**
     * Message key and message text pairs.
     */
    
    static final Object[][] contents = {
        
    	{CONFIG_FILE_NOT_EXIST, "Config file does not exist: {0}"},

	{INCOMPLETE_TRANSPORT_PROPERTIES, "Required property missing for creating {0} transport: {1}"},
 
	{INVALID_PRODUCER_ID,"Invalid Producer ID: {0}"},

	{INVALID_ENDPOINT_ID,"Invalid EndPoint ID: {0}"},

	{INVALID_CONNECTION_PROPERTIES, "Invalid connections properties for creating {0}" }, 

	{NO_PUBRECORD, "No matching Document Type exists for {0} " },

	{INVALID_DOCUMENT, "Data does not conform to the Publishable Document Type {0} errors: {1}" },

	{NO_TRANSPORT_FOR_ID,"No registered Transport for the given id: {0}"},

	{CERTFILE_REQUIRED_FOR_SSL,"Certificate file require for using SSL encryption"},

	{REQUEST_REPLY_ERROR, "No waiting thread for Document Id: {0}. Requestor might have timed out." },

	{NOT_PUB_RECORD, "{0} is not a Publishable Document Type. " },

	{EXCEPTION_INITIALIZING_CONFIGURATOR, "Error initializing Configurator: {0}"},
	
	{DISPATCHER_NOT_INITIALIZED, "Dispatcher is not initialized"},

	{BROKER_EXCEPTION, "BrokerException: {0}"},

	{MSG_EXCEEDED_DELIVERY_COUNT,"Rejected document because Dispatcher was unable to deliver document after {0} attempts"},

	{UNABLE_TO_SUBSCRIBE, "Broker Transport unable to subscribe to Publishable Document Type:{0}  BrokerEvent Type:{1} "},

	{NO_TRIGGER_FOR_EVENT, "Rejecting document as there is no enabled Trigger registered: "},

	{UNABLE_TO_INIT_DISPATCHER, "Unrecoverable Error while initializing the webMethods Messaging Subsystem (Dispatcher): {0}. No webMethods Messaging features will be available until this issue is resolved and the server is restarted."},

	{REQUEST_REPLY_TIMED_OUT, "Request timed out while waiting for reply"},

	{REQUEST_REPLY_INCORRECT_REPLY_TYPE, "Received incorrect document as Reply. Expecting {0} and received {1}"},

	{INVALID_DISPATCHER_MESSAGE, "Invalid DispatcherMessage {0}"},

	{UNABLE_TO_REGISTER_FACTORY, " Transport Factory: {0} not found."},

	{UNKNOWN_TRANSPORT_TYPE, " {0} Unknown Transport Type specified. Unable to create transport."},
	
	{UNABLE_TO_DELIVER,"{0} not configured. {1} operation can only be done after a {0} is configured."},

	{BROKER_VERSION_UNKNOWN, "Unknown broker version."},

	{BROKER_VERSION_NOT_SUPPORT, "Incompatible Broker version. The minimum Broker version required is 6.0."},

	{REDELIVERY_COUNT_EXCEEDED, "Redelivery count exceeded"},

	{TIMING_OUT, "Timing out"},

	{RESUBMITTING, "Submitting for Redelivery"},
	
	{INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES, "Duplicate condition name \'\'{1}\'\' in Trigger \'\'{0}\'\'"},
	
	{INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION, "Condition name \'\'{0}\'\' - Cannot have duplicate document types in AND join."},
	{INVALID_TRIGGER_FILTER_MISMATCH, "Cannot specify different filters for document type \'\'{0}\'\' within a single trigger"},
	
	/** Filter expression errors */
	{EXP_COMP, "Bad filter: \'\'{0}\'\': Broker filters must contain a comparator."},
	{EXP_TOKEN, "Bad filter: \'\'{0}\'\': Illegal token $null."},
	{EXP_FIELD, "Bad filter: \'\'{0}\'\': No such field \'\'{1}\'\': {2}"},
	{EXP_PATTERN, "Bad filter: \'\'{0}\'\': Pattern follows an invalid comparator."},
	{EXP_REGEX_BRACKET, "Bad filter: \'\'{0}\'\': Extended regular expression counting function \'\'{1}\'\' is not supported."},
	{EXP_REGEX_TRAILING_BACKSLASH, "Bad filter: \'\'{0}\'\': Regular expression has trailing backslash."},
	{EXP_REGEX_UNSUPPORTED_EXTENSION, "Bad filter: \'\'{0}\'\': Extended regular expression metacharacter \'\'{1}\'\' not supported."},
	{EXP_REGEX_UNSUPPORTED_CHARCLASS, "Bad filter: \'\'{0}\'\': Extended regular expression character class \'\'{1}\'\' not supported."},
	{EXP_INVALID_CHAR_FIELD, "Bad filter: \'\'{0}\'\': {1} is not valid for comparing to a Character field."},
	{EXP_INVALID_DATE_FIELD, "Bad filter: \'\'{0}\'\': {1} is not a valid date."},
	{EXP_INVALID_BOOLEAN, "Bad filter: \'\'{0}\'\': {1} is not a boolean expression."},
	{EXP_REGEX_BACKREF, "Bad filter: \'\'{0}\'\': Backreferences are not supported: \'\'{1}\'\'"},
	{EXP_ARRAY, "Bad filter: \'\'{0}\'\': Array indices cannot be converted to broker syntax: \'\'{1}\'\'"},
	{EXP_NUMBER_TYPE, "Bad filter: \'\'{0}\'\': Cannot compare a numeric type broker field to a non-numeric value: {1}"},
	{EXP_NUMBER_VALUE, "Bad filter: \'\'{0}\'\': Cannot compare a non-numeric type broker field to a numeric value: {1}"},
	{EXP_INCOMPATIBLE_TYPE, "Bad filter: \'\'{0}\'\': Cannot compare numeric broker field to a non-numeric broker field: {1}"},
	{EXP_STRCMP, "Bad filter: \'\'{0}\'\': String comparison behaviour is incompatible with the broker: {1}"},
	

	{BROKER_NOT_CONNECTED,"Unable to publish volatile Document: {0}. Broker not connected."},

	{JOIN_NULL_ACTIVATION, "No activation specified for Join Document:{0}."},

    /**
     * [90{56} The requests have different commands.]
     */
    {CMDS_NOT_ALL_SAME,"cmd for msgs all not the same or null"},

    /**
     * [90{57} The requests have different destinations.]
     */
    {DESTS_NOT_ALL_SAME,"destination for msgs all not the same or null"},

     /**
     * [90{58} Publish-on-success is suspended.]
     */
    {CPOS_SUSPENDED,"publish-on-success is suspended"},

    /**
     * [90{59} The maximum number of concurrent publish-on-success requests has been exceeded.]
     */
    {CPOS_EXCEEDED,"max concurrent publish-on-success is exceeded"},

    {TRIGGER_EXECUTION_THREADS,"Trigger execution threads"},
    
    {DOCUMENT_STORE_CAPACITY,"Document store runtime capacity"},
    
	{STORE_MISSING,"Document store is missing for {2}"},

	{STEP_SIZE_POSITIVE,"Step size for {2} must be positive and no greater than 100: {3}"},

	{REQUEST_REPLY_ERROR_REPLY,"Error reply {0} received. adapterType:{1}, errorCategory:{2},errorText:{3},eventId:{4}"},
	
	{MISSING_REQUIRED_PARAMETER, "Missing required parameter: \"{0}\"."},

	{TRIGGER_NOT_FOUND, "Trigger not found for triggerName: \"{0}\"."},

	{UNABLE_TO_GET_TRIGGER_STATUS, "Unable to get status for Trigger \"{0}\": No IControlObject found."},

	{UNABLE_TO_GET_TRIGGER_STATUS_EX, "Unable to get status for Trigger \"{0}\": {1}"},

	{UNABLE_TO_GET_TRIGGER_MSG_EX, "Unable to get Trigger document \"{0}\": {1}"},
	
	{INVALID_TRIGGER_MIXED_ALIASES, "webMethods Messaging trigger {0} is invalid. All document types in the trigger must use the same alias."},
	
	{TRIGGER_IS_LOCKED, "Trigger \"{0}\" is locked. Change not permitted."},
	
	{UNABLE_TO_SUSPEND, "Unable to suspend document {0} for Trigger \"{1}\": No IControlObject found."},
	
	{UNABLE_TO_SUSPEND_EX, "Unable to suspend document {0} for Trigger \"{1}\": {2}"},
	
	{UNABLE_TO_RESUME, "Unable to resume document {0} for Trigger \"{1}\": No IControlObject found."},
	
	{UNABLE_TO_RESUME_EX, "Unable to resume document {0} for Trigger \"{1}\": {2}"},
	
	{UNABLE_TO_PERSIST_CHANGE, "Unable to persist the change made to Trigger \"{0}\": {1}"},
	
	{EXTHREADS_CANT_EXCEED_CAP, "maxExecutionThreads cannot exceed queueCapacity"},
	
	{REFILL_CANT_EXCEED_CAP, "queueRefillLevel cannot exceed queueCapacity"},
	
	{NUMBER_MUST_BE_POSITIVE, "{0} must be a positive number."},
	
	{BROKER_NOT_CONNECTED_GENERAL,"Unable to publish Document: {0}. Broker not connected."},
	
	{UNABLE_TO_CREATE_TRIGGER_EX, "Unable to create trigger \"{0}\": {1}"},
	
	{UNABLE_TO_CREATE_TRIGGER_INVALID_NAME, "Unable to create trigger \"{0}\". Invalid Trigger Name."},
	
	{UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME, "Unable to create trigger \"{0}\". Invalid NSName."},
	
	{UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE, "Unable to create trigger \"{0}\". Package \"{1}\" does not exist."},
	
	{UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, "Unable to create trigger \"{0}\": Insufficient Write ACL privileges."},
	
	{UNABLE_TO_CREATE_DUP_TRIGGER, "Unable to create trigger \"{0}\". A trigger with this name already exists."},
	
	{NUMBER_MUST_BE_GT_0_OR_EQ_NEG1, "{0} must me greater than 0 or -1."},
	
	{NUMBER_MUST_BE_GT_OR_EQ_0, "{0} must me greater than or equal to 0."},
	
	{SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER, "Unable to publish to the broker the Document: {0}. Sync the document with the broker."},
	
	{BROKER_NOT_REACHABLE,"Broker not connected."}, 
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER, "Filter cannot be completely migrated to Provider Filter (UM). Contains an unsupported construct:{0} {1} {2}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_DUPLICATE_FIELDNAME, "Filter cannot be completely migrated to Provider Filter (UM). Contains duplicate field name:{0}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDNAME, "Filter cannot be completely migrated to Provider Filter (UM). Contains field with an invalid name:{0}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FIELDTYPE, "Filter cannot be completely migrated to Provider Filter (UM). Contains an Object or Object List field:{0}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_AND, "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid AND condition:{0} - {1}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_FUNCTION, "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid FUNCTION."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_COMPARATOR, "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid comparator value:{0} - {1}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_NULL_COMPARATOR, "Filter cannot be completely migrated to Provider Filter (UM). Contains a NULL comparator value:{0} - {1}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_REGEX, "Filter cannot be completely migrated to Provider Filter (UM). Contains a REGEX value:{0} {1}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_BOOLEAN_VALUE, "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid Boolean value:{0}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_OR, "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid OR condition:{0} - {1}."},
	
	{UM_MIGRATE_NOT_MIGRATABLE_FILTER_INVALID_NOT, "Filter cannot be completely migrated to Provider Filter (UM). Contains an invalid NOT condition:{0}."},
	
	{OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS, "{0} operation is not supported when connection alias type is Local."},
	
	{INVALID_UM_TRIGGER_FILTER_MISMATCH, "Cannot specify different provider filters for document type \'\'{0}\'\' within a single UM trigger"},
	
	{INVALID_TRIGGER_MULTI_DEST, "{0} triggers cannot specify more than one condition or more than one document type within a condition."},
	
	{INVALID_TRIGGER_SERIAL, "{0} triggers do not support serial processing mode in this release."},
	
	{INVALID_TRIGGER_DUP_DETECTION, "{0} triggers do not support the duplicate document detection feature in this release."},
	
	{OPERATION_NOT_SUPPORTED_WITH_ALIAS, "{1} operation is not supported when connection alias type is {0}."}
 
       
    };
}
