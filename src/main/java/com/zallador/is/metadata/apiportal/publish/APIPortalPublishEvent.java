/*
 * Publishes a batch of descriptors to the API portal and records one outcome per descriptor. The
 * constructor sets the state to WAITING. execute moves the state to STARTED, logs the comma-joined
 * names and checks the connection once. Each name then gets a processed result, publishing through
 * RSDPublisherImpl only when no connection error was recorded, and the state ends as COMPLETED.
 * Callers read getResults and getState after execute.
 */
package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIPublishResult;
import com.zallador.is.metadata.api.publish.APIPublisher;
import com.zallador.is.metadata.api.publish.PublishEvent;
import com.zallador.is.metadata.api.publish.PublishState;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

import java.util.ArrayList;
import java.util.List;

/**
 * APIPortalPublishEvent class which holds information about the API publication to the APIPortal.
 * 
 */
public class APIPortalPublishEvent implements PublishEvent {
	
	private APIConnection connection;
	
	private String type;
	
	private String[] rsdNames;
	
	private List<APIPublishResult> results;
	
	private PublishState state;
	
	public APIPortalPublishEvent(APIConnection connection, String type, String[] rsdNames) {
		this.connection = connection;
		this.rsdNames = rsdNames;
		this.type = type;
		this.results = new ArrayList<APIPublishResult>();
		this.setState(PublishState.WAITING);
	}

	@Override
	public void execute() {
		APIPublishResult result = null;
		setState(PublishState.STARTED);
		logInitiation();
		boolean bStatus = false;
		
		// Check connection, if it cannot initiation connection set the state to connection error
		if(!this.connection.canCommunicateAPIPortal()){
			// The loop reads this state to skip publishing for every name; COMPLETED replaces it
			// at the end.
			setState(PublishState.CONNECTION_ERROR);
		}
		
		APIPublisher publisher = new RSDPublisherImpl(connection);
		
				
		for (String rsdName : rsdNames) {
			result = new APIPublishResult();
			result.setDescriptorName(rsdName);
			result.setProcessed(true);
			// Reset for each name so a skipped publish reports false rather than the previous
			// name's outcome.
			bStatus = false;
			if(!this.getState().equals(PublishState.CONNECTION_ERROR)){
				bStatus = publisher.publish(rsdName, type);
			}
			result.setResult(Boolean.toString(bStatus));
			results.add(result);
		}
		setState(PublishState.COMPLETED);
		
	}

	@Override
	public List<APIPublishResult> getResults() {
		return results;
	}

	@Override
	public PublishState getState() {
		return state;
	}

	private void setState(PublishState state) {
		this.state = state;
	}

	private void logInitiation() {			
		if(rsdNames == null){ return; }
		StringBuilder sb = new StringBuilder();
		
		for(String temp : rsdNames){
			// Commas go only between names, so {"a","b"} logs as "a,b".
			if(sb.length() != 0){
				sb.append(',');
			}
			sb.append(temp);
		}
		APLog.debugPlus(APMessageBundle.API_PORTAL_PUBLISH_INITIATED, connection.getUserName(),sb.toString());
	}

}
