/*
 * Holds the Streaming subsystem's log and error message templates and the keys used to look them
 * up. Keys come in three forms. Log messages use facility-prefixed strings such as "179.20", built
 * from FAC plus the int codes below. Error texts use bare numeric strings such as "9007", held in
 * String constants. Events use named strings such as "CONNECTION_ALIAS_CREATED". getContents
 * returns the single static contents table, and getProdComponent and getFacility report the
 * component code and the FAC that go with each message.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Log messages for the Streaming component.
 */
public class StreamingBundle extends B2BListResourceBundle {
    /**
     * Used both by getFacility and as the prefix of the log-message keys. FAC + ".2" evaluates to
     * "179.2" because int-plus-String concatenation turns 179 into text first.
     */
    public static final int FAC = 179;

    // Generic messages

    /**
     * Subsystem started
     */
    public static final int STARTED = 0; // no parms
    /**
     * The contents table never reads the int codes; it spells their suffixes as literals such as
     * ".1". Renumbering a code therefore means editing the matching row too, or a lookup on the
     * new number finds no template.
     */
    public static final int SHUTDOWN = 1; // no parms
    


    /**
     * Codes 2 to 7 cover loading the configuration. Codes 2 to 5 take a file name as {0}, and 4
     * adds the error as {1}. Code 6 takes no argument, and 7 takes an alias name and an error.
     */
    public static final int ERROR_LOADING_CONFIG = 2;
    public static final int CONFIG_FILE_NOT_FOUND = 3;
    public static final int UNABLE_TO_LOAD_CONFIG = 4;
    public static final int UNABLE_TO_LOAD_CONFIG_FNF = 5;
    public static final int NO_DATA_IN_CONFIG = 6;
    public static final int UNABLE_TO_LOAD_ALIAS_CONFIG = 7;
    /**
     * Template "179.8" uses {1} twice, so the found package name appears both as the current
     * location and as the new package name; only three arguments are needed.
     */
    public static final int MISMATCHED_PACKAGE_NAME = 8; // parm 0: alias name, parm 1: found pkg, parm 2: configured pkg
    public static final int NSNODE_ADD = 9; //parm 0 - NSNode name 

    /**
    *  parm 0 =  ConnectionDefinition class name
    */
   public static final int AVAILABLE_CONNECTION_DEFINITIONS = 15;
    
   /**
    * Codes 20 to 24 track a connection alias's lifecycle. Code 21 takes only the alias name. Code
    * 22 takes the provider name as {1}, while 20, 23 and 24 put an error text there.
    */
   public static final int ERROR_STARTING_CONNECTION_ALIAS = 20;
   public static final int CONNECTION_ALIAS_STOPPED = 21;
   public static final int CONNECTION_ALIAS_STARTED = 22;
   public static final int CONNECTION_ALIAS_EXCEPTION = 23;
   public static final int CONNECTION_ALIAS_CLOSE_FAILURE = 24;
   /**
    * Codes 25 to 27 record registration and edits. Code 26 fills three placeholders, with the
    * alias name as {1}. Code 27 fills four, printing the new data as {2} before the old data as
    * {3}.
    */
   public static final int REGISTERING_NEW_ALIAS = 25;
   public static final int CREATE_ALIAS = 26;
   public static final int UPDATE_ALIAS = 27;
   
    
    /**
     * parms 0: trigger name 1: error message
     */
    public static final int COULD_NOT_START_EXECUTION_TASK = 200;
   
    /**
     * parms 0: trigger name 1: error message
     */
    public static final int PREPROCESSING_FAILURE = 201;
    /**
     * msg (parm 0: trigger name, parm1: msg name, parm 2: error message, parm3: should Ack)
     */
    public static final int PROCESSING_FAILURE = 202;
    /**
     * parms 0: trigger name 1: msg name 2: error message
     */
    public static final int POSTPROCESSING_FAILURE = 203;

    /**
     * In codes 204 to 232, {0} is the trigger or connection alias name, except in 218. The four
     * placeholders of 218 are the retry count, the retry interval, and the done and cancel flags.
     */
    public static final int STARTING_ALL_TRIGGERS = 204; //parm 0 - connection alias name 
    public static final int UNABLE_TO_START_TRIGGER = 205; // parm0 trigger name, parm1 error message 
    public static final int UNABLE_TO_START_TRIGGER_BC_ALIAS = 206;
    public static final int STOPPING_ALL_TRIGGERS = 207; // parm0 connection alias name
    /**
     * The seconds value goes into {1} of a sentence saying the trigger is being forced to shut
     * down after that wait.
     */
    public static final int FORCING_TRIGGER_TO_STOP = 208; // parm0 trigger name, parm1 - time to wait in seconds 
    public static final int TRIGGER_STOPPING_BC_ERROR = 209; // parm 0 trigger name, parm1 error message 
    public static final int TRIGGER_STARTED = 210; // parm 0 trigger name  
    public static final int TRIGGER_STOPPED = 211; // parm 0 trigger name  
    public static final int TRIGGER_SUSPENDED = 212; // parm 0 trigger name  
    public static final int TRIGGER_RESUMED = 213; // parm 0 trigger name
    public static final int TRIGGER_NO_SERVICE_FOUND = 214; // parm 0 trigger name , parm 1 message
    public static final int DECODING_FAILURE = 215; // parms 0: trigger name 1: error message
    /**
     * Unlike code 20, this template also carries the reconnect interval in seconds as {1}, which
     * moves the error text to {2}.
     */
    public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY = 216; // parm 0: connection alias name, parm 1: retry interval, parm 2: error message
    public static final int SCHEDULE_FAILED_TRIGGER_MONITOR = 217; // parm 0: connection alias name
    public static final int SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS = 218; //parm 0 retry count, parm 1 retry interval, parm 2 done flag,  parm 3 cancel flag
    public static final int CANCEL_FAILED_TRIGGER_MONITOR = 219; // parm 0 connection alias name 
    /**
     * {1} and {2} give the attempt number and the total, so the arguments "A", 3 and 5 print
     * "Connection alias A executing FailedTriggerMonitor [Retry attempt = 3 of 5]".
     */
    public static final int EXECUTE_FAILED_TRIGGER_MONITOR = 220; // parm 0 connection alias name, parm 1: retry attempt, parm 2: retry count 
    public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_ALIAS = 221; //parm 0 - connection alias name
    public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_TRIGGERS_STARTED = 222; // parm 0 - connection alias name 
    public static final int FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART = 223; // parm 0 - connection alias name 
    /**
     * Codes 224 and 225 report the outcome of one monitor pass, and 221 and 222 report why the
     * monitor stops. All four take only the alias name.
     */
    public static final int FAILED_TRIGGER_MONITOR_SUCCEEDED = 224; // parm 0 connection alias 
    public static final int FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED = 225; // parm 0 connection alias name
    public static final int LISTENER_STOPPING = 226; //parm 0 trigger name, parm 1 status 
    public static final int LISTENER_STOPPED = 227; // parm 0 trigger name, parm 1 status
    public static final int UNREGISTER_TRIGGER_FAILED = 228; // parm 0 trigger trigger name, parm 1 error message.
    public static final int UNABLE_TO_REGISTER_TRIGGER = 229; // parm 0 trigger trigger name, parm 1 error message.
    public static final int UNSUBSCRIBED = 230; //parm 0 trigger trigger name, parm 1 topic name 
    /**
     * {2} carries the error after the trigger and topic names. Of the two unsubscribe codes, 230
     * fills two placeholders and this one fills three.
     */
    public static final int UNABLE_TO_UNSUBSCRIBE = 231; //parm 0 trigger name, parm 1 topic name, parm 2 error message
    /**
     * The template also prints {1} after "consumer is:", so two values fill it.
     */
    public static final int TRIGGER_ALREADY_RUNNING_WARNING = 232; // parm0 trigger name 
    
    /**
     * Log message
     * parm 0:  String
     */
    public static final int LOG_MSG = 998;
    /**
     * Unexpected error
     * parm 0: String Exception
     */
    public static final int LOG_UNEXPECTED_ERROR = 999;

    /**
     * String keys from 9001 upward are bare numbers with no facility prefix, so "9001" is looked
     * up exactly as written. StreamProcessingBundle uses the same numbers for other messages, kept
     * apart because each bundle has its own contents table.
     */
    public static final String CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS = String.valueOf( 9001 ); 
                                     
    /**
     * Its {0} is the provider whose ConnectionDefinition could not be found, while 9001 takes no
     * argument.
     */
    public static final String CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION = String.valueOf( 9002 ); // parm 0, provider
    
    /**
     * These templates use the same wording as the same-named keys in StreamProcessingBundle,
     * though the numbers differ: 9005 here, 9001 there.
     */
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9005 ); // parm 0: String Name
    public static final String INVALID_PARAMETER = String.valueOf(9006 ); // parm 0: String Name, parm 1: String Value
    
    public static final String NO_ALIAS_FOUND = String.valueOf(9007 ); //parm 0 alias name 
    public static final String CONNECTION_ALIAS_ALREADY_EXISTS = String.valueOf(9008 ); //parm 0 alias name 
    /**
     * Takes no argument; its template rejects edits to any enabled alias.
     */
    public static final String CANNOT_CHANGE_ENABLED_ALIAS = String.valueOf(9009 ); //no parms 

    /**
     * Codes 9010 to 9012 all begin with "Cannot send events." Code 9010 appends a free reason,
     * 9011 a quoted input name, and 9012 an input name and a reason.
     */
    public static final String CANNOT_SEND = String.valueOf( 9010 ); // parm 0 - reason msg 
    public static final String CANNOT_SEND_MISSING_REQUIRED_INPUT = String.valueOf( 9011 ); // parm 0 - ; input name  
    public static final String CANNOT_SEND_INVALID_CONFIGURATION = String.valueOf( 9012 ); // parm 0 - ; input name ; reason name 
    
    /**
     * The template prints the item name in quotes and then {1} after an equals sign. For example,
     * "timeout" and "-1" give Error creating Coder, "timeout" = -1.
     */
    public static final String CANNOT_CREATE_CODER_INVALID_CONFIGURATION = String.valueOf( 9030 ); // parm 0 - config item name, parm 1 - reason  
    
    
    /**
     * Codes 9082 to 9087 report problems when creating a trigger. Only 9082 and 9085 take a second
     * argument: the reason and the package name respectively.
     */
    public static final String INVALID_TRIGGER = String.valueOf( 9082 ); // parm0 trigger name, parm 1 reason 
    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NAME = String.valueOf( 9083 ); // parm0 trigger name
    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME = String.valueOf( 9084 ); // parm0 trigger name 
    public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf( 9085 ); // parm0 trigger name, parm 1 package name
    public static final String UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf( 9086 ); // parm0 trigger name
    public static final String UNABLE_TO_CREATE_DUP_TRIGGER = String.valueOf( 9087 ); // parm0 trigger name
    
     
    /**
     * Code 9998 puts the trigger name before the exception text, while 9999 takes the exception
     * text alone.
     */
    public static final String TRIGGER_UNEXPECTED_ERROR = String.valueOf( 9998 ); // parms 0: Trigger name, 1: Exception
    public static final String UNEXPECTED_ERROR = String.valueOf( 9999 ); // parm 0: String Exception
    

    @Override
    public String getProdComponent() {
        // Matches the component code of the other bundles here, so the facility is what sets these
        // messages apart.
        return "S";
    }

    @Override
    public int getFacility() {
        // Returning FAC keeps the reported facility equal to the prefix of the log keys.
        return FAC;
    }

    @Override
    public Object[][] getContents() {
        // Hands back the static table itself, not a copy. Editing the returned array changes the
        // messages seen by every later lookup in this bundle.
        return contents;
    }


    /*
     * Add the strings here as needed. follow the pattern for string substitution ...
     * parm/param/prm/parameter 0: String ... etc.
     */
    public static final String CONNECTION_ALIAS_CREATED = "CONNECTION_ALIAS_CREATED";  // parm 0: String Alias Name  
    /**
     * The values of these named keys equal their constant names. Contents has two rows each, with
     * different wording, for CREATED, DELETED, SET_ENABLED and SET_DISABLED: one under the bare
     * value and one under the prefixed form, such as "179.CONNECTION_ALIAS_DELETED".
     */
    public static final String CONNECTION_ALIAS_DELETED = "CONNECTION_ALIAS_DELETED";  // parm 0: String Alias Name
    /**
     * Only a bare row exists for this key, so only its unprefixed value matches a template.
     */
    public static final String CONNECTION_ALIAS_UPDATED = "CONNECTION_ALIAS_UPDATED"; // parm 0: String Alias name  
    public static final String CONNECTION_ALIAS_SET_ENABLED = "CONNECTION_ALIAS_SET_ENABLED"; // parm0: String AliasName 
    public static final String CONNECTION_ALIAS_SET_DISABLED = "CONNECTION_ALIAS_SET_DISABLED"; // param0: String ALiasName  
    /**
     * The test-result keys have rows only under the prefixed form, written as literals such as
     * "179.CONNECTION_ALIAS_TEST_SUCCESS", and none under the bare constant value.
     */
    public static final String CONNECTION_ALIAS_TEST_SUCCESS = "CONNECTION_ALIAS_TEST_SUCCESS"; // parm0: String AliasName
    /**
     * {1} carries the failure reason after the alias name.
     */
    public static final String CONNECTION_ALIAS_TEST_FAIL = "CONNECTION_ALIAS_TEST_FAIL"; // parm0: String AliasName, parm1: reason

    
    
    /**
     * These trigger state keys take no arguments, and their templates say "Trigger(s)" so one
     * message serves one or many triggers.
     */
    public static final String TRIGGERS_ENABLED = "TRIGGERS_ENABLED";  
    public static final String TRIGGERS_DISABLED = "TRIGGERS_DISABLED";
    public static final String TRIGGERS_SUSPENDED = "TRIGGERS_SUSPENDED";
    /**
     * The value is "TRIGGER_CREATED", singular, unlike the constant name. The contents row is
     * keyed through the constant, so callers must look up that value, not the name.
     */
    public static final String TRIGGERS_CREATED = "TRIGGER_CREATED";
    

    /**
     * Placeholders run from {0} in argument order, so the highest index in a row plus one is the
     * number of arguments its callers supply. For example, "179.27" needs four.
     */
    static final Object[][] contents = {
        { StreamingBundle.FAC + ".0", "Streaming subsystem started" },
        { StreamingBundle.FAC + ".1", "Streaming subsystem shutdown completed" },
        { StreamingBundle.FAC + ".2", "An error occurred while loading Streaming configuration file: {0}" },
        { StreamingBundle.FAC + ".3", "Streaming configuration file not found: {0}" },
        { StreamingBundle.FAC + ".4", "Unable to load Streaming configuration file \"{0}\": {1}" },
        { StreamingBundle.FAC + ".5", "Unable to load Streaming configuration file \"{0}\": File not found." },
        { StreamingBundle.FAC + ".6", "Configuration file \"streaming.cnf\" contains no configuration data." },
        { StreamingBundle.FAC + ".7", "Unable to load configuration for connection alias {0}: {1}" },
        { StreamingBundle.FAC + ".8", "Connection alias {0} is persisted within package {1}, but it is configured to use package name {2}. The package name will be changed to {1}."},
        { StreamingBundle.FAC + ".9", "Adding ns node {0}." },
        
        { StreamingBundle.FAC + ".15", "Available ConnectionDefinition implementation: {0}." },
        { StreamingBundle.FAC + ".20", "Unable to start connection alias {0}: {1}" },
        { StreamingBundle.FAC + ".21", "Connection alias {0} stopped" },
        { StreamingBundle.FAC + ".22", "Connection alias {0} connected to provider {1}" },
        { StreamingBundle.FAC + ".23", "The Streaming provider has reported a connection failure to connection alias {0}: {1}" },
        { StreamingBundle.FAC + ".24", "Connection alias {0} failed to close its client connection: {1}" },
        
        { StreamingBundle.FAC + ".25", "Registering connection alias {0}" },
        { StreamingBundle.FAC + ".26", "Creating {0} connection alias {1}: data={2}" },
        { StreamingBundle.FAC + ".27", "Updating {0} connection alias {1}: new data={2}, old data={3}  " },
        
        { StreamingBundle.FAC + "." + StreamingBundle.CONNECTION_ALIAS_CREATED, "Streaming connection alias \"{0}\" created." },
        { StreamingBundle.FAC + "." + StreamingBundle.CONNECTION_ALIAS_DELETED, "Streaming connection alias \"{0}\" deleted." },
        { StreamingBundle.FAC + "." + StreamingBundle.CONNECTION_ALIAS_SET_ENABLED, "Streaming connection alias \"{0}\" set to enabled." },
        { StreamingBundle.FAC + "." + StreamingBundle.CONNECTION_ALIAS_SET_DISABLED, "Streaming connection alias \"{0}\" set to disabled" },
        { StreamingBundle.FAC + ".CONNECTION_ALIAS_TEST_SUCCESS", "The connection test for streaming connection alias \"{0}\" completed successfully" },
        { StreamingBundle.FAC + ".CONNECTION_ALIAS_TEST_FAIL", "The connection test for streaming connection alias \"{0}\" failed: {1}" },
        {StreamingBundle.FAC + ".200", "Trigger {0} was unable to process message: Unable to start internal trigger Execution Task: {1}"},
        {StreamingBundle.FAC + ".201", "Trigger {0} preprocessing failed: {1}"},
        {StreamingBundle.FAC + ".202", "Trigger {0} processing failed for message {1}: {2} (shouldAck = {3})"},
        {StreamingBundle.FAC + ".203", "Trigger {0} post-processing failed for message {1}: {2}"},
        {StreamingBundle.FAC + ".204", "Starting all triggers associated with connection alias {0}." },
        {StreamingBundle.FAC + ".205", "Unable to start trigger {0}: {1}"},
        {StreamingBundle.FAC + ".206", "Unable to start trigger {0} because of connection alias: {1}" },
          {StreamingBundle.FAC + ".207", "Stopping all triggers associated with connection alias {0}." },
          {StreamingBundle.FAC + ".208", "Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown." },
          {StreamingBundle.FAC + ".209", "Trigger {0} is shutting down because of exception: {1}" },  
          {StreamingBundle.FAC + ".210", "Streaming trigger {0} has been started" },
          {StreamingBundle.FAC + ".211", "Streaming trigger {0} had stopped all consumers" },
          {StreamingBundle.FAC + ".212", "Streaming trigger {0} has been suspended" },
          {StreamingBundle.FAC + ".213", "Streaming trigger {0} has been resumed" },
          {StreamingBundle.FAC + ".214", "Streaming trigger {0} rejecting message {1}. No service found." }, 
          {StreamingBundle.FAC + ".215", "Trigger {0} failed because of message decoding exception: {1}. Message has been acknowledged to messaging provider." },
          {StreamingBundle.FAC + ".216", "Unable to start connection alias {0}. The connection alias will attempt to reconnect every {1} seconds: {2}" },
          {StreamingBundle.FAC + ".217", "Scheduling FailedTriggerMonitor for alias {0}." },
        {StreamingBundle.FAC + ".218", "Scheduling FailedTriggerMonitor: retry count = {0}, retry interval = {1} seconds, doneState = {2}, cancelState = {3}]"},
        {StreamingBundle.FAC + ".219", "Connection alias {0} cancelling FailedTriggerMonitor" },
        {StreamingBundle.FAC + ".220", "Connection alias {0} executing FailedTriggerMonitor [Retry attempt = {1} of {2}]" },
        {StreamingBundle.FAC + ".221", "Connection alias {0} stopping FailedTriggerMonitor because the connection alias is disabled." },
        {StreamingBundle.FAC + ".222", "Connection alias {0} stopping FailedTriggerMonitor because all failed triggers have been started."},
        {StreamingBundle.FAC + ".223", "Connection alias {0} attempting to restart failed triggers." },
        {StreamingBundle.FAC + ".224", "Connection alias {0} successfully started all failed triggers" }, 
        {StreamingBundle.FAC + ".225", "Connection alias {0} was unable to start all failed triggers" },
        {StreamingBundle.FAC + ".226", "Stopping Listener for trigger {0}. Status = {1}" },
        {StreamingBundle.FAC + ".227", "Listener stopped for trigger {0}. Status = {1}" },
          {StreamingBundle.FAC + ".228", "Unable to unregister trigger {0}: {1}" },
          {StreamingBundle.FAC + ".229", "Unable to register trigger {0}: {1}" },
          {StreamingBundle.FAC + ".230", "Trigger {0} unsubscribed from topic {1}" },
            {StreamingBundle.FAC + ".231", "Trigger {0} failed to unsubscribe from topic {1}: {2}" },
            {StreamingBundle.FAC + ".232", "Cannot start streaming trigger {0} because an instance of the trigger's consumer is: {1}" },
          

        // Generic messages
        { StreamingBundle.FAC + ".998", "{0}" },
        { StreamingBundle.FAC + ".999", "Common Messaging Unexpected Error: {0}" },
        
        { StreamingBundle.CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS, "Unable to connect to the streaming provider because the ConnectionDefinitionFactory could not locate any ConnectionDefinition implementations. Verify that the required streaming provider jars have been loaded in the IS classpath." },
        { StreamingBundle.CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION, "Unable to connect to the streaming provider because the ConnectionDefinitionFactory could not locate a ConnectionDefinition implementations for provider {0}. Verify that the required streaming provider jars have been loaded in the IS classpath." }, 
      
        
    
        { StreamingBundle.MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}." },
        { StreamingBundle.INVALID_PARAMETER, "Illegal value for parameter \"{0}\". Value = {1}." },
        { StreamingBundle.NO_ALIAS_FOUND, "No connection alias found with name {0}" },
        { StreamingBundle.CONNECTION_ALIAS_ALREADY_EXISTS, "Connection alias name {0} already exists." },
        { StreamingBundle.CANNOT_CHANGE_ENABLED_ALIAS, "Cannot modify connection aliases that are enabled." },
        { StreamingBundle.CANNOT_SEND, "Cannot send events. {0}" },
        { StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "Cannot send events. Missing required input: \"{0}\"" },
        { StreamingBundle.CANNOT_SEND_INVALID_CONFIGURATION, "Cannot send events. Invalid configuration for \"{0}\": {1}" },
        { StreamingBundle.CANNOT_CREATE_CODER_INVALID_CONFIGURATION, "Error creating Coder, \"{0}\" = {1}" },
        
        { StreamingBundle.INVALID_TRIGGER, "Trigger {0} is invalid: {1}" },
        { StreamingBundle.UNABLE_TO_CREATE_TRIGGER_INVALID_NAME, "Unable to create trigger \"{0}\". Invalid Trigger Name." },
        { StreamingBundle.UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME, "Unable to create trigger \"{0}\". Invalid NSName." },
        { StreamingBundle.UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE, "Unable to create trigger \"{0}\". Package \"{1}\" does not exist." },
        { StreamingBundle.UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, "Unable to create trigger \"{0}\": Insufficient Write ACL privileges." },
        { StreamingBundle.UNABLE_TO_CREATE_DUP_TRIGGER, "Unable to create trigger \"{0}\". A trigger with this name already exists." },
        { StreamingBundle.TRIGGER_UNEXPECTED_ERROR, "Trigger {0} experienced an unexpected error: {1}" },
        
        
        { StreamingBundle.UNEXPECTED_ERROR, "Streaming subsystem experienced an unexpected error: {0}" },
        
        { StreamingBundle.CONNECTION_ALIAS_CREATED, "Connection alias \"{0}\" created" },
        { StreamingBundle.CONNECTION_ALIAS_DELETED, "Connection alias \"{0}\" deleted" },
        { StreamingBundle.CONNECTION_ALIAS_UPDATED, "Connection alias \"{0}\" updated" },
        { StreamingBundle.CONNECTION_ALIAS_SET_ENABLED, "Connection Alias \"{0}\" set to enabled" },
        { StreamingBundle.CONNECTION_ALIAS_SET_DISABLED, "Connection Alias \"{0}\" set to disabled" },
        
        { StreamingBundle.TRIGGERS_ENABLED, "Trigger(s) enabled" },
        { StreamingBundle.TRIGGERS_DISABLED, "Trigger(s) disabled" },
        { StreamingBundle.TRIGGERS_SUSPENDED, "Trigger(s) suspended" },
        { StreamingBundle.TRIGGERS_CREATED, "Trigger created" }
    };
}
