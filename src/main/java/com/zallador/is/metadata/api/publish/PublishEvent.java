package com.zallador.is.metadata.api.publish;

import com.zallador.is.metadata.api.beans.APIPublishResult;

import java.util.List;

/**
 * One publish attempt over a batch of beans; its state moves from WAITING through STARTED to a
 * final state.
 */
public interface PublishEvent {
	
	/**
	 * executes the current publishEvent
	 */
	public void execute();
	
	/**
	 * returns a state of {@link PublishState}
	 * @return
	 */
	public PublishState getState();
	
	/**
	 * returns all results
	 * @return
	 */
	public List<APIPublishResult> getResults();

}
