package com.wm.app.b2b.server.streamprocessing.operations;

import com.zallador.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.FilterConfig;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.MapConfig;

/**
 * Abstract class defining the runtime contract for intermediate operations.
 * 
 * @see IntermediateConfig
 */
public abstract class Intermediate implements IntermediateConfig {

	/**
	 * Factory method to create Intermediate instances.
	 * 
	 * @param intermediate an intermediate operation configuration instance of any supported type.
	 * @return the corresponding Intermediate operation instance
	 */
	public static Intermediate newInstance(IntermediateConfig intermediate) {
		// Returns null for any configuration type other than Filter or Map, so callers must handle
		// a null result.
		if (intermediate instanceof FilterConfig)
			return new Filter((FilterConfig)intermediate);
		// The checks run in order, so a config implementing both interfaces becomes a Filter.
		if (intermediate instanceof MapConfig)
			return new Map((MapConfig)intermediate);
		return null;
	}
	
	
	/**
	 * Performs the intermediate operation on a single event.
	 * <PRE>
	 * Parameters:
	 *      event        The event instance to operate on.
	 *      topicPartition Identifies the topic & partition combination being accessed.
	 * 		rules 		 The rules instance defining the run time behaviour.
	 *      sharedState  A single instance of InvokeState which is shared among invocations of intermediate
     *                   operation handlers.
	 * 
	 * Returns:
	 *     Whatever semantic meaning is attached by the specific handler - generally "true" means that
	 *     processing/flow should continue, "false" means the all processing for this event stream
     *     should stop.
	 * </PRE>
	 */
	public abstract boolean performOperation(IData event, TopicPartition topicPartition, ProcessingRules rules, InvokeState sharedState);
}
