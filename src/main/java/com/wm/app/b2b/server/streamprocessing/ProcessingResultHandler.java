package com.wm.app.b2b.server.streamprocessing;

import com.zallador.eventstreaming.api.EventId;

/**
 * Receives the outcome of processing for each event, identified by EventId.
 */
public interface ProcessingResultHandler {
	// called for positive processing results
	void onSuccess(EventId eventId);
	
	// called for negative processing results
	// todo: decide what the argument form processingResult is (exception or message) > depends on what the stream operation returns
	void onFatalError(EventId eventId, Throwable t);
	
	/**
	 * Unlike onFatalError, this is meant for failures that a later attempt may recover from.
	 */
	void onTransientError(EventId eventId, Throwable t);
}
