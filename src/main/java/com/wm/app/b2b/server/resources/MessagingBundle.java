/*
 * Maps numeric message codes of a messaging subsystem to English log and error texts, held in a
 * list-style resource bundle. One table holds two kinds of key. Each int code is joined to the
 * facility number 153 with a dot, so STARTED becomes the key "153.0". Each 9xxx String code is
 * used bare, so MISSING_REQUIRED_PARAMETER is the key "9001". getContents returns that static
 * table, getFacility reports the same 153 used in the int keys, and getProdComponent returns a
 * fixed tag. In each text, the numbered placeholders {0}, {1} and so on mark argument slots by
 * position, so callers must pass arguments in the order the text expects.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message resources for the webMethods Messaging facility.
 *
 */
public class MessagingBundle extends B2BListResourceBundle
{
    //----------------------------------------------------------
    // IntroLevel 153.x
    //----------------------------------------------------------
    private static final int FAC = 153;

    /**
     * The int codes run from here down to LOG_UNEXPECTED_ERROR. A code only becomes a key through
     * the FAC + "." + code joining in contents, so 0 gives "153.0". A new int code needs both a
     * constant here and a row in contents built the same way, or its key has no text in this
     * table. STARTED's text takes no arguments.
     */
    public static final int STARTED                                     = 0;
    /**
     * Takes no arguments, like STARTED.
     */
    public static final int SHUTDOWN                                    = 1;
    /**
     * {0} is the thread pool maximum that could not be set.
     */
    public static final int UNABLE_TO_SET_THREAD_MAX                    = 2;
    /**
     * {0} carries the whole detail of the load failure. The file name and the cause are not passed
     * separately.
     */
    public static final int ERROR_LOADING_CONFIG                        = 3;
    /**
     * {0} is the alias name and {1} is the cause.
     */
    public static final int ERROR_STARTING_CONNECTION_ALIAS             = 4;
    /**
     * Takes the same two arguments as ERROR_STARTING_CONNECTION_ALIAS. Only the text differs: it
     * adds that the alias is now disabled.
     */
    public static final int ERROR_STARTING_CONNECTION_ALIAS_DISABLING   = 5;
    /**
     * {0} is the alias name.
     */
    public static final int CONNECTION_ALIAS_STOPPED                    = 6;
    /**
     * {0} is the alias name, the same single argument as CONNECTION_ALIAS_STOPPED.
     */
    public static final int CONNECTION_ALIAS_STARTED                    = 7;
    /**
     * {0} is the alias and {1} is the wait in milliseconds. For example, passing "a" and 5000
     * reads as waiting up to 5000 milliseconds.
     */
    public static final int PUBLISH_WAIT                                = 8;
    /**
     * {0} is the missing file.
     */
    public static final int MESSAGING_CONFIG_FILE_NOT_FOUND             = 9;
    /**
     * Takes no arguments. The text reports that default aliases are being created.
     */
    public static final int WM_MESSAGING_NOT_CONFIGURED                 = 10;
    /**
     * {0} is the file name, which the text wraps in quotes, and {1} is the cause.
     */
    public static final int UNABLE_TO_LOAD_CONFIG                       = 11;
    /**
     * Takes only {0}, the file name. The not-found wording is fixed in the text, so no cause
     * argument is expected.
     */
    public static final int UNABLE_TO_LOAD_CONFIG_FNF                   = 12;
    /**
     * {0} is the alias being registered.
     */
    public static final int REGISTERING_NEW_ALIAS                       = 13;
    /**
     * Takes no arguments. The configuration file name is written literally in the text rather than
     * passed in.
     */
    public static final int NO_DATA_IN_CONFIG                           = 14;
    /**
     * {0} is the alias and {1} is the cause.
     */
    public static final int UNABLE_TO_LOAD_ALIAS_CONFIG                 = 15;
    /**
     * {0} is the trigger and {1} is the cause of the task failure.
     */
    public static final int COULD_NOT_START_EXECUTION_TASK              = 16;
    /**
     * {0} is the alias whose CSQ could not be destroyed and {1} is the cause.
     */
    public static final int UNABLE_TO_DESTROY_CSQ                       = 17;

    /**
     * Code 18 has no constant. Each value is part of a fixed key "153.n", so a gap stays unused
     * rather than having later codes renumbered, since renumbering would change every later key.
     * {0} is the cause.
     */
    public static final int UNABLE_TO_START_CSQ_FACTORY                 = 19;
    /**
     * Codes 20 and 21 have no constant. Argument order here is {0} the session type, {1} the alias
     * and {2} the cause, unlike most alias messages, which put the alias first.
     */
    public static final int ERROR_CLOSING_SESSION                       = 22;
    /**
     * {0} is the cause of the shutdown error.
     */
    public static final int ERROR_SHUTTING_DOWN_CSQ_FAC                 = 23;
    /**
     * {0} is the dispatcher name, which the text quotes, and {1} is the cause.
     */
    public static final int CSQ_UNABLE_TO_RETRIEVE_PRODUCER             = 24;
    /**
     * Same two arguments as CSQ_UNABLE_TO_RETRIEVE_PRODUCER: the dispatcher name and the
     * exception.
     */
    public static final int CSQ_DISPATCHER_FAILURE                      = 25;
    /**
     * Takes four arguments: {0} the dispatcher, {1} the destination, {2} the retry count and {3}
     * the cause. For example, 3 passed as {2} reads "after 3 retries".
     */
    public static final int CSQ_UNABLE_TO_SEND_AFTER_RETRY              = 26;
    /**
     * Takes three arguments, the same as CSQ_UNABLE_TO_SEND_AFTER_RETRY without the retry count:
     * dispatcher, destination and cause.
     */
    public static final int CSQ_UNABLE_TO_SEND                          = 27;
    /**
     * {0} is the CSQ name. The text fixes the retry count at two.
     */
    public static final int CSQ_OOM_DURING_ACK                          = 28;
    /**
     * Takes no arguments. Its text reports that an acknowledgment retry worked, so it pairs with
     * CSQ_OOM_DURING_ACK.
     */
    public static final int CSQ_OOM_DURING_ACK_SUCCESS                  = 29;
    /**
     * {0} is the dispatcher and {1} is the cause.
     */
    public static final int CSQ_UNABLE_TO_ACK                           = 30;
    /**
     * Takes no arguments. Unlike CSQ_OOM_DURING_ACK, it carries no queue name.
     */
    public static final int CSQ_OOM_DURING_SEND                         = 31;
    /**
     * Takes no arguments. It pairs with CSQ_OOM_DURING_SEND when the send retry works.
     */
    public static final int CSQ_OOM_DURING_SEND_SUCCESS                 = 32;

    /**
     * Codes 33 to 39 have no constant, and the trigger-related codes start at 40. {0} is the
     * trigger and {1} is the principal added.
     */
    public static final int ADDED_SUBSCRIPTION_PRINCIPAL                = 40;
    /**
     * {0} is the trigger and {1} is the cause.
     */
    public static final int PREPROCESSING_FAILURE                       = 41;
    /**
     * Takes three arguments: {0} the trigger, {1} the message identifier and {2} the cause.
     */
    public static final int PROCESSING_FAILURE                          = 42;
    /**
     * Same three-argument shape as PROCESSING_FAILURE.
     */
    public static final int POSTPROCESSING_FAILURE                      = 43;
    /**
     * {0} is the trigger and {1} is the cause.
     */
    public static final int ERROR_RELOADING_TRIGGER                     = 44;
    /**
     * {0} is the trigger.
     */
    public static final int ACKNOWLEDGED_MESSAGES                       = 45;
    /**
     * {0} is the trigger, as for ACKNOWLEDGED_MESSAGES.
     */
    public static final int RECOVERED_MESSAGES                          = 46;
    /**
     * Takes no arguments.
     */
    public static final int WARNING_INITIALIZING_SESSION                = 47;
    /**
     * {0} is the alias that could not connect.
     */
    public static final int DISCONNECTED_FROM_UM_INACTIVE               = 48;
    /**
     * {0} is the alias and {1} is the number of reconnect attempts the text announces.
     */
    public static final int DISCONNECTED_FROM_UM                        = 49;
    /**
     * {0} is the alias.
     */
    public static final int RECONNECTED_TO_UM                           = 50;
    /**
     * {0} is the pool's maximum thread count.
     */
    public static final int CREATED_TRIGGER_THREAD_POOL                 = 51;
    /**
     * {0} is the alias whose triggers are starting.
     */
    public static final int STARTING_ALL_TRIGGERS                       = 52;
    /**
     * {0} is the trigger and {1} is the cause.
     */
    public static final int UNABLE_TO_START_TRIGGER                     = 53;
    /**
     * {0} is the alias whose triggers are stopping.
     */
    public static final int STOPPING_ALL_TRIGGERS                       = 54;
    /**
     * {0} is the trigger and {1} is the document type or types it depends on.
     */
    public static final int RELOAD_TRIGGER_BC_DEPENDENCY                = 55;
    /**
     * The constant name is used as it stands, spelling included. Renaming it means changing every
     * reference. {0} is the trigger and {1} is the alias.
     */
    public static final int RELOAD_TRIGGER_BC_ALIAS_DEPENDENY           = 56;
    /**
     * {0} is the trigger and {1} is the allotted shutdown time in seconds.
     */
    public static final int FORCING_TRIGGER_TO_STOP                     = 57;
    /**
     * {0} is the trigger and {1} is the exception.
     */
    public static final int TRIGGER_STOPPING_BC_ERROR                   = 58;
    /**
     * Takes three arguments: {0} the alias, {1} the attempt number and {2} the total attempts. For
     * example, 2 and 5 read "attempt 2 of 5".
     */
    public static final int TRY_AGAIN_TO_UM                             = 59;
    /**
     * {0} is the alias and {1} is the number of attempts made before giving up.
     */
    public static final int TRY_AGAIN_TO_UM_ENDED                       = 60;
    /**
     * {0} is the trigger.
     */
    public static final int TRIGGER_DISCONNECTED_FROM_UM                = 61;
    /**
     * {0} is the trigger.
     */
    public static final int TRIGGER_RECONNECTED_TO_UM                   = 62;
    /**
     * {0} is the trigger and {1} is the wait time.
     */
    public static final int TRIGGER_TRY_AGAIN_TO_UM                     = 63;
    /**
     * {0} is the trigger.
     */
    public static final int TRIGGER_TRY_AGAIN_TO_UM_ENDED               = 64;
    /**
     * {0} is the trigger and {1} is the error type that blocked its first load.
     */
    public static final int RELOAD_TRIGGER_IN_ERROR_STATE               = 65;
    /**
     * {0} is the trigger. The next three state codes take the same single argument.
     */
    public static final int TRIGGER_STARTED                             = 66;
    /**
     * {0} is the trigger.
     */
    public static final int TRIGGER_STOPPED                             = 67;
    /**
     * {0} is the trigger.
     */
    public static final int TRIGGER_SUSPENDED                           = 68;
    /**
     * {0} is the trigger.
     */
    public static final int TRIGGER_RESUMED                             = 69;
    /**
     * {0} is the trigger and {1} is the rejected message's identifier.
     */
    public static final int TRIGGER_NO_ROUTING_RULE_FOUND               = 70;
    /**
     * Takes only {0}, the trigger. The batch text names no message.
     */
    public static final int TRIGGER_NO_ROUTING_RULE_FOUND_BATCH         = 71;
    /**
     * Takes no arguments.
     */
    public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK         = 72;
    /**
     * Takes no arguments.
     */
    public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER       = 73;
    /**
     * {0} is the trigger now being monitored.
     */
    public static final int RESOURCE_MONITOR_MONITORING_TRIGGER         = 74;
    /**
     * {0} is the service invoked and {1} is the resource status, which the text quotes.
     */
    public static final int RESOURCE_MONITOR_CHECKING_RESOURCE          = 75;
    /**
     * {0} is the service and {1} is the exception.
     */
    public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION= 76;
    /**
     * {0} is the trigger.
     */
    public static final int RESOURCE_MONITOR_RESUMED_TRIGGER            = 77;
    /**
     * {0} is the trigger and {1} is the exception.
     */
    public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION  = 78;
    /**
     * {0} is the exception.
     */
    public static final int INVALID_UM_API_ACK                          = 79;
    /**
     * {0} is the alias.
     */
    public static final int REQ_REPLY_STARTING_HANDLER                  = 80;
    /**
     * {0} is the alias.
     */
    public static final int REQ_REPLY_STOPPING_HANDLER                  = 81;
    /**
     * {0} is the alias and {1} is the package that is not yet ready.
     */
    public static final int PKG_NOT_READY                               = 82;
    /**
     * {0} is the alias and {1} is the wait in milliseconds, the same shape as PUBLISH_WAIT.
     */
    public static final int WAITING_TO_RECONNECT                        = 83;
    /**
     * {0} is the cause.
     */
    public static final int HISTORY_DB_UNABLE_TO_ACK                    = 84;
    /**
     * {0} is the cause.
     */
    public static final int HISTORY_DB_UNABLE_TO_DELETE                 = 85;
    /**
     * {0} is the trigger and {1} is the cause. The text tells the reader the trigger is suspended
     * and must be restarted by hand.
     */
    public static final int HISTORY_DB_NOT_CONFIGURED                   = 86;
    /**
     * Same two arguments as HISTORY_DB_NOT_CONFIGURED. This text says the resource will be
     * monitored instead of requiring a manual restart.
     */
    public static final int HISTORY_DB_NOT_AVAILABLE                    = 87;
    /**
     * Takes three arguments: {0} the trigger, {1} the document identifier and {2} the delivery
     * limit.
     */
    public static final int TRIGGER_EXCEEDED_DELIVERY_COUNT             = 88;
    /**
     * {0} is the trigger and {1} is the decoding exception.
     */
    public static final int DECODING_FAILURE                            = 89;
    /**
     * {0} is the key and {1} is the cause.
     */
    public static final int CANT_RETRIEVE_PASS                          = 90;
    /**
     * Same two arguments as CANT_RETRIEVE_PASS: the key and the cause.
     */
    public static final int CANT_SET_PASS                               = 91;
    /**
     * Code 92 has no constant. {0} is the trigger, {1} is the durable name and {2} is the channel.
     */
    public static final int CREATED_SERIAL_DURABLE                      = 93;
    /**
     * {0} is the alias, {1} is the retry interval in seconds and {2} is the cause. Here the cause
     * comes last, not second as in ERROR_STARTING_CONNECTION_ALIAS.
     */
    public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY       = 94;
    /**
     * Same three arguments as CREATED_SERIAL_DURABLE: trigger, object name and channel.
     */
    public static final int CREATED_NAMED_OBJECT                        = 95;
    /**
     * {0} is the channel and {1} is the alias.
     */
    public static final int CHANNEL_CREATED                             = 96;
    /**
     * {0} is the channel and {1} is the alias.
     */
    public static final int CHANNEL_ALREADY_EXISTS                      = 97;
    /**
     * {0} is the channel, {1} is the alias and {2} is the cause.
     */
    public static final int CHANNEL_NOT_CREATED                         = 98;
    /**
     * {0} is the channel and {1} is the alias.
     */
    public static final int CHANNEL_NOT_CREATED_NOT_CONNECTED           = 99;
    /**
     * {0} is the channel and {1} is the alias.
     */
    public static final int CHANNEL_DELETED                             = 100;
    /**
     * {0} is the channel, {1} is the alias and {2} is the cause.
     */
    public static final int CHANNEL_NOT_DELETED                         = 101;
    /**
     * {0} is the channel and {1} is the alias.
     */
    public static final int CHANNEL_NOT_DELETED_NOT_CONNECTED           = 102;
    /**
     * {0} is the channel and {1} is the alias.
     */
    public static final int CHANNEL_NOT_DELETED_NOT_EXIST               = 103;
    /**
     * Takes three arguments: {0} the durable, {1} the channel and {2} the alias.
     */
    public static final int REMOVED_NAMED_OBJ                           = 104;
    /**
     * Takes four arguments: durable, channel, alias and cause.
     */
    public static final int CANNOT_REMOVE_NAMED_OBJ                     = 105;
    /**
     * Takes three arguments: durable, channel and alias.
     */
    public static final int CANNOT_REMOVE_NAMED_OBJ_NOT_CONNECTED       = 106;
    /**
     * Takes no arguments. The value is written with a tab, but the value alone forms the key
     * "153.107".
     */
    public static final int NO_ADMIN_ON_UM_PREFIX_SHARED				= 107;
    /**
     * {0} is the trigger and {1} is the cause.
     */
    public static final int UNABLE_TO_SUBSCRIBE                         = 108;
    /**
     * The row for this code and for the codes up to PUB_SUB_NOT_LICENSED sits at the very end of
     * contents, after the String-keyed rows, so look there when editing them. {0} is the
     * transaction id and {1} is the exception.
     */
    public static final int TRANSACTION_COMMIT_FAILED                   = 109;
    /**
     * The text names {0} and {2} only. The trigger goes first and the channel must be passed as
     * the third argument.
     */
    public static final int CANNOT_REPLACE_SERIAL_DURABLE               = 110;
    /**
     * Uses the same argument positions as CANNOT_REPLACE_SERIAL_DURABLE: {0} the trigger and {2}
     * the channel.
     */
    public static final int CANNOT_REPLACE_SHARED_DURABLE               = 111;
    /**
     * Takes four arguments: {0} the alias, {1} the document type, {2} the channel and {3} the
     * encoding type.
     */
    public static final int SYNC_DOCTYPE                                = 112;
    /**
     * {0} is the trigger, {1} is the number of running threads and {2} is the wait in seconds.
     */
    public static final int TRIGGER_STILL_RUNNING                       = 113;
    /**
     * Its row sits right after FORCING_TRIGGER_TO_STOP rather than in numeric order. {0} is the
     * trigger and {1} is the running thread count.
     */
    public static final int FORCING_TRIGGER_TO_STOP_FOR_BROKER          = 114;
    /**
     * Takes no arguments. The next String code, 9001, is far above this range.
     */
    public static final int PUB_SUB_NOT_LICENSED                        = 115;

    // credentials
    public static final int UM_BA_PWD_SAVE_EXCEP    					= 401;
    /**
     * The credential codes start at 401, well apart from the 1xx codes, and still key as "153.401"
     * and so on. {0} names the component that failed, {1} is the handle and {2} is the exception.
     */
    public static final int UM_BA_PWD_RET_EXCEP 						= 402;
    /**
     * {0} is the handle.
     */
    public static final int UM_BA_NO_PWD_RET    						= 403;
    /**
     * {0} is the alias whose authentication type is reset.
     */
    public static final int UM_AUTH_TYPE_RESET_TO_NONE  				= 404;
    
    /**
     * The whole text is just {0}, so the caller's single argument becomes the entire message.
     */
    public static final int LOG_MSG                                     =  998;
    /**
     * {0} is the error detail.
     */
    public static final int LOG_UNEXPECTED_ERROR                        =  999;


    //----------------------------------------------------------
    // IntroLevel 153.9xxx
    //----------------------------------------------------------

    public static final String MISSING_REQUIRED_PARAMETER               = String.valueOf(     9001);
    /**
     * From here on, codes are Strings built with String.valueOf, so each constant is already its
     * full key, such as "9002". Their rows use the constant directly, not FAC + ".", so these keys
     * carry no "153." prefix. {0} is the parameter name and {1} is the value.
     */
    public static final String INVALID_PARAMETER                        = String.valueOf(     9002);
    /**
     * {0} is the alias name.
     */
    public static final String CONNECTION_ALIAS_ALREADY_EXISTS          = String.valueOf(     9003);
    /**
     * {0} is the alias.
     */
    public static final String NO_CSQ_FOUND                             = String.valueOf(     9004);
    /**
     * {0} is the cause.
     */
    public static final String UNABLE_TO_PERSIST_TO_CSQ                 = String.valueOf(     9005);
    /**
     * {0} is the cause.
     */
    public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE       = String.valueOf(     9006);
    /**
     * {0} is the write error and {1} is the CSQ error that came first.
     */
    public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX = String.valueOf(     9007);
    /**
     * {0} is the cause.
     */
    public static final String CSQ_UNABLE_TO_RETRIEVE_MSG               = String.valueOf(     9008);
    /**
     * {0} is the alias and {1} is the cause.
     */
    public static final String UNABLE_TO_SEND                           = String.valueOf(     9009);
    /**
     * {0} is the trigger and {1} is the cause.
     */
    public static final String UNABLE_TO_STOP_LISTENER                  = String.valueOf(     9010);
    /**
     * {0} is the trigger and {1} is the cause.
     */
    public static final String UNABLE_TO_RESUME_LISTENER                = String.valueOf(     9011);
    /**
     * Takes no arguments.
     */
    public static final String SUBSYSTEM_NOT_INITIALIZED                = String.valueOf(     9012);
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_CHANGE_ENABLED_ALIASES            = String.valueOf(     9013);
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_DELETE_ENABLED_ALIASES            = String.valueOf(     9014);
    /**
     * Codes 9015 and 9016 are skipped here; 9015 is used later by REQ_REP_FAILED_NO_REPLY. {0} is
     * the alias name.
     */
    public static final String NO_ALIAS_FOUND                           = String.valueOf(     9017);

    /**
     * Codes 9018 and 9019 have no constant. None of the three CSQ texts takes arguments.
     */
    public static final String CANNOT_POP_CSQ_WHILE_ACTIVE              = String.valueOf(     9020);
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE             = String.valueOf(     9021);
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE            = String.valueOf(     9022);

    /**
     * Codes 9023 to 9028 have no constant. {0} is the trigger.
     */
    public static final String TRIGGER_ALREADY_RUNNING                  = String.valueOf(     9029);
    /**
     * Takes no arguments.
     */
    public static final String REQ_REP_FAILED_NO_ENV                    = String.valueOf(     9030);
    /**
     * Takes no arguments.
     */
    public static final String REQ_REP_FAILED_NO_TAG                    = String.valueOf(     9031);
    /**
     * Uses 9015, out of order with its neighbours. String keys must stay unique across every
     * String constant, so search all of them before reusing a number. Takes no arguments.
     */
    public static final String REQ_REP_FAILED_NO_REPLY                  = String.valueOf(     9015);
    /**
     * {0} is the reply channel and {1} is the cause.
     */
    public static final String REQ_REP_CANNOT_CREATE_CHANNEL            = String.valueOf(     9032);
    /**
     * {0} is the reply channel and {1} is the cause.
     */
    public static final String REQ_REP_CANNOT_START_LISTENER            = String.valueOf(     9033);
    /**
     * {0} is the reply channel and {1} is the cause.
     */
    public static final String REQ_REP_CANNOT_STOP_LISTENER             = String.valueOf(     9034);
    /**
     * {0} is the alias.
     */
    public static final String REQ_REP_HANDLER_NOT_CONFIGURED           = String.valueOf(     9035);
    /**
     * {0} is the alias.
     */
    public static final String REQ_REP_HANDLER_NULL                     = String.valueOf(     9036);

    public static final String CANNOT_UPDATE_TRIGGER                    = String.valueOf(     9043);
    /**
     * {0} is the trigger name, which the text quotes.
     */
    public static final String CANNOT_CREATE_TRIGGER_INVALID_NAME       = String.valueOf(     9044);
    /**
     * {0} is the trigger name.
     */
    public static final String CANNOT_CREATE_TRIGGER_INVALID_NSNAME     = String.valueOf(     9045);
    /**
     * {0} is the trigger and {1} is the package that does not exist.
     */
    public static final String CANNOT_CREATE_TRIGGER_INVALID_PACKAGE    = String.valueOf(     9046);
    /**
     * {0} is the trigger name.
     */
    public static final String CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf(9047);
    /**
     * {0} is the trigger name.
     */
    public static final String CANNOT_CREATE_DUP_TRIGGER                = String.valueOf(     9048);

    /**
     * {0} is the alias, which the text quotes.
     */
    public static final String CONNECTION_ALIAS_DISABLED                = String.valueOf(     9049);

    /**
     * {0} is the alias and {1} is the detail of the failure.
     */
    public static final String ERROR_CREATING_UM_SESSION_ATTRIBUTES     = String.valueOf(     9050);
    /**
     * {0} is the cause.
     */
    public static final String ERROR_CREATING_UM_SESSION                = String.valueOf(     9051);
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_CREATE_MP_SESSION_NULL            = String.valueOf(     9052);
    /**
     * {0} is the cause.
     */
    public static final String ERROR_CREATING_SESSION                   = String.valueOf(     9053);
    /**
     * Unlike DISCONNECTED_FROM_UM, the text names no alias. {0} is only the reconnect attempt
     * count.
     */
    public static final String DISCONNECTED_FROM_UM_EX                  = String.valueOf(     9054);
    /**
     * {0} is the alias.
     */
    public static final String CONNECTION_ALIAS_NOT_CONNECTED           = String.valueOf(     9055);
    /**
     * {0} is the trigger.
     */
    public static final String TRIGGER_DISCONNECTED                     = String.valueOf(     9056);

    /**
     * Takes no arguments.
     */
    public static final String BROKER_ALIAS_EXISTS                      = String.valueOf(     9057);
    /**
     * Takes no arguments.
     */
    public static final String DES_PROVIDER_DISCONNECTED                = String.valueOf(     9058);

    /**
     * Takes no arguments.
     */
    public static final String CANNOT_DELETE_DEFAULT_ALIAS              = String.valueOf(     9059);
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_DELETE_AUDIT_UM_ALIAS             = String.valueOf(     9060);
    
    /**
     * Takes no arguments.
     */
    public static final String CANNOT_RUN_TRIGGER_NO_THREADS            = String.valueOf(     9061);

    //----------------------------------------------------------
    // IntroLevel 153.92xx
    //----------------------------------------------------------
    public static final String INVALID_TRIGGER_GENERIC_ERROR            = String.valueOf(     9200);

    //----------------------------------------------------------
    // IntroLevel 153.93xx
    //----------------------------------------------------------
    public static final String UM_ADMIN_OP_FAILED                       = String.valueOf(     9300);
    /**
     * {0} is the document type that was not found.
     */
    public static final String UM_PROTOBUF_CODER_NO_NSRECORD            = String.valueOf(     9301);
    /**
     * {0} is the document type that lacks a descriptor.
     */
    public static final String UM_PROTOBUF_CODER_NO_DESCRIPTOR           = String.valueOf(     9302);
    /**
     * Takes no arguments.
     */
    public static final String UM_PROTOBUF_CODER_NO_PDTNAME             = String.valueOf(     9303);
    
    //----------------------------------------------------------
    // IntroLevel 153.94xx
    // for UM connection parameter(s)
    //----------------------------------------------------------
    public static final String UM_BA_NO_USER_PWD_FND                 	 	= String.valueOf(	9450);
    /**
     * Takes no arguments, like UM_BA_NO_USER_PWD_FND.
     */
    public static final String UM_SSL_NO_KS_OR_TS_FND 						= String.valueOf(	9451);
    /**
     * Takes no arguments.
     */
    public static final String UM_SSL_NO_KEY_ALIAS_FND 						= String.valueOf(	9452);
    /**
     * Takes no arguments.
     */
    public static final String UM_SSL_NO_KS_FOR_KEY 				 		= String.valueOf(	9453);
    /**
     * {0} is the key alias and {1} is the keystore alias. Both are quoted in the text.
     */
    public static final String UM_SSL_INVALID_KEY_ALIAS						= String.valueOf(	9454);
    /**
     * {0} is the keystore alias.
     */
    public static final String INVALID_KEYSTOREALIAS						= String.valueOf(	9455);

    //----------------------------------------------------------
    // IntroLevel 153.98xx
    //----------------------------------------------------------
    public static final String CONCURRENT                               = String.valueOf(     9800);
    /**
     * Like CONCURRENT and NOT_CONNECTED, its text is a short label with no placeholders rather
     * than a sentence.
     */
    public static final String SERIAL                                   = String.valueOf(     9801);
    /**
     * Takes no arguments.
     */
    public static final String NOT_CONNECTED                            = String.valueOf(     9802);



    //----------------------------------------------------------
    // IntroLevel 153.999x
    //----------------------------------------------------------
    public static final String TRIGGER_UNEXPECTED_ERROR                 = String.valueOf(     9998);
    /**
     * {0} is the error detail. TRIGGER_UNEXPECTED_ERROR takes the trigger as {0} and the detail as
     * {1}.
     */
    public static final String UNEXPECTED_ERROR                         = String.valueOf(     9999);

    /**
     * Returns the same fixed one-letter tag on every call. It does not depend on any code or on
     * the table.
     */
    public String getProdComponent()
    {
        return "S";
    }

    /**
     * Returns FAC, the same 153 used to build every int-coded key in contents, so the reported
     * facility and the key prefix stay in step.
     */
    public int getFacility()
    {
        return FAC;
    }

    /**
     * Returns the static contents array itself, so every call and every instance gets the same
     * reference. Changing a row through it would change the text for all users of this table.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a pair of key and text. Both key forms end up as Strings. For int codes, 153 +
     * "." gives "153.", and appending 22 gives "153.22". For 9xxx codes, the String constant is
     * used as the key unchanged. Rows are grouped loosely, not in strict numeric order. Each key
     * must appear only once, and every constant declared above has one row here.
     */
    static final Object[][] contents = {
        // IntroLevel 153.x
        { FAC + "." +  STARTED                     , "webMethods Messaging subsystem started" },
        { FAC + "." +  SHUTDOWN                    , "webMethods Messaging subsystem shutdown completed" },
        { FAC + "." +  UNABLE_TO_SET_THREAD_MAX    , "webMethods Messaging Runtime Configuration Internal Error. Unable to set thread pool max: {0}" },
        { FAC + "." +  ERROR_LOADING_CONFIG        , "An error occurred while loading webMethods Messaging configuration file: {0}" },
        { FAC + "." +  ERROR_STARTING_CONNECTION_ALIAS,
                                                     "Unable to start webMethods Messaging connection alias {0}: {1}" },
        { FAC + "." +  ERROR_STARTING_CONNECTION_ALIAS_DISABLING,
                                                     "Unable to start webMethods Messaging connection alias {0}. The alias is now disabled: {1}" },
        { FAC + "." +  CONNECTION_ALIAS_STOPPED            , "webMethods Messaging connection alias {0} stopped" },
        { FAC + "." +  CONNECTION_ALIAS_STARTED            , "webMethods Messaging connection alias {0} started" },
        { FAC + "." +  PUBLISH_WAIT                        , "UM connection alias {0} is attempting to publish but the primary UM session is down. Now waiting up to {1} milliseconds for reconnect." },
        { FAC + "." +  MESSAGING_CONFIG_FILE_NOT_FOUND    , "webMethods Messaging configuration file not found: {0}" },
        { FAC + "." +  WM_MESSAGING_NOT_CONFIGURED       , "webMethods Messaging subsystem is not configured. The default webMethods Messaging connection aliases are being created." },
        { FAC + "." +  UNABLE_TO_LOAD_CONFIG       , "Unable to load webMethods Messaging configuration file \"{0}\": {1}" },
        { FAC + "." +  UNABLE_TO_LOAD_CONFIG_FNF   , "Unable to load webMethods Messaging configuration file \"{0}\": File not found." },
        { FAC + "." +  REGISTERING_NEW_ALIAS       , "Registering webMethods Messaging connection alias {0}" },
        { FAC + "." +  NO_DATA_IN_CONFIG           , "\"messaging.cnf\" file contains no configuration data." },
        { FAC + "." +  UNABLE_TO_LOAD_ALIAS_CONFIG , "Unable to load configuration for webMethods Messaging connection alias {0}: {1}" },
        { FAC + "." +  COULD_NOT_START_EXECUTION_TASK,
                                                     "Trigger {0} was unable to process message: Unable to start Execution Task: {1}" },
        { FAC + "." +  UNABLE_TO_DESTROY_CSQ       , "Unable to destroy CSQ for connection alias {0}: {1}" },
        { FAC + "." +  UNABLE_TO_START_CSQ_FACTORY , "Unable to start CSQ Factory. The CSQ feature will not be functional for any webMethods Messaging connection aliases: {0}" },
        { FAC + "." +  ERROR_CLOSING_SESSION       , "Error closing Session [type = {0}] for alias {1}: {2}" },
        { FAC + "." +  ERROR_SHUTTING_DOWN_CSQ_FAC , "Error shutting down CSQ Factory: {0}" },
        { FAC + "." +  CSQ_UNABLE_TO_RETRIEVE_PRODUCER,
                                                     "CSQ Dispatcher \"{0}\" unable to retrieve producer. CSQ Dispatcher is now stopping: {1}" },
        { FAC + "." +  CSQ_DISPATCHER_FAILURE      , "CSQ Dispatcher \"{0}\" is stopping because of exception: {1}" },
        { FAC + "." +  CSQ_UNABLE_TO_SEND_AFTER_RETRY,
                                                     "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\" after {2} retries: {3}" },
        { FAC + "." +  CSQ_UNABLE_TO_SEND           ,
                                                     "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\": {2}" },
        { FAC + "." +  CSQ_OOM_DURING_ACK           ,
                                                     "Out of memory error while acking message from CSQ \"{0}\". Attempting two retries" },
        { FAC + "." +  CSQ_OOM_DURING_ACK_SUCCESS           ,
                                                     "Failed CSQ acknowledgment successfully reprocessed" },
        { FAC + "." +  CSQ_UNABLE_TO_ACK             ,
                                                     "CSQ Dispatcher \"{0}\" was unable to acknowledge message: {1}" },
        { FAC + "." +  CSQ_OOM_DURING_SEND           ,
                                                     "Out of memory error while sending message from CSQ. Attempting two retries" },
        { FAC + "." +  CSQ_OOM_DURING_SEND_SUCCESS           ,
                                                     "Failed CSQ send successfully reprocessed" },

        { FAC + "." +  ADDED_SUBSCRIPTION_PRINCIPAL,
                                                     "webMethods Messaging Trigger {0} added subscription principal: {1}" },
        { FAC + "." +  PREPROCESSING_FAILURE,
                                                     "webMethods Messaging Trigger {0} failed preprocessing: {1}" },
        { FAC + "." +  PROCESSING_FAILURE,
                                                     "webMethods Messaging Trigger {0} failed processing message {1}: {2}" },
        { FAC + "." +  POSTPROCESSING_FAILURE,
                                                     "webMethods Messaging Trigger {0} failed post-processing message {1}: {2}" },
        { FAC + "." +  ERROR_RELOADING_TRIGGER,
                                                     "Error occurred while reloading webMethods Messaging trigger {0}: {1}" },
        { FAC + "." +  ACKNOWLEDGED_MESSAGES,
                                                     "Trigger {0} has acknowledged the message(s)." },
        { FAC + "." +  RECOVERED_MESSAGES,
                                                     "Trigger {0} has recovered the message(s)." },
        { FAC + "." +  WARNING_INITIALIZING_SESSION,
                                                     "Cannot initialize session. The session object has already been initialized." },
        { FAC + "." +  DISCONNECTED_FROM_UM_INACTIVE,
                                                     "UM connection alias {0} was unable to connect to its primary UM session." },
        { FAC + "." +  DISCONNECTED_FROM_UM,
                                                     "UM connection alias {0} was disconnected from its primary UM session. The primary UM session will automatically attempt to reconnect {1} time(s) before stopping the UM connection alias." },
        { FAC + "." +  RECONNECTED_TO_UM,
                                                     "UM connection alias {0} is now reconnected to its primary session." },
        { FAC + "." +  CREATED_TRIGGER_THREAD_POOL,
                                                     "Created webMethods Messaging Trigger Thread Pool with a maximum of {0} threads." },
        { FAC + "." +  STARTING_ALL_TRIGGERS,
                                                     "Starting all triggers associated with webMethods Messaging connection alias {0}." },
        { FAC + "." +  UNABLE_TO_START_TRIGGER,
                                                     "Unable to start webMethods Messaging Trigger {0}: {1}" },
        { FAC + "." +  STOPPING_ALL_TRIGGERS,
                                                     "Stopping all triggers associated with webMethods Messaging connection alias {0}." },
        { FAC + "." +  RELOAD_TRIGGER_BC_DEPENDENCY,
                                                     "Reloading trigger {0} because it has a dependency on document type(s) {1}." },
        { FAC + "." +  RELOAD_TRIGGER_BC_ALIAS_DEPENDENY,
                                                     "Reloading trigger {0} because it has a dependency on connection alias {1}." },
        { FAC + "." +  FORCING_TRIGGER_TO_STOP,
                                                     "Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown." },
        { FAC + "." + FORCING_TRIGGER_TO_STOP_FOR_BROKER,
                                                     "Trigger {0} is now being forced to shutdown with {1} execution thread(s) still running" },
        { FAC + "." +  TRIGGER_STOPPING_BC_ERROR,
                                                     "Trigger {0} is shutting down because of exception: {1}" },
        { FAC + "." +  TRY_AGAIN_TO_UM,
                                                     "UM connection alias {0} is attempting to reconnect its primary UM session [attempt {1} of {2}]." },
        { FAC + "." +  TRY_AGAIN_TO_UM_ENDED,
                                                     "UM connection alias {0} was unable to reconnect its primary UM session after {1} reconnect attempt(s). The UM connection alias will now be stopped. IS will continue to attempt to restart the UM connection alias." },
        { FAC + "." +  TRIGGER_DISCONNECTED_FROM_UM,
                                                     "Trigger {0} was disconnected from UM. The trigger will automatically attempt to reconnect." },
        { FAC + "." +  TRIGGER_RECONNECTED_TO_UM,
                                                     "Trigger {0} is now reconnected to UM." },
        { FAC + "." +  TRIGGER_TRY_AGAIN_TO_UM,
                                                     "Trigger {0} is attempting to reconnect to UM - Now waiting for primary UM session to reconnect (wait time = {1}." },
        { FAC + "." +  TRIGGER_TRY_AGAIN_TO_UM_ENDED,
                                                     "Trigger {0} was unable to reconnect to UM. The Trigger now be stopped." },
        { FAC + "." + RELOAD_TRIGGER_IN_ERROR_STATE,
                                                     "Reloading trigger {0}. Trigger was not loaded initially because of error type: {1}." },
        { FAC + "." + TRIGGER_STARTED,
                                                     "webMethods Messaging Trigger {0} has started." },
        { FAC + "." + TRIGGER_STOPPED,
                                                     "webMethods Messaging Trigger {0} has been stopped." },
        { FAC + "." + TRIGGER_SUSPENDED,
                                                     "webMethods Messaging Trigger {0} has been suspended." },
        { FAC + "." + TRIGGER_RESUMED,
                                                     "webMethods Messaging Trigger {0} has been resumed." },
        { FAC + "." + TRIGGER_NO_ROUTING_RULE_FOUND,
                                                     "Trigger {0} is rejecting message {1}. No matching Routing Rule found." },
        { FAC + "." + TRIGGER_NO_ROUTING_RULE_FOUND_BATCH,
                                                     "Trigger {0} is rejecting batch of messages. Not matching Rouging Rule found." },
        { FAC + "." + RESOURCE_MONITOR_SCHEDULED_NEW_TASK,
                                                     "Trigger Resource Monitor scheduled new system task." },
        { FAC + "." + RESOURCE_MONITOR_RESUMED_LAST_TRIGGER,
                                                     "Trigger Resource Monitor has resumed the last trigger. Its system task will now be canceled." },
        { FAC + "." + RESOURCE_MONITOR_MONITORING_TRIGGER,
                                                     "Trigger Resource Monitor is now monitoring the resource availability of trigger {0}." },
        { FAC + "." + RESOURCE_MONITOR_CHECKING_RESOURCE,
                                                     "Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"." },
        { FAC + "." + RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION,
                                                     "Trigger Resource Monitor received an exception while invoking service {0}: {1}" },
        { FAC + "." + RESOURCE_MONITOR_RESUMED_TRIGGER,
                                                     "Trigger Resource Monitor has resumed trigger {0}." },
        { FAC + "." + RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION,
                                                     "Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}" },
        { FAC + "." + INVALID_UM_API_ACK,
                                                     "Unable to ack/recover message back to UM. The required API does not exist. It is likely that you are using a version of UM that is not supported by the webMethods Messaging feature. Exception: {0}" },
        { FAC + "." + REQ_REPLY_STARTING_HANDLER,
                                                     "Starting RequestReplyHandler for Universal Messaging connection alias {0}." },
        { FAC + "." + REQ_REPLY_STOPPING_HANDLER,
                                                     "Stopping RequestReplyHandler for Universal Messaging connection alias {0}." },
        { FAC + "." + PKG_NOT_READY,
                                                     "Not starting webMethods Messaging connection alias {0} because package {1} is not loaded/enabled yet." },
        { FAC + "." + WAITING_TO_RECONNECT,
                                                     "Listener for UM connection alias {0} is waiting up to {1} milliseconds for reconnect." },
        { FAC + "." + HISTORY_DB_UNABLE_TO_ACK,
                                                     "Unable to acknowledge InDoubtResolver: {0}" },
        { FAC + "." + HISTORY_DB_UNABLE_TO_DELETE,
                                                     "Unable to remove InDoubtResolver entry: {0}" },
        { FAC + "." + HISTORY_DB_NOT_CONFIGURED,
                                                     "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The DocumentHistory JDBC alias may not be configured correctly. The trigger will be automatically suspended. You must restart it manually." },
        { FAC + "." + HISTORY_DB_NOT_AVAILABLE,
                                                     "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The trigger will be automatically suspended and IS will monitor the DocumentHistory JDBC resource." },
        { FAC + "." + TRIGGER_EXCEEDED_DELIVERY_COUNT,
                                                     "Rejecting incoming message for trigger: {0}, documentID: {1}. Delivery Count has exceeded {2} attempts." },
        { FAC + "." + DECODING_FAILURE,
                                                     "Trigger {0} failed because of message decoding exception: {1}. Message has been acknowledged to messaging provider." },
        { FAC + "." + CANT_RETRIEVE_PASS,
                                                     "Unable to retrieve password from Password Manager with key {0}: {1}" },
        { FAC + "." + CANT_SET_PASS,
                                                     "Unable to set password in Password Manager with key {0}: {1}" },
        { FAC + "." + CREATED_SERIAL_DURABLE,
                                                     "Trigger {0} created new Serial Durable {1} on channel {2}." },
        { FAC + "." + ERROR_STARTING_CONNECTION_ALIAS_RETRY,
                                                     "Unable to start webMethods Messaging connection alias {0}. The server will attempt to reconnect every {1} seconds: {2}" },
        { FAC + "." + CREATED_NAMED_OBJECT,
                                                     "Trigger {0} created new Durable Object {1} on channel {2}." },
        { FAC + "." + CHANNEL_CREATED,
                                                     "Channel {0} created on alias {1}."},
        { FAC + "." + CHANNEL_ALREADY_EXISTS,
                                                     "Channel {0} not created on alias {1}: Channel already exists." },
        { FAC + "." + CHANNEL_NOT_CREATED,
                                                     "Channel {0} not created on alias {1}: {2}" },
        { FAC + "." + CHANNEL_NOT_CREATED_NOT_CONNECTED,
                                                     "Channel {0} not created on alias {1} because alias is disconnected." },
        { FAC + "." + CHANNEL_DELETED,
                                                     "Channel {0} deleted on alias {1}." },
        { FAC + "." + CHANNEL_NOT_DELETED,
                                                     "Unable to delete channel {0} on alias {1}: {2}" },
        { FAC + "." + CHANNEL_NOT_DELETED_NOT_CONNECTED,
                                                     "Unable to delete channel {0} on alias {1} because alias is disconnected. User should manually remove channel from Universal Messaging realm." },
        { FAC + "." + CHANNEL_NOT_DELETED_NOT_EXIST,
                                                     "No admin operation was performed on UM because no channel exists with name {0} on alias {1}" },
        { FAC + "." + REMOVED_NAMED_OBJ,
                                                     "Durable {0} removed from channel {1} on alias {2}." },
        { FAC + "." + CANNOT_REMOVE_NAMED_OBJ,
                                                     "Unable to delete Durable Object {0} from channel {1} on alias {2}: {3}" },
        { FAC + "." + CANNOT_REMOVE_NAMED_OBJ_NOT_CONNECTED,
                                                     "Unable to delete Durable Object {0} from channel {1} on alias {2} because alias is disconnected. User should manually remove Durable Object from UM." },
        { FAC + "." + NO_ADMIN_ON_UM_PREFIX_SHARED,
                                                     "No delete/unsubscribe operation performed on Universal Messaging realm because the Connection Alias' Share Client Prefix setting is turned on. User may need to manually perfrom operation on realm." },
        { FAC + "." + UNABLE_TO_SUBSCRIBE,
                                                     "webMethods Messaging trigger {0} was unable to subscribe to UM channel: {1}" },
        
        // credentials
        { FAC + "." + UM_BA_PWD_SAVE_EXCEP,         "{0} failed to save password for handle {1}. Exception: {2}" },
    	{ FAC + "." + UM_BA_PWD_RET_EXCEP,          "{0} failed to retrieve password for handle {1}. Exception: {2} " },
    	{ FAC + "." + UM_BA_NO_PWD_RET,             "No password was retrieved for handle {0}." },
    	{ FAC + "." + UM_AUTH_TYPE_RESET_TO_NONE,   "Client authentication type for Universal Messaging connection alias {0} is not valid. Therefore, no authentication will be performed for this connection. Supported types: basic, none." },

        { FAC + "." + LOG_MSG                    , "{0}" },
        { FAC + "." + LOG_UNEXPECTED_ERROR       , "webMethods Messaging Unexpected Error: {0}" },

        // IntroLevel 153.9xxx
        { MISSING_REQUIRED_PARAMETER             , "Missing required parameter: \"{0}\"." },
        { INVALID_PARAMETER                      , "Illegal value for parameter \"{0}\". Value = {1}." },
        { CONNECTION_ALIAS_ALREADY_EXISTS        , "webMethods Messaging connection alias name {0} already exists." },
        { NO_CSQ_FOUND                           , "No CSQ found for webMethods Messaging connection alias {0}." },
        { UNABLE_TO_PERSIST_TO_CSQ               , "Unable to persist to Outbound CSQ: {0}" },
        { CSQ_UNABLE_TO_RETRIEVE_MSG             , "CSQ Dispatcher unable to retrieve message from store: {0}" },
        { UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE     , "Unable to write to CSQ Retry Queue: {0}" },
        { UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX,
                                                   "Unable to write to CSQ Retry Queue: {0}. The original CSQ processing error was: {1}" },
        { UNABLE_TO_SEND                         , "Unable to send message to webMethods Messaging alias {0}: {1}" },
        { UNABLE_TO_STOP_LISTENER                , "webMethods Messaging Trigger {0} is unable to stop listener: {1}" },
        { UNABLE_TO_RESUME_LISTENER              , "webMethods Messaging Trigger {0} is unable to resume listener: {1}" },
        { SUBSYSTEM_NOT_INITIALIZED              , "The webMethods Messaging subsystem was not initialized. No webMethods Messaging features are available. See server log for more details." },
        { CANNOT_CHANGE_ENABLED_ALIASES          , "Cannot modify Universal Messaging connection aliases that are enabled." },
        { CANNOT_DELETE_ENABLED_ALIASES          , "Cannot delete webMethods Messaging connection aliases that are enabled." },
        { NO_ALIAS_FOUND                         , "No webMethods Messaging connection alias found with name {0}" },

        // CSQ
        { CANNOT_POP_CSQ_WHILE_ACTIVE            , "Can not pop message from CSQ while the connection is active." },
        { CANNOT_PEEK_CSQ_WHILE_ACTIVE           , "Can not peek at message of CSQ while the connection is active." },
        { CANNOT_CLEAR_CSQ_WHILE_ACTIVE          , "Can not clear the CSQ while the connection is active." },

        { TRIGGER_ALREADY_RUNNING                , "Cannot start webMethods Messaging Trigger {0} because an instance of the trigger's consumer is already running." },
        { REQ_REP_FAILED_NO_ENV                  , "Cannot send reply message. No request envelope document found." },
        { REQ_REP_FAILED_NO_TAG                  , "Cannot send reply message. Request envelope does not contain the tag field, which is needed to correlate the response message." },
        { REQ_REP_FAILED_NO_REPLY                , "Cannot send reply message. Request envelope does not contain a replyTo or pubId field." },
        { REQ_REP_CANNOT_CREATE_CHANNEL          , "Unable to create request reply channel {0}: {1}" },
        { REQ_REP_CANNOT_START_LISTENER          , "Unable to start request reply listener on reply channel {0}: {1}" },
        { REQ_REP_CANNOT_STOP_LISTENER           , "Unable to stop request reply listener on reply channel {0}: {1}" },
        { REQ_REP_HANDLER_NOT_CONFIGURED         , "The Request-Reply feature is not enabled for Universal Messaging connection alias {0}." },
        { REQ_REP_HANDLER_NULL                   , "RequestReplyHandler unavailable for Universal Messaging connection alias {0}." },

        { CANNOT_UPDATE_TRIGGER                  , "Cannot perform update. No trigger was initialized." },
        { CANNOT_CREATE_TRIGGER_INVALID_NAME     , "Unable to create trigger \"{0}\". Invalid Trigger Name." },
        { CANNOT_CREATE_TRIGGER_INVALID_NSNAME    , "Unable to create trigger \"{0}\". Invalid or non-ascii characters in NSName.  " },

        { CANNOT_CREATE_TRIGGER_INVALID_PACKAGE  , "Unable to create trigger \"{0}\". Package \"{1}\" does not exist." },
        { CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION,
                                                   "Unable to create trigger \"{0}\": Insufficient Write ACL privileges." },
        { CANNOT_CREATE_DUP_TRIGGER              , "Unable to create trigger \"{0}\". A trigger with this name already exists." },

        { CONNECTION_ALIAS_DISABLED              , "webMethods Messaging connection alias \"{0}\" is disabled." },

        { ERROR_CREATING_UM_SESSION_ATTRIBUTES, "Error creating Session Attributes for alias {0}. Please check your RNAME: {1}"  },
        { ERROR_CREATING_UM_SESSION             , "Error initializing UM session: {0}"  },
        { CANNOT_CREATE_MP_SESSION_NULL         , "Unable to create producer session: Primary Session is null."  },
        { ERROR_CREATING_SESSION                , "Error creating session: {0}"         },
        { DISCONNECTED_FROM_UM_EX               , "The UM connection was disconnected from its primary UM session. The primary UM session will now attempt to reconnect {0} time(s) before stopping the UM connection alias." },
        { CONNECTION_ALIAS_NOT_CONNECTED        , "webMethods Messaging connection alias {0} is not connected to realm."                                                      },
        { TRIGGER_DISCONNECTED                  , "Trigger {0} has been disconnected from UM. The trigger is now attempting to reconnect."  },

        { BROKER_ALIAS_EXISTS                   , "Messaging Connection Alias cannot be created: Only one Broker alias can exist at a time."  },
        { DES_PROVIDER_DISCONNECTED             , "Digital Event Services provider is disconnected."  },

        { CANNOT_DELETE_DEFAULT_ALIAS           , "Cannot delete default connection alias."  },
        { CANNOT_DELETE_AUDIT_UM_ALIAS          , "Cannot delete a webMethods messaging connection alias used by one or more audit loggers."  },
        { CANNOT_RUN_TRIGGER_NO_THREADS         , "Unable to run trigger operation because of insufficient threads." },

        // IntroLevel 153.92xx
        { INVALID_TRIGGER_GENERIC_ERROR             , "webMethods Messaging trigger {0} is invalid: {1}" },

        // IntroLevel 153.93xx
        { UM_ADMIN_OP_FAILED                        , "UM admin operation failed [{0}]: {1}" },
        { UM_PROTOBUF_CODER_NO_NSRECORD             , "Protocol buffer coder cannot find document type: {0}" },
        { UM_PROTOBUF_CODER_NO_DESCRIPTOR           , "Protocol buffer coder cannot find descriptor in document type: {0}" },
        { UM_PROTOBUF_CODER_NO_PDTNAME              , "Protocol buffer coder cannot find publishable document type name for trigger" },
        
        // IntroLevel 153.94xx 
        { UM_BA_NO_USER_PWD_FND                     , "Username and password cannot be blank when \"Username/Password\" is selected as the client authentication type." },
        { UM_SSL_NO_KS_OR_TS_FND                    , "When Client Authentication is set to Certificate Based , Truststore Alias and/or Keystore Alias must be provided." },
        { UM_SSL_NO_KEY_ALIAS_FND                   , "Key Alias cannot be blank when Client Authentication is set to Certificate Based and a Keystore Alias is provided." },
        { UM_SSL_NO_KS_FOR_KEY                      , "Keystore Alias must be specified if Key Alias is specified." },
        { UM_SSL_INVALID_KEY_ALIAS                  , "Key Alias \"{0}\" not found in the specified Keystore Alias \"{1}\"." },
        { INVALID_KEYSTOREALIAS                     , "Keystore alias \"{0}\" not found in Integration Server." },

        // IntroLevel 153.98xx
        { CONCURRENT                             , "Concurrent" },
        { SERIAL                                 , "Serial"     },
        { NOT_CONNECTED                          , "Not Connected" },

        { TRIGGER_UNEXPECTED_ERROR               , "webMethods Messaging Trigger {0} experienced an unexpected error: {1}" },
        { UNEXPECTED_ERROR                       , "webMethods Messaging subsystem experienced an unexpected error: {0}" },
        { FAC + "." + TRANSACTION_COMMIT_FAILED              , "Transaction(TXID: {0}) commit failed with exception {1}"},
        { FAC + "." + CANNOT_REPLACE_SERIAL_DURABLE      	 , "Trigger {0} Cannot create Serial Durable on channel {2} because a durable with the same name already exists and share client prefix has been enabled (so updates are locked). You must manually delete the durable or change the share client prefix setting before the Serial Durable can be created."},
        { FAC + "." + CANNOT_REPLACE_SHARED_DURABLE          , "Trigger {0} Cannot create Shared Durable on channel {2} because a durable with the same name already exists and share client prefix has been enabled (so updates are locked). You must manually delete the durable or change the share client prefix setting before the Priority Durable can be created."},
        { FAC + "." + SYNC_DOCTYPE                           , "Connection alias {0} is attempting to sync document type {1} with UM channel {2} [encoding type = {3}]."},
        { FAC + "." + TRIGGER_STILL_RUNNING                  , "Trigger {0} is not shutting down because {1} execution threads are still running. The trigger will wait up to ({2} seconds) for the threads to complete"},
        { FAC + "." + PUB_SUB_NOT_LICENSED                   , "The webMethods Messaging subsystem was not initialized. Pub Sub not licensed."},
    };
}
