package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The {@link TriggerManagementUtil} holds utility methods for gathering trigger
 * status, properties and conditions.
 *
 */
public final class TriggerManagementUtil {

	private TriggerFacade _facade;
	
	/**
	 * Property watt.server.trigger.managementUI.excludeList.  The value of
	 * this property is a comma separated list of  trigger names, as can be seen in the UI Trigger List.
	 * These triggers will be excluded from this list returned to the UI.  An asterisk can be used at the 
	 * end of the name to distinguish a pattern that should be excluded.
	 */
	private static final String TRIGGER_EXCLUDE_LIST_PROP = "watt.server.trigger.managementUI.excludeList";
	
	
	/**
	 * Construct a <code>TriggerManagementUtil</code> for a given trigger.
	 * @param triggerName - the name of the trigger the data is being retrieved for.
	 * @throws ServiceException - if the trigger facade cannot be created.
	 *
	 */
	public TriggerManagementUtil(String triggerName) throws ServiceException {
		
		this._facade = new TriggerFacade(triggerName);
		
	}// End of ctor

	public static String[] getTriggerList() {
		return getTriggerList(true);
	}
	
	
	/**
	 * Returns a list of the enabled trigger names.
	 * If requested, the optional property TRIGGER_EXCLUDE_LIST_PROP is applied to the list of triggers.  This
	 * property contains a comma-separated list of trigger names that should be excluded from
	 * the list that is generated.  If the name ends with an asterisk (*), then all triggers
	 * that start with the name will be excluded.
	 * 
	 * @param applyFilter - true if the exclude list should be applied.
	 * @return the names of the enabled triggers
	 */
	public static String[] getTriggerList(boolean applyFilter) {
		TriggerManager tm = TriggerManager.getDefault();
		
		// With no trigger manager the method returns an empty array rather than null.
		if(tm == null) return new String[0];

		String[] triggerList = tm.getTriggerListEnabledOnly();

		// Without the filter the manager's array is returned as is.
		if(!applyFilter)
			return triggerList;

		// Check to see if there are any triggers in the exclude list.
		String[] excludeList = getTriggerExcludeList();
		if(excludeList == null || excludeList.length < 1)
			return triggerList;
		
		/**
		 * For each element in the trigger list, check to see if it needs to be
		 * excluded by comparing it to each element in the exclude list to see
		 * if they match.  If there is an asterisk, check just to left of the
		 * asterisk to see if there is a substring match
		 */
		ArrayList filteredList = new ArrayList();
		for(int i = 0; i < triggerList.length; i++) {
			boolean keepit = true;
			
			for(int j = 0; j < excludeList.length; j++) {
				// A trailing asterisk turns the entry into a prefix match. For example, "sys*"
				// excludes both "sys.a" and "system". A lone "*" leaves an empty prefix, which
				// every name starts with, so it excludes all triggers.
				if(excludeList[j].endsWith("*")) {
					String partialString = excludeList[j].substring(0, excludeList[j].length()-1);
					if(triggerList[i].startsWith(partialString)) {
						keepit = false;
						break;
					}
				} else {
					// Without an asterisk the name must match exactly, including case.
					if(triggerList[i].equals(excludeList[j])) {
						keepit = false;
						break;
					}
				}
			}
			
			if(keepit)
				filteredList.add(triggerList[i]);
		}
		
		// Convert the filtered list to an array
		String[] finalList = new String[filteredList.size()];
		filteredList.toArray(finalList);
		
		return finalList;
	}
	
	public static TriggerFacade[] getTriggerFacadeList(String aliasName) {
		// A null alias name returns null rather than an empty array.
		if(aliasName == null)
			return null;
		
		RuntimeConfiguration rt = DispatchFacade.getRuntimeConfiguration();
		// The alias found by this lookup is passed to getTriggers as is, whether or not a matching
		// alias exists.
		ConnectionAlias alias = rt.getConnectionAliasOrNull(aliasName);
		TriggerManager tm = TriggerManager.getDefault();
		// A missing manager also returns null. An alias with no triggers returns an empty array.
		if(tm == null)
			return null;
		
		ArrayList<TriggerFacade> tempList = new ArrayList<TriggerFacade>();

		Trigger[] triggers = tm.getTriggers(alias);
		if(null != triggers && triggers.length > 0){
		   for(int i=0; i < triggers.length; i++) {
		       try {
		    	   // A trigger whose facade cannot be built is logged and skipped, so the result
		    	   // can be shorter than the trigger list.
		    	   tempList.add(new TriggerFacade(triggers[i]));
		       } catch(Exception ex){
		    	   Server.logError(ex);
			   }
		   }
		}

		TriggerFacade[] returnList = new TriggerFacade[tempList.size()];
		tempList.toArray(returnList);
		return returnList;
	}
	
	public static String[] getUMTriggerDestinationIDs(UMConnectionAlias alias) {
	    TriggerManager tm = TriggerManager.getDefault();
	    return tm.getTriggerIDListEnabledOnly(alias);
	}
	
	
	/**
	 * Returns an IData array containing the retrieval status, the processing status
	 * and the messaging runtime state.
	 *
	 */
	public IData[] getRetrievalAndProcessingStatusAsData() throws ServiceException {
		// Callers read the entries by position: 0 is the retrieval status, 1 is the processing
		// status and 2 is the messaging runtime state.
		IData[] dataArray = new IData[3];

		// The runtime status is fetched once, so the retrieval and processing entries describe the
		// same snapshot.
		TriggerFacade.TriggerRunTimeStatus status = _facade.getTriggerRunTimeStatus();
		dataArray[0] = this.getRetrievalStatusAsData(status);
		dataArray[1] = this.getProcessingStatusAsData(status);
		dataArray[2] = this.getRuntimeStateAsData(_facade.getMessagingTriggerSate());
		
		return dataArray;
	}	
	
	/**
	 * Returns the UM trigger state.
	 *
	 */
	public String getUMTriggerState() {
		return _facade.getUMTriggerState();
	}
	
	/**
	 * Returns the last error associated with the UM trigger.
	 * 
	 * @return the last error of the trigger.
	 * 
	 */
	public Throwable getLastError() {
		return _facade.getLastError();
	}
	
	/**
	 * Returns the processing state and queue counts as an IData object.
	 *
	 */
	public IData getProcessingStatusAsData() throws ServiceException 
	{
		TriggerFacade.TriggerRunTimeStatus status = _facade.getTriggerRunTimeStatus();
		return getProcessingStatusAsData(status);
	}
	
	
	private IData getRuntimeStateAsData(String state) throws ServiceException
	{
		IData pipeline = IDataFactory.create();
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		IDataUtil.put(pipelineCursor, "state", state);
		
		pipelineCursor.destroy();		
		
		return pipeline;
		
	}	
	/**
	 * Returns the processing state and queue counts as an IData object.
	 *
	 */
	public IData getProcessingStatusAsData(TriggerFacade.TriggerRunTimeStatus rts) throws ServiceException 
	{
		int activeThreadCount = rts.getActiveThreadCount();
		int volatileQueueCount = rts.getVolatileQueueCount();
		int persistedQueueCount = rts.getPersistedQueueCount();
		String state = rts.getProcessingState();

		IData pipeline = IDataFactory.create();
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		// Counts are stored as strings rather than ints.
		IDataUtil.put(pipelineCursor, "activeThreadCount", String.valueOf(activeThreadCount));
		IDataUtil.put(pipelineCursor, "volatileQueueCount", String.valueOf(volatileQueueCount));
		IDataUtil.put(pipelineCursor, "persistedQueueCount", String.valueOf(persistedQueueCount));		
		IDataUtil.put(pipelineCursor, "state", state);		
		
		pipelineCursor.destroy();		
		
		return pipeline;
	}
	
	/**
	 * Returns an IData[] containing the statistics by category for the given trigger. 
	 *
	 */
	public IData[] getStatsByCategoryAsData() throws ServiceException 
	{
		return _facade.getTriggerStats().getStatsByCategoryAsData();
	}
	
	/**
	 * Returns an IData containing the statistics for the given trigger. 
	 *
	 */
	public IData getStatsAsData() throws ServiceException 
	{
		return _facade.getTriggerStats().getStatsAsData();
	}
	
	/**
	 * Resets all stats for the trigger.
	 *
	 */
	public void resetTriggerStats() throws ServiceException 
	{
		_facade.getTriggerStats().resetAll();
	}	
	

	
	/**
	 * Returns the retrieval status as an IData object.
	 *
	 */	 
	public IData getRetrievalStatusAsData() throws ServiceException
	{
		TriggerFacade.TriggerRunTimeStatus status = _facade.getTriggerRunTimeStatus();
		return getRetrievalStatusAsData(status);		
	}
	
	/**
	 * Returns the retrieval status as an IData object.
	 *
	 */
	private IData getRetrievalStatusAsData(TriggerFacade.TriggerRunTimeStatus rts) throws ServiceException 
	{
		String state = rts.getRetrievalState();

		IData pipeline = IDataFactory.create();
		IDataCursor pipelineCursor = pipeline.getCursor();

		IDataUtil.put(pipelineCursor, "state", state);

		pipelineCursor.destroy();
		
		return pipeline;
	}
	
	/**
	 * Returns the trigger properties as an IData object.
	 *
	 */
	public IData getPropertiesAsData() 
	{
		
		String typeDisplayValue = _facade.getTypeDisplayValue();
		String aliasDisplayValue = _facade.getConnectionAliasDisplayValue();
		int queueCapacity = _facade.getMaxDocsPrefetch();
		int queueRefillLevel = _facade.getMinDocsPrefetch(); 
		int ackQueueSize = _facade.getTransportAckSize();		
		int maxExecutionThreads = _facade.getMaxConcurrentThreads();
		int maxRetryAttempts = _facade.getMaxDeliveryAttempts();
		long retryInterval = _facade.getRedeliveryDelay();
		long joinTimeOut = _facade.getJoinTimeout();
		long dupHistoryTTL = _facade.getResolutionHistoryTTL();
		boolean dupDetection = _facade.isInDoubtDetection();
		boolean dupHistory = _facade.isResolveWithHistory();
		boolean isConcurrent = _facade.isConcurrent();
		boolean isPriorityEnabled = _facade.isPriorityEnabled();
		boolean executeEnabled = _facade.isExecuteEnabled();
		
		int redeliveryAction = _facade.getRedeliveryFailureAction();
		String monitorServiceName = "NA";
		
		// The monitoring service name is looked up only when the redelivery action is 1. Any other
		// action reports "NA", and a missing service name reports "".
		if (redeliveryAction == 1)
		{
			NSName serviceName = _facade.getResourceMonitoringSvcName();
			monitorServiceName = (serviceName != null) ? serviceName.getFullName() : "";
		}
		//copy the type and alias display values to the DSP variables, so that subsequent processing/changes
		//can be done without affecting what is displayed on the UI.

		String typeDisplayValueDSP = typeDisplayValue;
		String aliasDisplayValueDSP = aliasDisplayValue;
		
		//if the document type does not exist, reset the display properties.		
		Trigger.ErrorType errorType = _facade.getErrorType();
		// Only the DSP copies are cleared when the document type does not exist; typeDisplayValue
		// and aliasDisplayValue are still returned unchanged.
		if((errorType != null) && (errorType.equals(Trigger.ErrorType.PDT_DOES_NOT_EXIST)))
		{
			typeDisplayValueDSP = "";
			aliasDisplayValueDSP = "";
		}
		
		boolean  serialSuspendOnError = _facade.isSerialSuspendOnError();

		//get the list of principals so that it can be displayed on the UI.
		String []	principals = _facade.getAdditionalPrincipals(); 
		// get the throttle values for the trigger
		
		TriggerFacade.TriggerThrottleValues ttv = _facade.getTriggerThrottleValues();
        // The throttle values are returned next to their base values, and ComparableTrigger
        // compares them only when the base values match.
        int queueCapacityThrottle = ttv.getMaxDocsPrefetchThrottle();
        int queueRefillLevelThrottle = ttv.getMinDocsPrefetchThrottle();
        int maxExecutionThreadsThrottle = ttv.getMaxConcurrentThreadsThrottle();
		

		IData pipeline = IDataFactory.create();
		IDataCursor pipelineCursor = pipeline.getCursor();

		IDataUtil.put(pipelineCursor, "typeDisplayValue", typeDisplayValue);
		IDataUtil.put(pipelineCursor, "aliasDisplayValue", aliasDisplayValue);
		IDataUtil.put(pipelineCursor, "executeEnabled", String.valueOf(executeEnabled));		
		IDataUtil.put(pipelineCursor, "joinTimeOut", String.valueOf(joinTimeOut));
		IDataUtil.put(pipelineCursor, "queueCapacity", String.valueOf(queueCapacity));
		IDataUtil.put(pipelineCursor, "queueRefillLevel", String.valueOf(queueRefillLevel));
		IDataUtil.put(pipelineCursor, "ackQueueSize", String.valueOf(ackQueueSize));
		IDataUtil.put(pipelineCursor, "maxRetryAttempts", String.valueOf(maxRetryAttempts));
		IDataUtil.put(pipelineCursor, "retryInterval", String.valueOf(retryInterval));
		IDataUtil.put(pipelineCursor, "isConcurrent", String.valueOf(isConcurrent));
		IDataUtil.put(pipelineCursor, "priorityEnabled", String.valueOf(isPriorityEnabled));
		IDataUtil.put(pipelineCursor, "serialSuspendOnError", String.valueOf(serialSuspendOnError));
		IDataUtil.put(pipelineCursor, "maxExecutionThreads", String.valueOf(maxExecutionThreads));
		IDataUtil.put(pipelineCursor, "dupDetection", String.valueOf(dupDetection));
		IDataUtil.put(pipelineCursor, "dupHistory", String.valueOf(dupHistory));
		IDataUtil.put(pipelineCursor, "dupHistoryTTL", String.valueOf(dupHistoryTTL));
		IDataUtil.put(pipelineCursor, "queueCapacityThrottle", String.valueOf(queueCapacityThrottle));
		IDataUtil.put(pipelineCursor, "queueRefillLevelThrottle", String.valueOf(queueRefillLevelThrottle));
		IDataUtil.put(pipelineCursor, "maxExecutionThreadsThrottle", String.valueOf(maxExecutionThreadsThrottle));
		IDataUtil.put(pipelineCursor, "redeliveryAction", String.valueOf(redeliveryAction));
		IDataUtil.put(pipelineCursor, "monitorServiceName", monitorServiceName);
		IDataUtil.put(pipelineCursor, "typeDisplayValueDSP", typeDisplayValueDSP);
		IDataUtil.put(pipelineCursor, "aliasDisplayValueDSP", aliasDisplayValueDSP);
		IDataUtil.put(pipelineCursor, "principals", principals);

		pipelineCursor.destroy();		
		
		return pipeline;
		
	}
	
	/**
	 * Returns the conditions for a trigger as an IData[] object.
	 *
	 */
	public IData[] getConditionsAsData() 
	{
		
		ICondition[] conditionAry = _facade.getConditions();
		IData[] conditions = null;
		// Null is returned, not an empty array, when the trigger has no conditions.
		if ((conditionAry != null) && (conditionAry.length > 0))
		{
			conditions = new IData[conditionAry.length];
			
			// loop through the conditions and build a pipeline for each one
			for (int i=0; i < conditionAry.length; i++)
			{	
				conditions[i] = IDataFactory.create();
				IDataCursor conditionsCursor = conditions[i].getCursor();
					
				IDataUtil.put(conditionsCursor, "name", conditionAry[i].getName());
				NSName nsName = conditionAry[i].getServiceName();
				
				if (nsName != null) 
				{					
					IDataUtil.put(conditionsCursor, "service", nsName.getFullName());
				}
				else	
				{
					IDataUtil.put(conditionsCursor, "service", "");
				}
					
				// set join
				String joinTypeString = "N/A";
				
				if (conditionAry[i] instanceof JoinCondition)
				{
					int joinType = ((JoinCondition) conditionAry[i]).getJoinType();
					
					// Join types 1, 2 and 3 map to AND, XOR and OR. Any other value, and any
					// condition that is not a JoinCondition, keeps "N/A".
					switch (joinType)
					{
						case 1:
							joinTypeString = "AND";
							break;
						case 2:
							joinTypeString = "XOR";
							break;
						case 3:
							joinTypeString = "OR";
							break;
						default:
							//do nothing
							break;
					}
				}	
				
				IDataUtil.put(conditionsCursor, "joinType", joinTypeString);

				StringBuffer documentTypesString = new StringBuffer();
				
				List messageFilterList = conditionAry[i].getMessageTypeFilterPairs();
				
				if (messageFilterList != null)
				{
					IData[] documentTypeFilterPairs = new IData[messageFilterList.size()];
					for (int x=0; x < messageFilterList.size(); x++)
					{
						MessageTypeFilterPair mtf = (MessageTypeFilterPair)messageFilterList.get(x);
						documentTypeFilterPairs[x] = IDataFactory.create();
						IDataCursor documentTypeFilterPairsCursor = documentTypeFilterPairs[x].getCursor();
				
						IDataUtil.put(documentTypeFilterPairsCursor, "documentType", mtf.getMessageType());
						IDataUtil.put(documentTypeFilterPairsCursor, "filterSource", mtf.getFilter().getSource());
						IDataUtil.put(documentTypeFilterPairsCursor, "umFilter", mtf.getUMFilter());
						
						String mesType = mtf.getMessageType();
						
						if ((mesType != null) && (mesType.length() > 0))
						{
		        			//document type is stored as "namespace:document"  
							//we want to strip off the namsespace, as we will then set list of 
							//covered document types on the messaging trigger UI
							int startPos = mesType.indexOf(":");
							// For example, "folder.sub:docA" contributes "docA". A type with no
							// colon, or one that starts with a colon, is left out of the display
							// string but still appears in documentTypeFilterPairs.
							if (startPos > 0)
							{
								documentTypesString.append(mesType.substring( startPos+1));		
								// The separator is decided by the element's position in the list.
								if(x < messageFilterList.size()-1){ // This is not the last element in the list. So append a comma
									documentTypesString.append(", ");							
								}							
							}
						}
						
						documentTypeFilterPairsCursor.destroy();
					}

					IDataUtil.put(conditionsCursor, "documentTypeFilterPairs", documentTypeFilterPairs);		
				}	
				else
				{
					// When the filter list is null, documentTypesString is still stored, as an
					// empty string.
					IDataUtil.put(conditionsCursor, "documentTypeFilterPairs", null);	
				}
				IDataUtil.put(conditionsCursor, "documentTypesString", documentTypesString.toString());	
								
				conditionsCursor.destroy();
			}
			
		}
		
		return conditions;
	}
	
	
	/**
	 * Gets a queue count for a given store.
	 * 
	 * @param store - the store we desire a queue count for, may be an instance of IMessageStore or JVM queue
	 * @return the message count
	 * @throws TSException, PersistenceException if there is a problem
	 * 
	 */
	private int getQueueCount(Object store) throws TSException, PersistenceException {
		
		// A null store counts as 0. Any store that is not an IMessageStore is treated as a
		// SimpleQueue.
		int count = 0;
		
		if(store != null) {
			
			if(store instanceof IMessageStore) {
				count = ((IMessageStore) store).getMsgStoreSize();
			} else {
				count = ((SimpleQueue) store).size();
			}
			
		}
		
		return count;
	}
	
	/**
	 * Returns a list of trigger names that will be excluded or null if no
	 * excluded triggers for list.
	 * 
	 * 
	 * @return the trigger names of the exclude list.
	 *
	 */
	private static String[] getTriggerExcludeList() {
		// The property is read on each call, so a changed value applies to the next list that is
		// built.
		String prop = System.getProperty(TRIGGER_EXCLUDE_LIST_PROP, null);
		if(prop == null || prop.length() == 0)
			return null;
		
		// Parse the comma-separated list into a String array.
		StringTokenizer st = new StringTokenizer(prop, ",");
		
		String[] excludeList = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			// Each token is trimmed, so "a, b" yields "a" and "b". StringTokenizer skips empty
			// tokens between consecutive commas, so "a,,b" yields two entries.
			excludeList[i++] = st.nextToken().trim();
		}
		
		//If the parsed list is empty, return null
		if(excludeList.length == 0)
			return null;
		
		return excludeList;
		
	}
	
	/**
	 * The result holds one message per mismatched field, or null when every compared field
	 * matches.
	 */
	public String[] compareTriggers(IData comparableTriggerData) throws ServiceException {
		
		// Create the comparison trigger.
		ComparableTrigger thisTrigger = new ComparableTrigger(comparableTriggerData);
		
		// Create this trigger
		ComparableTrigger remoteTrigger = new ComparableTrigger(this.getAsComparableTriggerData());
		
		return thisTrigger.compare(remoteTrigger);
	}
	
	/**
	 * Returns this trigger as IData capable of being compared and passed in the
	 * -comparableTriggerData- parameter of compareTriggers.
	 * 
	 * @return this trigger as IData.
	 *
	 */
	public IData getAsComparableTriggerData() {
		
		IData thisRetrievalStatus = null;
		IData thisProcessingStatus = null;
		IData thisProperties = null;
		
		// Each section is fetched in its own try block. A failure in one section is logged and
		// leaves only that entry null, while the other sections and triggerName are still
		// returned.
		try {
			thisRetrievalStatus = this.getRetrievalStatusAsData();
		} catch (Exception ex) {
			JournalLogger.logWarning(105, 98, ex);
		}

		try {
			thisProcessingStatus = this.getProcessingStatusAsData();
		} catch (Exception ex) {
			JournalLogger.logWarning(105, 98, ex);
		}

		try {
			thisProperties = this.getPropertiesAsData();
		} catch (Exception ex) {
			JournalLogger.logWarning(105, 98, ex);
		}
		
		IData thisTrigger = IDataFactory.create();
		IDataCursor thisTriggerCr = thisTrigger.getCursor();
		// These four keys are the ones setFromData reads back when the result is passed to
		// compareTriggers.
		IDataUtil.put(thisTriggerCr, "triggerName", _facade.getTriggerName());
		IDataUtil.put(thisTriggerCr, "properties", thisProperties);
		IDataUtil.put(thisTriggerCr, "processingStatus", thisProcessingStatus);
		IDataUtil.put(thisTriggerCr, "retrievalStatus", thisRetrievalStatus);
		thisTriggerCr.destroy();
		
		return thisTrigger;
		
	}
	
	/**
	 * Wrapper class for a Trigger to compare.  This allows the user to compare a
	 * representation made from comparable trigger data to a "live" trigger.
	 * 
	 *
	 */
	private class ComparableTrigger {
		
		private ArrayList _msgList = null;
		
		private String name = null;
		private String processingState = null;
		private String retrievalState = null;

		private int docsPrefetchMax;
		private int docsPrefetchMin;
		private int maxConcurrentThreads;
		private int queueCapacityThrottle;
		private int queueRefillLevelThrottle;
		private int maxExecutionThreadsThrottle;		
		
		/**
		 * Builds the comparable trigger from the given data.
		 *
		 */
		ComparableTrigger(IData data) {
			// A null input leaves the name and both states null and every int field at zero.
			// Comparing against such a trigger reports the states as mismatches unless they are
			// also null, and compares the ints as "0".
			setFromData(data);
		}
		
		/**
		 * Sets the parameters from the input. 
		 * 
		 * @param data - TriggerCompareData.
		 *
		 */
		private void setFromData(IData data) {

			if(data == null)
				return;
			
			IDataCursor dc = data.getCursor();
			name = IDataUtil.getString(dc, "triggerName");
			IData properties = IDataUtil.getIData(dc, "properties");
			IData processingStatus = IDataUtil.getIData(dc, "processingStatus");
			IData retrievalStatus = IDataUtil.getIData(dc, "retrievalStatus");
			dc.destroy();
			
			// Process the properties
			if(properties != null) {
				dc = properties.getCursor();
				
				// These keys are the names written by getPropertiesAsData. A key that is absent
				// yields 0, so renaming a key on either side turns that value into 0 here without
				// any error.
				docsPrefetchMax = IDataUtil.getInt(dc, "queueCapacity", 0);
				docsPrefetchMin = IDataUtil.getInt(dc, "queueRefillLevel", 0);
				maxConcurrentThreads = IDataUtil.getInt(dc, "maxExecutionThreads", 0);
				queueCapacityThrottle = IDataUtil.getInt(dc, "queueCapacityThrottle", 0);
				queueRefillLevelThrottle = IDataUtil.getInt(dc, "queueRefillLevelThrottle", 0);
				maxExecutionThreadsThrottle = IDataUtil.getInt(dc, "maxExecutionThreadsThrottle", 0);
				
				dc.destroy();
				
			}
			
			if(processingStatus != null) {
				dc = processingStatus.getCursor();
				
				// "state" is the key written by getProcessingStatusAsData and
				// getRetrievalStatusAsData.
				processingState = IDataUtil.getString(dc, "state");
				
				dc.destroy();
			}
			
			if(retrievalStatus != null) {
				dc = retrievalStatus.getCursor();
				
				retrievalState = IDataUtil.getString(dc, "state");
				
				dc.destroy();	
			}
			
			
			
		}
		
		/**
		 * Returns a list of messages (if any) comparing the 2 triggers fields (states, prefetch sizes, etc.).
		 * 
		 * @param cTrig - trigger to compare with.
		 * @return List of comparison messages, null if all fields match.
		 *
		 */
		private String[] compare(ComparableTrigger cTrig) {
			
			// The message list is rebuilt on every call, so messages from an earlier comparison
			// never carry into this one. Each throttle value is compared only when its base value
			// matches, so a base mismatch yields one message for that pair rather than two.
			_msgList = new ArrayList();
			
			// Compare Processing State
			compareSingleParameter("Processing State", processingState, cTrig.processingState);

			// Compare Retrieval State
			compareSingleParameter("Retrieval State", retrievalState, cTrig.retrievalState);
			
			// Queue Capacity
			if(compareSingleParameter("Queue Capacity", String.valueOf(docsPrefetchMax), String.valueOf(cTrig.docsPrefetchMax))) {
				// Only compare the throttle if the parameter matches
				compareSingleParameter("Queue Capacity Throttle", String.valueOf(queueCapacityThrottle), String.valueOf(cTrig.queueCapacityThrottle));
			}
			
			// Queue Refill Level
			if(compareSingleParameter("Queue Refill Level", String.valueOf(docsPrefetchMin), String.valueOf(cTrig.docsPrefetchMin))) {
				// Only compare the throttle if the parameter matches
				compareSingleParameter("Queue Refill Level Throttle", String.valueOf(queueRefillLevelThrottle), String.valueOf(cTrig.queueRefillLevelThrottle));				
			}
			
			// Max Concurrent Threads
			if(compareSingleParameter("Max Execution Threads", String.valueOf(maxConcurrentThreads), String.valueOf(cTrig.maxConcurrentThreads))) {
				// Only compare the throttle if the parameter matches
				compareSingleParameter("Max Execution Threads Throttle", String.valueOf(maxExecutionThreadsThrottle), String.valueOf(cTrig.maxExecutionThreadsThrottle));
			}
			
			// Return the mismatch messages, or null if there are none
			if(_msgList.size() > 0) {
				// Null is returned, not an empty array, when every field matched, so callers must
				// test for null before reading messages.
				String[] msg = new String[_msgList.size()];
				_msgList.toArray(msg);
				
				return msg;
			} else {
				return null;
			}
			
		}
		
		/**
		 * Compares 2 strings and logs mismatch message to JournalLogger on mismatch.
		 * 
		 * @param parmName - This trigger's parameter name.
		 * @param localVal - This trigger's value.
		 * @param remoteVal - Remote trigger's value.
		 * @return true is strings match, false otherwise.
		 *
		 */
		private boolean compareSingleParameter(String parmName, String localVal, String remoteVal) {
			
			// Two nulls count as a match and add no message. A null on only one side is reported,
			// with the text "null" standing in for that side's value.
			if(localVal == null && remoteVal == null)
				return true;
			
			if(localVal == null && remoteVal != null) {
				_msgList.add(formatAndLogMsg(parmName, "null", remoteVal));
				return false;
			} else if(localVal != null && remoteVal == null) {
				_msgList.add(formatAndLogMsg(parmName, localVal, "null"));
				return false;
			} else {
				if(!localVal.equals(remoteVal)) {
					_msgList.add(formatAndLogMsg(parmName, localVal, remoteVal));
					return false;
				}
				
				return true;
			}
			
		}
		
		/**
		 * Logs the mismatch and returns a message of the form
		 * "<PARAM> mismatch [local=<VALUE>; remote=<VALUE>]".
		 *
		 */
		private String formatAndLogMsg(String parmName, String localVal, String remoteVal) {

			// The arguments go to the logger in this order: trigger name, parameter name, local
			// value, remote value.
			String[] args = {_facade.getTriggerName(), parmName, localVal, remoteVal};
			
			JournalLogger.logDebug(106, 98, args);
			
			// For example, with local 10 and remote 20 this gives "Queue Capacity mismatch
			// [local=10; remote=20]".
			return new String(parmName + " mismatch [local=" + localVal + "; remote=" + remoteVal + "]");
			
		}
		
	}
	
}
