/*
 * Delivers a finished window of stream data to a configured service as the target step.
 * performOperation packs the raw input events, the aggregated events and any calculation rows into
 * one pipeline. It then sets up a fresh InvokeState on the current server thread, with protocol
 * info, user and session taken from the topic partition, the window and the processing rules, and
 * runs the service through the default InvokeManager. It returns the EventId found in the last
 * aggregated event's header, so the caller can commit offsets up to that point.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.app.b2b.server.streamprocessing.StreamProcessingProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.streamprocessing.operations.InvokeServiceConfig;
import com.wm.streamprocessing.operations.TargetConfig;
import com.wm.util.JournalLogger;

import java.util.List;

/**
 * Runtime implementation of InvokeService operation.
 * 
 * @see InvokeServiceConfig
 */
public class InvokeService extends Target {
	private final InvokeServiceConfig _invokeService;
	
	public InvokeService(InvokeServiceConfig invokeService) {
		// Rejects a null config at construction, so later calls never need to check it.
		if (invokeService == null)
			throw new IllegalArgumentException("Cannot create " + InvokeService.class.getSimpleName() + ": Missing required input: " + "invokeServiceConfig");
		_invokeService = invokeService;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public TargetConfig.OperationType getType() {
		return _invokeService.getType();
	}

	
	/**
	 * {@inheritDoc}
	 */
	public IData getTypeData() {
		// Returns null instead of forwarding to the config, so callers get no type data from this
		// operation.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setFromData(IData data) throws Exception {
		_invokeService.setFromData(data);
	}


	/**
	 * Invokes the service, passing in the specified input data.
	 * 
	 * @see Target#performOperation(List, List, List, IData, TopicPartition, ProcessingRules)
	 */
	@Override
	public EventId performOperation(List<IData> inputEvents, List<IData> aggregatedEvents, List<IData> calcResultTable, IData windowInfo, TopicPartition topicPartition, ProcessingRules rules) throws Exception {
		EventId lastEventId = null;
		
	    IData pipeline = IDataFactory.create();
	    IDataCursor pipelineIc = pipeline.getCursor();
		int totalAggregatedEvents = 0;
		int calcTableSize = 0;

		// Each list is added only when it is non-empty, so the service sees the key as absent
		// rather than holding an empty array.
		if (inputEvents != null && inputEvents.size() > 0) {
			IData[] inputEventsArray = inputEvents.toArray(new IData[0]);
			IDataUtil.put(pipelineIc, "inputStream", inputEventsArray);
		}
		
		if (aggregatedEvents != null && aggregatedEvents.size() > 0) {
			IData[] aggregatedEventsArray = aggregatedEvents.toArray(new IData[0]);
			IDataUtil.put(pipelineIc, "outputStream", aggregatedEventsArray);
			// For example, three aggregated events give a count of 3, and the EventId is read from
			// the third event's eventHeader/eventId entry.
			totalAggregatedEvents = aggregatedEventsArray.length;
			
			// The last event we aggregated has its ID, so save that off to allow the caller to
			// commit their offsets.
			IData lastEvent = aggregatedEvents.get(aggregatedEvents.size()-1);
			if (lastEvent != null) {
				IDataCursor eventCursor = lastEvent.getCursor();
				IData header = IDataUtil.getIData(eventCursor, "eventHeader");
				if (header != null) {
					IDataCursor headerCursor = header.getCursor();
					Object eventIdObj = IDataUtil.get(headerCursor, "eventId");
					// A missing header, or a value that is not an EventId, leaves lastEventId
					// null, and the method then returns that null.
					if (eventIdObj instanceof EventId)
						lastEventId = (EventId)eventIdObj;
					headerCursor.destroy();
				}
				eventCursor.destroy();
			}
		}
		
		if (calcResultTable != null && calcResultTable.size() > 0) {
			IData[] calcResultTableArray = calcResultTable.toArray(new IData[0]);
			IDataUtil.put(pipelineIc, "calculationStream", calcResultTableArray);
			calcTableSize = calcResultTableArray.length;
		}
		// The cursor is released only after all puts into the pipeline are done.
		pipelineIc.destroy();
		
		JournalLogger.logDebugPlus(3, 998, 179, "==> Invoking service " + _invokeService.getServiceName() + " with " + totalAggregatedEvents + " aggregated events, and a calc table with " + calcTableSize + " rows.");

		InvokeState iState = new InvokeState();
		// The cast requires the caller to run on a ServerThread; any other thread type fails with
		// ClassCastException before the service runs.
		ServerThread svr_thread = (ServerThread) Thread.currentThread();
		svr_thread.setInvokeState(iState);

		// Set protocol info.
		StreamProcessingProtocolInfoIf protocolInfo = new StreamProcessingProtocolInfoIf(topicPartition.getTopic(), topicPartition.getPartition(), windowInfo);
		iState.setProtocolInfoIf(protocolInfo);
		// The service runs as the user named by the rules and in the rules' session, and is
		// flagged as coming from a trigger.
		iState.setUser(new User(rules.getExecuteUser()));
		iState.setFromTrigger(true);
		iState.setSession(rules.getSession());
		// Invoke!
		this.invoke(_invokeService.getServiceName(), pipeline, rules);
		
		// Return to the caller the final EventId we went through this time, so the source events can potentially be acknowledged upstream.
		return lastEventId;
	}
	
	private void invoke(NSName svc, IData inputs, ProcessingRules rules) throws Exception {
        // An unknown service name fails fast with UnknownServiceException, and a missing default
        // InvokeManager raises StreamingSubsystemException naming the rules; either exception
        // propagates out of performOperation.
        BaseService baseService = Namespace.getService(svc);
        if (baseService == null)
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class, 
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());

        InvokeManager invokeManager = InvokeManager.getDefault();

        if(invokeManager != null) {
        	AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(rules.getAuditNSNode(), baseService);
            invokeManager.invoke(svc, inputs, art);
        } else {
            throw new StreamingSubsystemException(StreamingBundle.TRIGGER_UNEXPECTED_ERROR, new String[]{rules.getName(), "[invokeService] can't get a reference to the InvokeManager."});
        }
    }


	/**
	 * {@inheritDoc}
	 */
	public void validate() {
		_invokeService.validate();
	}
}
