package com.zallador.is.metadata.apigateway.publish;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.beans.APIPublishResult;
import com.zallador.is.metadata.api.publish.APIPublisher;
import com.zallador.is.metadata.api.publish.PublishEvent;
import com.zallador.is.metadata.api.publish.PublishState;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

import java.util.ArrayList;
import java.util.List;

/**
 * represents a publish event that contains all the data of a publish attempt
 * Calls APIPublisher to publish and update the STATE
 * Creates a new {@link APIPublishResult} for every individual publish
 *
 */
public class APIGatewayPublishEvent implements PublishEvent {
	
	private APIConnection connection;
	private List<APIBean> apiBeans;
	private PublishState state;
	private List<APIPublishResult> results;
	/**
	 * Static, so the list is shared by every event and every thread, not held per instance.
	 */
	public static List<String> connectionList;
	/**
	 * Creates an APIPublish Event and sets the state to Waiting
	 * @param connection
	 * @param apiBeans
	 */
	public APIGatewayPublishEvent(APIConnection connection, List<APIBean> apiBeans) {
		this.connection = connection;
		this.apiBeans = apiBeans;
		this.results= new ArrayList<APIPublishResult>(); 
		setState(PublishState.WAITING);
	}
	public static void setConnectionList(List<String> connList){
		connectionList=connList;
	}
	public static List<String> getConnectionList(){
		return connectionList;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.api.publish.PublishEvent#execute()
	 */
	@Override
	public void execute() {
		/**Set the state to started*/
		setState(PublishState.STARTED);
		logInitiation();
		// A failed reachability check does not stop the loop: every bean still gets a result,
		// marked Failure.
		if(!connection.canCommunicateAPIGateway(false)){
			setState(PublishState.CONNECTION_ERROR);
		}
		
		// One publisher is shared by all beans of this event and uses the same connection.
		APIPublisher publisher = new APIPublisherImpl(connection);
		for(APIBean apiBean : apiBeans){
			APIPublishResult result = new APIPublishResult();
			result.setDescriptorName(apiBean.getDescriptorName());

			if(apiBean.isCloudApi()) {
				result.setApiName(apiBean.getApiName());
				result.setOperation(apiBean.getOperation());
			}

			// Processed is set before publishing, so a bean counts as processed even when the
			// publish is skipped or fails.
			result.setProcessed(true);
			boolean publishResult = false ;
			String publishResultStr = "Failure";
			// The check reads the state set above, so after a connection error no bean is sent.
			if(!getState().equals(PublishState.CONNECTION_ERROR)){
				publishResult = publisher.publish(apiBean);
			}
			if(publishResult){
				publishResultStr = "Success";
			}

			// The response code is read after publish, because publishing sets it on cloud beans.
			if(apiBean.isCloudApi())
				result.setResponseCode(apiBean.getResponseCode());

			result.setResult(publishResultStr);

			/**Add the result to the list*/
			results.add(result);
		}
		// COMPLETED overwrites CONNECTION_ERROR, so callers learn of a connection failure only
		// from the Failure results.
		setState(PublishState.COMPLETED);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.api.publish.PublishEvent#getState()
	 */
	@Override
	public PublishState getState() {
		return state;
	}

	private void setState(PublishState state) {
		this.state = state;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.api.publish.PublishEvent#getResults()
	 */
	@Override
	public List<APIPublishResult> getResults() {
		return this.results;
	}
	
	private void logInitiation() {
		// A null or empty bean list logs nothing; execute then also adds no results.
		if ((null == apiBeans) || (apiBeans.size() == 0)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (APIBean temp : apiBeans) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(temp.getDescriptorName());
		}

		APLog.debugPlus(APMessageBundle.API_GATEWAY_PUBLISH_INITIATED, connection.getUserName(), sb.toString());
	}

}
