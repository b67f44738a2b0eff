/*
 * Decides for each event whether it stays in the stream by evaluating the configured filter
 * expression against the event's data. A null event, an expression that evaluates false, or any
 * evaluation error all exclude the event.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.zallador.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.streamprocessing.operations.FilterConfig;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.util.JournalLogger;

/**
 * Runtime implementation of Filter stream operation.
 * 
 * @see FilterConfig
 */
public class Filter extends Intermediate {
	private final FilterConfig _filter;
	
	public Filter(FilterConfig filter) {
		_filter = filter;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntermediateConfig.OperationType getType() {
		return _filter.getType();
	}

	
	/**
	 * {@inheritDoc}
	 */
	public IData getTypeData() {
		return _filter.getTypeData();
	}


	@Override
	public boolean performOperation(IData event, TopicPartition topicPartition, ProcessingRules rules, InvokeState sharedState) {
		// Starts as false, so a null event is excluded without evaluating anything.
		boolean includeThisEvent = false;
		
		if (event == null)
			// Couldn't filter null!
			return includeThisEvent;
		
		try {
			includeThisEvent = this.evaluateFilter(event, _filter.getFilterExpression());
		} catch (Exception e) {
			// Any failure, including a malformed expression, is logged as an error and treated as
			// an exclusion rather than passed to the caller.
			JournalLogger.logError(998, 179, "Exception occurred evaluating filter expression '" + _filter.getFilterExpression() + "': " + e.getMessage());
			return false;
		}
		
		// Only exclusions are logged, at debug level, together with the full event text.
		if (!includeThisEvent)
			JournalLogger.logDebugPlus(4, 998, 179, "Filtering expression " + _filter.getFilterExpression() + ": excluding event " + event);
		
		return includeThisEvent;
	}
	
	private boolean evaluateFilter(IData event, String filter) throws MalformedExpressionException {
		// The whole event is passed as the data that the expression is evaluated against.
		boolean includeThisEvent = ExpressionEvaluator.evalToBoolean(filter, event, null);
		return includeThisEvent;
	}
}
