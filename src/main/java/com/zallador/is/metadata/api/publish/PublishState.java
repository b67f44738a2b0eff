package com.zallador.is.metadata.api.publish;

/**
 * Lifecycle of a publish event; CONNECTION_ERROR marks a run where no bean was sent.
 */
public enum PublishState {
	
	/**event started*/
	STARTED,
	
	/**event cancelled*/
	CANCELLED,
	
	/**event completed*/
	COMPLETED,
	
	/**event waiting in the queue*/
	WAITING,
	
	/**
	 * Connection errors such as unknown host etc.
	 */
	CONNECTION_ERROR
	
	;

}
