package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMExecutionTask;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.indoubtresolver.InDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.decisiontree.DecisionTree;
import com.wm.app.b2b.server.indoubtresolver.decisiontree.DecisionTreeNode;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Provides the functions required to make an in-doubt determination when using
 * the redelivery count technique. This class performs the processing required
 * to make in-doubt determinations.
 * 
 */
public class RedeliveryCountInDoubtResolver extends InDoubtResolver {

	private volatile DecisionTree _decisionTree;

	/**
	 * Read once per instance, so changing the property takes effect only for a new instance; when
	 * set, traversal results and tree-load failures go to standard output.
	 */
	private final boolean _debug = Config.getBooleanProperty(false, "watt.server.decisiontree.node.debug");

	private static RedeliveryCountInDoubtResolver _instance;

	// The following constants define the actions the code can take on an incoming doc.
	/**
	 * Indicates that the UUID is not a duplicate.
	 */
	public static final String ACTION_NEW = "NEW";
	/**
	 * Indicates that the server cannot make a determination as to whether the
	 * UUID is a duplicate and as such this document should be in-doubt.
	 */
	public static final String ACTION_IN_DOUBT = "IN_DOUBT";
	/**
	 * Duplicate UUIDs are those that have been completely processed (distributed
	 * to appropriate parties) but conditions occurred that caused the redelivery 
	 * of this UUID.
	 */
	public static final String ACTION_DUPLICATE = "DUPLICATE";

	// Decision tree features
	/**
	 * This node in the decision tree indicates that the message history 
	 * of this UUID should be consulted. The information in the node for this
	 * feature is composed of two branches.
         * <br><code><ul>
	 * <ul><li>Y - signifies this UUID has completed processing</li>
	 * <li>N - signifies this UUID has not completed processing</li></ul>
	 * </code><br>
	 */
	public static final String FEATURE_MSG_HIST = "MSG_HIST";
	/**
	 * This node in the decision tree indicates that the redelivery count 
	 * of this UUID should be consulted. The information in the node for this
	 * feature is composed of three branches.
         * <br><code><ul>
	 * <ul><li>0 - signifies this is the first redelivery of this UUID</li>
	 * <li>-1 - signifies this is not the first redelivery of this UUID</li>
	 * <li>>0 - signifies there is no way to know whether this is 
	 * the first redelivery of this UUID</li></ul>
	 * </code><br>
	 */
	public static final String FEATURE_RED_COUNT = "RED_COUNT";
	/**
	 * This node in the decision tree indicates that a service should be 
	 * executed to determine in-doubt status of this UUID. The information in
	 * the node for this feature is composed of two branches.
         * <br><code><ul>
	 * <ul><li>Y - signifies a service should be consulted for in-doubt 
	 * status</li>
	 * <li>N - signifies there is either no service or the service could not 
	 * be loaded.</li></ul>
	 * </code><br>
	 */
	public static final String FEATURE_RES_SVC = "RES_SVC";
	/**
	 * This internal node in the decision tree indicates that the user service
	 * should be invoked to determine the in-doubt status of this UUID. The 
	 * information in the node for this 
	 * feature is composed of three branches.
         * <br><code><ul>
	 * <ul><li>NEW - signifies the UUID is not a duplicate UUID</li>
	 * <li>IN_DOUBT - signifies the UUID is IN_DOUBT</li>
	 * <li>DUPLICATE - signifies the UUID is DUPLICATE</li></ul>
	 * </code><br>
	 */
	public static final String FEATURE_SVC_EXEC = "SVC_EXEC";
	/**
	 * This node in the decision tree indicates that the database is to be 
	 * consulted on the status of this UUID. The information in the node for 
	 * this feature is composed of three branches.
         * <br><code><ul>
	 * <ul><li>A - signifies the UUID is treated as new</li>
	 * <li>P - signifies the UUID is in processing state, 
	 * which means this UUID is not yet completed but was being processed
	 * by another server. The resolution service decides, otherwise it is in doubt.</li>
	 * <li>C - signifies the UUID has completed processing and is a duplicate UUID</li></ul>
	 * </code><br>
	 */
	public static final String FEATURE_TBL_VAL = "TBL_VAL";
	/**
	 * This node in the decision tree indicates that the UUID should be looked up
	 * in the message history table. The information in the node for this
	 * feature is composed of two branches.
	 * <ul><li>Y - signifies we found this UUID in the message history table</li>
	 * <li>N - signifies we did not find this UUID in the message history table</li>
	 */
	public static final String FEATURE_UUID = "UUID";

	// Feature values which are to be accessed in the maps, if any
	public static final String FEATURE_TBL_VAL_VALUE_A = "A";
	public static final String FEATURE_TBL_VAL_VALUE_C = "C";
	public static final String FEATURE_TBL_VAL_VALUE_P = "P";	

	// keys applicable for the information map
	/**
	 * Name of the UUID trigger to process this UUID
	 */
	public static final String TRIGGER_NAME = "TRIG_NAME";
	/**
	 * Dispatcher registered name of this trigger
	 */
	public static final String TRIGGER_DISPLAY_NAME = "TRIG_DISP_NAME";
	/**
	 * Time at which time the redelivered (flagged) message can be processed
	 */
	public static final String EXPIRATION_TIME = "EXP_TIME";
	/**
	 * Service that is to be executed to help determine in-doubt status
	 */
	public static final String RES_SVC_NAME = "R_S_NAME";
	/**
	 * Key used to access the document which is about to be replicated
	 */
	public static final String DOCUMENT = "DOC";
	/**
	 * Name of the incoming document
	 */
	public static final String DOCUMENT_NAME = "DOCNAME";	
	/**
	 * Transport that will be used to send the document to its destinations
	 */
	public static final String TRANSPORT = "TPT";
	/**
	 * Name of the transport that will be used to send the document to its
	 * destinations.
	 */
	public static final String TRANSPORT_NAME = "TPT_NAME";
	/**
	 * Message generated by resolution service.
	 */
	public static final String SVC_MESSAGE = "SVC_MESSAGE";

	/**
	 * Returns the shared instance of this class.
	 * @return An instance of this class.
	 */
	public static RedeliveryCountInDoubtResolver getInstance() {

		// The check and the assignment are not synchronized, so two threads arriving together can
		// each build an instance; each would then load its own decision tree.
		if (_instance == null)
			_instance = new RedeliveryCountInDoubtResolver();

		return _instance;
	}

	//	Package access
	RedeliveryCountInDoubtResolver() { }

	
	/**
	 * This method is called by a dispatcher trigger to determine the processing
	 * required by the incoming document.
	 * @param doc The incoming document that, if it has not completely been processed
	 * 	is a candidate for redelivery 
	 * @param information A hashmap holding the following pieces of information:
	 * <ul><li>Name of the transport used to send this document</li>
	 * <li>The object that contains the incoming document to process. It is highly 
	 * likely that this object will implement IData. However this is not explicitly 
	 * required and developers should be prepared for other object types.</li>
	 * <li>Exposable namespace name of the document to process</li></ul>
	 * @return TRUE if the incoming message is not a duplicate or could be a duplicate but the
	 * user chose to process it anyway
	 */
	@Override
	public boolean resolveDocument(IMessage doc, HashMap information) {

            try {
                // The tree is built lazily on first use; loadDecisionTree repeats the null check
                // under its lock, so a race here still builds only one tree per instance.
                if ( null == _decisionTree ) {
                    loadDecisionTree();
                }
            } catch ( InDoubtException ide ) {
                // If the tree cannot be built, the document is audited as in doubt and rejected
                // instead of processed.
                PersistenceManager.auditLogDocumentIndoubtResolver(doc, (String) information.get(TRANSPORT_NAME), 32770);
                return false;
            }        

		// Any exception caught below leaves the result at IN_DOUBT, so a failed traversal never
		// lets the document through as NEW.
		String result = ACTION_IN_DOUBT;

		try {
			// Get the result of the decision tree traversal
			if ((doc instanceof DispatcherMessage) || (doc instanceof UMMessage)){
				// Node value getters read the document from this map, so it must be stored before
				// traversal; only dispatcher and UM messages also get a document name.
				information.put(DOCUMENT, doc);
				information.put(DOCUMENT_NAME, doc.getType());
			} else {
				information.put(DOCUMENT, doc);
			}			

			result = _decisionTree.getResult(information);
			
			if (_debug) {
				System.out.println("The result=" + result);
			}
		} catch (ValueRetrievalException ve) {
			Throwable wrappedException = ve.getWrappedException();
			
			// For dispatcher and UM messages, handleException always ends by throwing
			// ISRuntimeException; that escapes this method and skips the logging below. For other
			// message types it throws at once.
			if ((wrappedException instanceof ISRuntimeException) || 
				(wrappedException instanceof ConnectionException) || 
				(wrappedException instanceof SQLException)) {

				// if UMExecutionTask is auto suspend we want to let it
				// continue suspendad.  We do not want to leave the
				// UUID as in processing.
				handleException(doc, information, wrappedException);
				
			}

			// Without a decision tree error, a ClassCastException is logged and, for dispatcher or
			// UM messages, handled the same way, so it rethrows wrapped.
			if ((wrappedException != null) && (wrappedException instanceof ClassCastException)) {
				Server.logError(wrappedException);

				// if UMExecutionTask is auto suspend we want to let it
				// continue suspendad.  We do not want to leave the
				// UUID as in processing.
				handleException(doc, information, wrappedException);
			}			
			
			// Log a message indicating an exception happened during in-doubt processing of the doc
			String errorMsg = ve.getMessage();			
			// The message type is null-guarded here but not in the Throwable branch below.
			Object[] args = {errorMsg, (doc != null)?doc.getType():null, information.get(FEATURE_UUID), information.get(TRIGGER_DISPLAY_NAME)};
			JournalLogger.logCritical(5, 128, args);

		} catch (Throwable e) {
			// Log a message indicating an exception happened during in-doubt processing of the doc

			if (e instanceof ClassCastException) {
				// This catch also takes a ClassCastException; its handling is the same as in the
				// branch above.
				Server.logError(e);
				
				// if UMExecutionTask is auto suspend we want to let it
				// continue suspendad.  We do not want to leave the
				// UUID as in processing.
				handleException(doc, information, e);
			}	

			String errorMsg = e.getMessage();
			Object[] args = {errorMsg, doc.getType(), information.get(FEATURE_UUID), information.get(TRIGGER_DISPLAY_NAME)};
			JournalLogger.logCritical(5, 128, args);

			// Server log the stack trace to assist in debugging.
			String emsg = buildDetailedLogMessage(
                                "Throwable caught by RedeliveryCountInDoubtResolver", e);
			// Only the first seven stack frames are written, so the log stays short.
			JournalLogger.logError (13, 128, emsg);
		}

		// if the service generated a  message, log it...
		String message = (String) information.get(SVC_MESSAGE);
		// The resolution service puts its message into the map during traversal, so it is logged
		// whatever the result was.
		if ((message != null) && (message.length() > 0)) {
			JournalLogger.logDebug(13, 128, message);
		}

		if (ACTION_NEW.equals(result)){

			// all done
			return true;

		} else if (ACTION_DUPLICATE.equals(result)){

			// Add the UUID and duplicate status to statistics
			if (doc != null) {
				// A separate map is sent to statistics, so the information map passed in is left
				// unchanged.
				HashMap info = new HashMap();
				info.put(FEATURE_UUID, information.get(FEATURE_UUID));
				info.put("STATUS", ACTION_DUPLICATE);
				info.put("DOCNAME",doc.getType());
				Statistics.addDupeOrInDoubtDocInfo((String) information.get(TRIGGER_DISPLAY_NAME), info);
			}

			// log this as an error
			Object[] args = {doc.getType(), information.get(FEATURE_UUID), information.get(TRIGGER_DISPLAY_NAME)};
			// Duplicates are logged as errors and rejected; doc.getType() here has no null guard,
			// even though the block above checks doc.
			JournalLogger.logError(87, 98, args);

			// do not process
			return false;

		} else if (ACTION_IN_DOUBT.equals(result)){
			
			if (doc != null) {
				// audit and add history
				if ((doc instanceof DispatcherMessage) || (doc instanceof UMMessage)){
					// Dispatcher and UM messages go to the persistence audit with their transport
					// name; JMS messages are audited from their IData form, and any other message
					// is audited from its data cast to IData.
					PersistenceManager.auditLogDocumentIndoubtResolver(doc,(String) information.get(TRANSPORT_NAME), 32770);
				} else if (doc instanceof JMSMessage) {
					IData d=((JMSMessage) doc).getAsData();
					AuditLogManager.auditLogDocument(d, null, 32770);
				} else {
					AuditLogManager.auditLogDocument((IData)doc.getData(), null, 32770);
				}
				// Add the UUID and in doubt status to statistics
				HashMap info = new HashMap();
				info.put(FEATURE_UUID, information.get(FEATURE_UUID));
				info.put("STATUS", ACTION_IN_DOUBT);
				info.put("DOCNAME",doc.getType());
				Statistics.addDupeOrInDoubtDocInfo((String) information.get(TRIGGER_DISPLAY_NAME), info);
			}

			// log this as an error
			Object[] args = {doc.getType(), information.get(FEATURE_UUID), information.get(TRIGGER_DISPLAY_NAME)};
			// In-doubt documents are rejected just like duplicates; the caller must not process
			// them.
			JournalLogger.logError(7, 128, args);

			// do not process
			return false;
		}

		// this should neverrrrr never happen!
		return false;
	}	
	
	/**
	 * Always throws ISRuntimeException. Only dispatcher or UM messages are first audited as in
	 * doubt and logged, and that audit step is skipped when UM suspend-on-error is set.
	 */
	private void handleException(IMessage doc, HashMap information, Throwable wrappedException) {
		if ((doc == null) || 
		 ((!(doc instanceof DispatcherMessage)) && 
		 (!(doc instanceof UMMessage)))) {
			
			// Null or other message types get no audit and no statistics; the error is only
			// rethrown.
			throw new ISRuntimeException(wrappedException);
		}
		
		// check to see if suspend on error is set
		if (UMExecutionTask.isSuspendOnError()) {
			// just log that the document is still in doubt suspendad.
		} else {
			// suspend on error is false we need to write an error to
			// the database
			PersistenceManager.auditLogDocumentIndoubtResolver(doc,(String) information.get(TRANSPORT_NAME), 32770);
			// Add the UUID and in doubt status to statistics
			HashMap info = new HashMap();
			info.put(FEATURE_UUID, information.get(FEATURE_UUID));
			info.put("STATUS", ACTION_IN_DOUBT);
			info.put("DOCNAME",doc.getType());
			Statistics.addDupeOrInDoubtDocInfo((String) information.get(TRIGGER_DISPLAY_NAME), info);							
		}

		// log this as an error
		Object[] args = {(doc != null)? doc.getType() : null, information.get(FEATURE_UUID), information.get(TRIGGER_DISPLAY_NAME)};
		JournalLogger.logError(7, 128, args);

		// Rethrowing stops resolveDocument, so its caller sees the failure and does not get a
		// false result.
		throw new ISRuntimeException(wrappedException);
	}


	//---- craft detailed error logging info for a throwables
	private String buildDetailedLogMessage(String message, Throwable e) {
		StringBuilder sb = new StringBuilder();

		if ( null != message && message.length() > 0 ) 
			sb.append(message + ": ");

		sb.append(e);
		sb.append('\n');

		// The counter is decremented before the test, so exactly seven frames are appended and
		// none of them ends with a trailing newline; with fewer frames, every frame is appended.
		int i = 7;	// only 7 levels of stack detail
		for (StackTraceElement element : e.getStackTrace()) {
			sb.append(element.toString());
			if (--i == 0)
				break;
			sb.append('\n');
		}
		return sb.toString();
	}	

	/**
	 * This method signals to the server that the processing of this
	 * UUID document has completed that the server should flag
	 * the database.
	 * @param doc The incoming document that is being processed
	 * @param information The hashmap of information. In this case the information
	 * of interest to us is the expiration time.
	 * @throws InDoubtException Declared by the in-doubt resolver contract
	 */
	@Override
	public void markComplete(IMessage doc, HashMap information) throws InDoubtException {
		// A 'C' row is written only while the expiration time is still in the future; an expired
		// entry is not recorded at all.
		long currentTime=System.currentTimeMillis();
		String eTime=(String)information.get(EXPIRATION_TIME);
		// EXPIRATION_TIME must hold a decimal millisecond string; a missing value or one that is
		// not a number throws out of this method.
		long expirationTime=Long.parseLong(eTime);
		if(expirationTime>currentTime){
			MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);
			String triggerName=(String)information.get(TRIGGER_NAME);
			String uuid=doc.getMsgID();
			try {								
				// A failed insert is taken to mean the UUID already has rows for this trigger; the
				// existing rows are then inspected instead of failing.
				jdbcHandler.insertUUID(triggerName, uuid, "C", eTime);
			} catch (SQLException sqe) {
				// the insert failed, so the UUID may already be stored;
				// inspect the existing rows for it
				try {
					ArrayList value=jdbcHandler.getUUID(triggerName, uuid);
					if(_debug){
						System.out.println("RedeliveryCountInDoubtResolver---> the value from the database=" + value);
					}
					boolean pExists=false;
					boolean cExists=false;
					long pExpTime=0;
					long cExpTime=0;

					ListIterator iterator = value.listIterator();

					while(iterator.hasNext()) {
						// Each row is an ArrayList. Index 2 holds the processing state and index 3
						// holds the expiration time as a numeric string.
						ArrayList row = (ArrayList)iterator.next();
						String processingState=(String)row.get(2);
						// If several rows share a state, the last one read wins.
						if("C".equals(processingState)){
							cExpTime=Long.parseLong((String)row.get(3));
							cExists=true;
						}else if("P".equals(processingState)){
							pExpTime=Long.parseLong((String)row.get(3));
							pExists=true;
						}
					}

					// When no 'C' row exists, cExpTime stays 0, which is never after currentTime,
					// so a missing entry is handled the same way as an expired one. The 'P' values
					// are collected but not used in this decision.
					if(cExpTime<=currentTime){ // the stored 'C' entry is stale or missing
						ProcessingStateValueGetter.handleExpiredUUID(triggerName,(String)information.get(TRIGGER_DISPLAY_NAME),uuid,"C",eTime,currentTime);
					}else{
						Object[] args = {uuid,information.get(TRIGGER_DISPLAY_NAME)};
						JournalLogger.logDebug(12, 128, args);
					}

				}catch (Exception ex){
					// Errors in this recovery path are logged and swallowed, so markComplete does
					// not throw from here.
					Server.logError(ex,"Error occurred while inserting the 'C' state for UUID " + uuid + " trigger " + (String)information.get(TRIGGER_DISPLAY_NAME));
				}
			}
		}
	}

	@Override
	public void deleteUUID (String triggerName, String uuid) throws SQLException, InDoubtException {
            ProcessingStateValueGetter.deleteUUID(triggerName, uuid);
	}

	/**
	 * Loads the redelivery count technique default decision tree.
	 * @exception InDoubtException Internal error while loading the
	 * the default decision tree.
	 * @see com.wm.app.b2b.server.indoubtresolver.decisiontree.DecisionTree
	 */
	public synchronized void loadDecisionTree() throws InDoubtException {

		// Repeated inside the lock, so concurrent callers that passed the unsynchronized check in
		// resolveDocument do not rebuild the tree.
		if (_decisionTree != null) {
			return;
		}
		
		try {
			// build the actions
			LinkedList actionList = new LinkedList();

			actionList.add(ACTION_NEW);
			actionList.add(ACTION_IN_DOUBT);
			actionList.add(ACTION_DUPLICATE);

			// create the feature mapping
			HashMap featureMap = new HashMap(5);
			LinkedList tempList = null;

			// build and fill featureMap
			tempList = new LinkedList();
			// The RED_COUNT values listed here must match the keys of the root node's branch map.
			tempList.add("-1");
			tempList.add("0");
			tempList.add(">0");
			featureMap.put(FEATURE_RED_COUNT, tempList);

			tempList = new LinkedList();
			tempList.add("Y");
			tempList.add("N");
			featureMap.put(FEATURE_MSG_HIST, tempList);

			tempList = new LinkedList();
			tempList.add("Y");
			tempList.add("N");
			featureMap.put(FEATURE_RES_SVC, tempList);

			tempList = new LinkedList();
			tempList.add(ACTION_NEW);
			tempList.add(ACTION_IN_DOUBT);
			tempList.add(ACTION_DUPLICATE);
			featureMap.put(FEATURE_SVC_EXEC, tempList);
			
			tempList = new LinkedList();
			tempList.add(FEATURE_TBL_VAL_VALUE_A);
			tempList.add(FEATURE_TBL_VAL_VALUE_P);
			tempList.add(FEATURE_TBL_VAL_VALUE_C);
			featureMap.put(FEATURE_TBL_VAL, tempList);
			
			// build the nodes needed
			LinkedList nodeList = new LinkedList();
			DecisionTreeNode root;			
			DecisionTreeNode currentNode;
			HashMap tempMap = null;
			
			// create the root
			tempMap = new HashMap(3);
			tempMap.put("-1" , "MSG_HIST_-1");
			tempMap.put("0", "MSG_HIST_0");
			tempMap.put(">0", "MSG_HIST_>0");
			// Branch targets name other nodes by their id string, so each target string must
			// exactly equal some node's id in nodeList or be an action.
			root = new DecisionTreeNode(FEATURE_RED_COUNT, FEATURE_RED_COUNT, tempMap, false);
			nodeList.add(root);
			

			// MSG_HIST-1 node
			tempMap = new HashMap(2);
			tempMap.put("N", "-1_RES_SVC_N");
			// All three MSG_HIST nodes share TBL_VAL_Y on "Y", so a history hit is always settled
			// by the table state, whatever the redelivery count.
			tempMap.put("Y", "TBL_VAL_Y");
			currentNode = new DecisionTreeNode(FEATURE_MSG_HIST, "MSG_HIST_-1", tempMap, false);
			nodeList.add(currentNode);

			tempMap = new HashMap(2);
			// With count -1 and no history, the default is NEW; with count >0 the same case falls
			// back to IN_DOUBT.
			tempMap.put("N", ACTION_NEW);
			tempMap.put("Y","SVC_EXEC_Y");
			currentNode = new DecisionTreeNode(FEATURE_RES_SVC, "-1_RES_SVC_N", tempMap, false);
			nodeList.add(currentNode);

			//	ACTION nodes for -1 group
			currentNode = new DecisionTreeNode("ACTION", ACTION_NEW, null, false);
			nodeList.add(currentNode);
			currentNode = new DecisionTreeNode("ACTION", ACTION_DUPLICATE, null, false);
			nodeList.add(currentNode);
			currentNode = new DecisionTreeNode("ACTION", ACTION_IN_DOUBT, null, false);
			nodeList.add(currentNode);			
			
			// MSG_HIST0 node
			tempMap = new HashMap(2);
			tempMap.put("N", ACTION_NEW);
			tempMap.put("Y", "TBL_VAL_Y");
			currentNode = new DecisionTreeNode(FEATURE_MSG_HIST, "MSG_HIST_0", tempMap, false);
			nodeList.add(currentNode);

			tempMap = new HashMap(2);
			tempMap.put(FEATURE_TBL_VAL_VALUE_A, ACTION_NEW);
			// A 'P' row defers to the resolution service when there is one; without it the result
			// is IN_DOUBT.
			tempMap.put(FEATURE_TBL_VAL_VALUE_P, "Y_RES_SVC_P");
			tempMap.put(FEATURE_TBL_VAL_VALUE_C, ACTION_DUPLICATE);
			// The boolean is true only on TBL_VAL_Y and SVC_EXEC_Y, the nodes whose values come
			// from the database or the service.
			currentNode = new DecisionTreeNode(FEATURE_TBL_VAL, "TBL_VAL_Y", tempMap, true);
			nodeList.add(currentNode);

			tempMap = new HashMap(2);
			tempMap.put("N", ACTION_IN_DOUBT);
			tempMap.put("Y","SVC_EXEC_Y");
			currentNode = new DecisionTreeNode(FEATURE_RES_SVC, "Y_RES_SVC_P", tempMap, false);
			nodeList.add(currentNode);

			tempMap = new HashMap(2);
			// Passes the service status through unchanged; a status outside these three keys
			// cannot map to an action.
			tempMap.put(ACTION_NEW, ACTION_NEW);
			tempMap.put(ACTION_IN_DOUBT, ACTION_IN_DOUBT);
			tempMap.put(ACTION_DUPLICATE, ACTION_DUPLICATE);
			currentNode = new DecisionTreeNode(FEATURE_SVC_EXEC, "SVC_EXEC_Y", tempMap, true);
			nodeList.add(currentNode);
			
			
			// MSG_HIST>0 node
			tempMap = new HashMap(2);
			tempMap.put("N", ">0_RES_SVC_N");
			tempMap.put("Y","TBL_VAL_Y");
			currentNode = new DecisionTreeNode(FEATURE_MSG_HIST, "MSG_HIST_>0", tempMap, false);
			nodeList.add(currentNode);

			tempMap = new HashMap(2);
			tempMap.put("N", ACTION_IN_DOUBT);
			tempMap.put("Y","SVC_EXEC_Y");
			currentNode = new DecisionTreeNode(FEATURE_RES_SVC, ">0_RES_SVC_N", tempMap, false);
			nodeList.add(currentNode);			

			// All done now we need to set up the decision tree and "populate"			
			DecisionTree tree = new DecisionTree();
			tree.populateDecisionTree(actionList, featureMap, nodeList, root);
			_decisionTree = tree;

		} catch (Throwable e) {
			// Internal error.
			JournalLogger.logCritical (4, 128, e.getMessage());
			
			if (_debug) {
				System.out.println("Exception while loading the DecisionTree " + e);
				e.printStackTrace();
			}			
			
			// The tree stays null after a failure, so the next resolveDocument call tries to build
			// it again.
			throw new InDoubtException(e);
		}		
	}

	/**
	 * Returns the underlying decision tree
	 * @return The in-doubt decision tree
	 */
	public DecisionTree getDecisionTree() {
		return _decisionTree;
	}
}
