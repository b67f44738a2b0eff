/*
 * Holds the log texts for message tracking in the messaging subsystem, covering UM send, reply,
 * receive and acknowledge, and JMS send and receive. Each tracking event has an int code. Its text
 * is stored under the key formed from facility 168, a dot and that code, for example "168.0" for
 * SENDING. Event patterns start with {0} and end with {1}, and any event-specific values come from
 * {2} upward. Separate numeric keys hold the exception texts, bracketed context templates and a
 * journal prefix. The facility also appears in getFacility, and contents supplies the
 * key-to-pattern table.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Base for all 'EnhancedMessagingBundle' localized messages
 */
public class EnhancedMessagingBundle extends B2BListResourceBundle {
   /**
    * Facility 168 is the value getFacility returns and the prefix of every event key. Changing it
    * renames all "168.x" keys at once.
    */
   private static final int FAC = 168;

   /**
    * These codes are not keys themselves. The matching row in contents has the key FAC + "." +
    * code, so DELIVERING 10 maps to "168.10". Codes 0 to 11 cover UM sends, including writes to
    * and sends from the CSQ, and deliveries. Codes 10 and 11 also take pubId as {2} and destId as
    * {3}.
    */
   public static final int SENDING                          = 0;
   public static final int SENT                             = 1;
   public static final int SENT_AFTER_WAIT                  = 2;
   public static final int SENT_TO_CSQ_ALIAS_DISABLED       = 3;
   public static final int SENT_TO_CSQ_NOT_DRAINED          = 4;
   public static final int SENT_TO_CSQ_AFTER_FAILURE        = 5;
   public static final int SEND_FAILED                      = 6;
   public static final int SENDING_FROM_CSQ                 = 7;
   public static final int SENT_FROM_CSQ                    = 8;
   public static final int CSQ_SEND_ATTEMPT_FAILED          = 9;
   public static final int DELIVERING                       = 10;
   public static final int DELIVERED                        = 11;
   
   /**
    * Reply events 20 to 26 carry the reply tag as {2}. WAITING_FOR_REPLY also takes the timeout as
    * {3}.
    */
   public static final int SENDING_REPLY                    = 20;
   public static final int SENT_REPLY                       = 21;
   public static final int SENT_REPLY_AFTER_WAIT            = 22;
   public static final int SEND_REPLY_FAILED                = 23;
   public static final int WAITING_FOR_REPLY                = 24;
   public static final int WAITING_FOR_REPLY_TIMEOUT        = 25;
   public static final int RECEIVED_REPLY                   = 26;

   /**
    * Codes 100 to 104 track a received UM message through preprocessing and processing to success
    * or failure. Codes 105 and 106 record the acknowledgment result.
    */
   public static final int RECEIVED                         = 100;
   public static final int PREPROCESSING                    = 101;
   public static final int PROCESSING                       = 102;
   public static final int PROCESSED                        = 103;
   public static final int RECEIVE_FAILED                   = 104;
   
   public static final int ACK_SUCCESS                      = 105;
   public static final int ACK_FAILED                       = 106;
   
   /**
    * JMS codes start at 300 and need no extra arguments beyond {0} and {1}.
    */
   public static final int JMS_SENDING                      = 300;
   public static final int JMS_SENT                         = 301;
   
   /**
    * The plain request codes 400 and 401 take sessionId, available, timeout and consumerIndex as
    * {2} to {5}. Their _SERIAL forms 402 and 403 take only timeout as {2}. Likewise, 404 takes
    * sessionId and consumerIndex, but 405 takes no extras.
    */
   public static final int JMS_REQUEST                      = 400;
   public static final int JMS_REQUEST_TIMEOUT              = 401;
   public static final int JMS_REQUEST_SERIAL               = 402;
   public static final int JMS_REQUEST_TIMEOUT_SERIAL       = 403;
   public static final int JMS_RECEIVED                     = 404;
   public static final int JMS_RECEIVED_SERIAL              = 405;
   public static final int JMS_PREPROCESSING                = 406;
   public static final int JMS_PROCESSING                   = 407;
   public static final int JMS_RECEIVE_FAILED               = 408;
   public static final int JMS_PROCESSED                    = 409;
   public static final int JMS_ACKED                        = 410;
   public static final int JMS_ACK_FAILED                   = 411;
   public static final int JMS_RECOVERED                    = 412;
   public static final int JMS_RECOVERY_FAILED              = 413;
   
   /**
    * Batch codes come in pairs: the non-serial form takes sessionId as {2}, and the _SERIAL form
    * has no extra arguments.
    */
   public static final int BATCH_JMS_RECEIVED               = 450;
   public static final int BATCH_JMS_RECEIVED_SERIAL        = 451;
   public static final int BATCH_JMS_RECEIVED_NEXT          = 452;
   public static final int BATCH_JMS_RECEIVED_NEXT_SERIAL   = 453;
   
   /**
    * In the continuous-consumer rows, argument indexes do not follow the order of the text. In 464
    * the message count is {3} and sessionId is {2}. In 465 the message is {2} and sessionId is
    * {3}. Callers must pass values in index order, not text order.
    */
   public static final int JMS_CONTINUOUS_CONSUMER_REQUEST    = 460;
   public static final int JMS_CONTINUOUS_CONSUMER_REQUEST_TIMEOUT           = 461;
   public static final int JMS_CONTINUOUS_CONSUMER_RECEIVED   = 462;
   public static final int JMS_CONTINUOUS_CONSUMER_ROLLBACK   = 463;
   public static final int JMS_CONTINUOUS_CONSUMER_PREFETCHED_ARRAY      = 464;
   public static final int JMS_CONTINUOUS_CONSUMER_PREFETCHED_MSG        = 465;
   public static final int JMS_CONTINUOUS_CONSUMER_RECEIVED_BATCH_MSG    = 466;
   public static final int JMS_CONTINUOUS_CONSUMER_RECEIVED_NEXT_BATCH_MSG  = 467;
   
   /**
    * Cache rows 468 to 471 use up to {5}. Row 471 takes sessionId, processedFromCache, outstanding
    * and hasMoreCached as {2} to {5}.
    */
   public static final int JMS_CONTINUOUS_TASK_REQUEST_CACHE                    = 468;
   public static final int JMS_CONTINUOUS_TASK_RECEIVED_CACHE_ARRAY             = 469;
   public static final int JMS_CONTINUOUS_TASK_RECEIVED_CACHE_MSG               = 470;
   public static final int JMS_CONTINUOUS_TASK_REQUEST_CACHE_DONE               = 471;
   
   /**
    * Row 473 prints messageCount={4} before sessionId={2} and timeout={3}, so it needs five
    * arguments even though {4} appears first.
    */
   public static final int JMS_CONTINUOUS_TASK_REQUEST_NON_CACHE         = 472;
   public static final int JMS_CONTINUOUS_TASK_REQUEST_NON_CACHE_TIMEOUT = 473;
   public static final int JMS_CONTINUOUS_TASK_RECEIVED_NON_CACHE        = 474;
   
   public static final int LOG_MSG                          = 998;
   public static final int LOG_UNEXPECTED_ERROR             = 999;

   // Exceptions
   public static final String EXCEPTION1 = String.valueOf (9001);
   /**
    * Exception keys are plain numbers with no facility prefix. For example, EXCEPTION2 is "9002",
    * and its pattern quotes {0}.
    */
   public static final String EXCEPTION2 = String.valueOf(9002);
   public static final String UNEXPECTED_ERROR = String.valueOf(9999);
   
   /* UM templates */
   public static final String TWO_ARG_TEMPLATE = String.valueOf(9800);
   /**
    * Each template puts its context values inside one pair of brackets, in index order.
    * FOUR_ARG_NO_UUID_TEMPLATE drops uuid, so alias moves to {0} and messageId is {3}.
    */
   public static final String THREE_ARG_TEMPLATE = String.valueOf(9801);
   public static final String FOUR_ARG_TEMPLATE = String.valueOf(9802);
   public static final String FIVE_ARG_TEMPLATE = String.valueOf(9803);
   public static final String FOUR_ARG_NO_UUID_TEMPLATE = String.valueOf(9804);
   
   /**
    * The journal prefix "9805" maps to fixed text with no placeholders.
    */
   public static final String JOURNAL_LOG_PREFIX = String.valueOf(9805);
   
   /**
    * Returns the same component "S" as the email bundle. Only the facility sets the two apart.
    */
   public String getProdComponent() {
        return "S";
    }
    
    /**
     * the facility code
     *
     */
    public int getFacility() {
        // Returns FAC, so the facility and the key prefix always stay equal.
        return FAC;
    }
    
    public Object[][] getContents(){
        // Returns the static table directly, not a copy.
        return contents;
    }

    /**
     * The int FAC plus a String uses Java string concatenation, so FAC + ".404" becomes the key
     * "168.404". Every event row puts {0} before its text and {1} last. For example, row 24
     * renders "{0}Waiting for UM reply message: tag={2}, timeout={3}, {1}" with the tag and
     * timeout in the middle.
     */
    static final Object[][] contents = {
        {FAC + ".0",    "{0}Sending UM message {1}"},   
        {FAC + ".1",    "{0}Successfully sent UM message {1}"}, 
        {FAC + ".2",    "{0}Successfully sent UM message after retry {1}"},   
        {FAC + ".3",    "{0}UM message written to CSQ because alias is disabled {1}"},   
        {FAC + ".4",    "{0}UM message written to CSQ because queue is not drained {1}"},   
        {FAC + ".5",    "{0}UM message written to CSQ because of transient send failure {1}"}, 
        {FAC + ".6",    "{0}Failed to send UM message {1}"}, 
        {FAC + ".7",    "{0}Sending UM message from CSQ {1}"}, 
        {FAC + ".8",    "{0}Successfully sent UM message from CSQ {1}"},   
        {FAC + ".9",    "{0}Send attempt from CSQ failed {1}"},   
        {FAC + ".10",    "{0}Delivering UM message: pubId={2}, destId={3} {1}"},   
        {FAC + ".11",    "{0}Successfully delivered UM message: pubId={2}, destId={3} {1}"},   
        
        {FAC + ".20",    "{0}Sending UM reply message: tag={2} {1}"},   
        {FAC + ".21",    "{0}Successfully sent UM reply message: tag={2} {1}"},   
        {FAC + ".22",    "{0}Successfully sent UM reply message after retry {1}"},   
        {FAC + ".23",    "{0}Failed to send UM reply message {1}"},   
        {FAC + ".24",    "{0}Waiting for UM reply message: tag={2}, timeout={3}, {1}"},   
        {FAC + ".25",    "{0}No UM reply message found within timeout: tag={2}, {1}"},   
        {FAC + ".26",    "{0}Listener received UM reply message: tag={2}, {1}"},   
        
        {FAC + ".100",   "{0}Received UM message {1}"},   
        {FAC + ".101",   "{0}Preprocessing UM message {1}"},  
        {FAC + ".102",   "{0}Processing UM message {1}"}, 
        {FAC + ".103",   "{0}Successfully processed UM message {1}"}, 
        {FAC + ".104",   "{0}UM message processing failed {1}"}, 
        {FAC + ".105",   "{0}Successfully acknowledged UM message {1}"}, 
        {FAC + ".106",   "{0}UM acknowledgment failed {1}"}, 
        
        {FAC + ".300",   "{0}Sending JMS message {1}"}, 
        {FAC + ".301",   "{0}Successfully sent JMS message {1}"},  
        
        {FAC + ".404",    "{0}Received JMS message: sessionId={2}, consumerIndex={3} {1}"},   
        {FAC + ".405",    "{0}Received JMS message {1}"},   
        {FAC + ".406",    "{0}Preprocessing JMS message {1}"},  
        {FAC + ".407",    "{0}Processing JMS message {1}"}, 
        {FAC + ".409",    "{0}Successfully processed JMS message {1}"}, 
        {FAC + ".410",    "{0}Successfully acknowledged JMS message {1}"}, 
        {FAC + ".411",    "{0}JMS message acknowledgment failed {1}"}, 
        {FAC + ".412",    "{0}JMS message recovered {1}"}, 
        {FAC + ".413",    "{0}JMS message recovery failed {1}"}, 
        {FAC + ".408",    "{0}JMS message processing failed {1}"},
        
        {FAC + ".400",   "{0}Requesting JMS message: sessionId={2}, available={3}, timeout={4}, consumerIndex={5} {1}"},
        {FAC + ".401",   "{0}JMS message request timed out: sessionId={2}, available={3}, timeout={4}, consumerIndex={5} {1}"},
        {FAC + ".402",   "{0}Requesting JMS message: timeout={2} {1}"},
        {FAC + ".403",   "{0}JMS message request timed out: timeout={2} {1}"},
        
        {FAC + ".450",   "{0}Received JMS batch message: sessionId={2} {1}"},
        {FAC + ".451",   "{0}Received JMS batch message {1}"},
        {FAC + ".452",   "{0}Received next JMS batch message: sessionId={2} {1}"},
        {FAC + ".453",   "{0}Received next JMS batch message {1}"},
        
        {FAC + ".460",   "{0}Requesting JMS message: sessionId={2}, available={3}, timeout={4}, {1}"},
        {FAC + ".461",   "{0}JMS message request timed out: sessionId={2}, available={3}, timeout={4}, {1}"},
        {FAC + ".462",   "{0}Received JMS message: sessionId={2} {1}"},
        {FAC + ".463",   "{0}Rolling back JMS message(s) because trigger is suspended: sessionId={2}, messageCount={3} {1}"},
        {FAC + ".464",   "{0}Received {3} prefetched JMS message(s): sessionId={2} {1}"},
        {FAC + ".465",   "{0}Prefetched JMS message {2}: sessionId={3}, {1}"},
        {FAC + ".466",    "{0}Received JMS batch message: sessionId={2} {1}"},
        {FAC + ".467",    "{0}Received next JMS batch message from cache: sessionId={2} {1}"},
        
        {FAC + ".468",   "{0}Requesting JMS message from horizontal scalability cache: sessionId={2} {1}"},
        {FAC + ".469",   "{0}Received {2} cached JMS message(s): sessionId={3}, outstanding={4} {1}"},
        {FAC + ".470",   "{0}Cached JMS message {2}: sessionId={3}, {1}"},
        {FAC + ".471",   "{0}Cache processing complete: sessionId={2}, processedFromCache={3}, outstanding={4}, hasMoreCached={5} {1}"},
        
        {FAC + ".472",   "{0}Requesting JMS message using continuous consumer thread: sessionId={2}, timeout={3} {1}"},
        {FAC + ".473",   "{0}JMS message request timed out: messageCount={4}, sessionId={2}, timeout={3} {1}"},
        {FAC + ".474",   "{0}Received JMS message using continuous consumer: messageCount={3}, sessionId={2} {1}"},
        
        /* Exceptions */
        {EXCEPTION1, "Test exception1"},   
        {EXCEPTION2, "Test exception2: \"{0}\"."},   
        
        {UNEXPECTED_ERROR, "webMethods Messaging subsystem experienced an unexpected error: {0}"},
        
        {TWO_ARG_TEMPLATE, "[alias={0}, trigger={1}]" },
        {THREE_ARG_TEMPLATE, "[uuid={0}, alias={1}, destination={2}]" },
        {FOUR_ARG_TEMPLATE, "[uuid={0}, alias={1}, destination={2}, messageId={3}]" },
        {FIVE_ARG_TEMPLATE, "[uuid={0}, alias={1}, destination={2}, trigger={3}, messageId={4}]" },
        {FOUR_ARG_NO_UUID_TEMPLATE, "[alias={0}, destination={1}, trigger={2}, messageId={3}]" },
        
        {JOURNAL_LOG_PREFIX, "Message Tracking: "}
    };
}
