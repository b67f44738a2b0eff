package com.wm.app.b2b.server.streamprocessing.operations;

import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.InvokeServiceConfig;
import com.wm.streamprocessing.operations.TargetConfig;

import java.util.List;

/**
 * Abstract class defining the runtime contract for target operations.
 * 
 * @see TargetConfig
 */
public abstract class Target implements TargetConfig {

	/**
	 * Factory method to create Target instances.
	 * 
	 * @param target a target operation configuration instance of any supported type.
	 * @return the corresponding Target operation instance
	 */
	public static Target newInstance(TargetConfig target) {
		// Only InvokeServiceConfig is supported; any other configuration yields null rather than
		// an exception.
		if (target instanceof InvokeServiceConfig)
			return new InvokeService((InvokeServiceConfig)target);
		return null;
	}
	
	
	/**
	 * Performs the target operation on the collected stream data.
	 * <PRE>
	 * Parameters:
	 *      inputDocs       The set of documents we have in their original form
	 *      aggregatedDocs  The set of documents we've aggregated in the stream
     *      calcResultTable The set of rows that resulted from any 'calculate' operation performed in the stream.
	 *      windowInfo      The details of the window measurement period.
	 *      topicPartition  Identifies the topic & partition combination being accessed.
	 * 		rules 		    The rules instance defining the run time behaviour.
	 * 
	 * Returns:
	 *     The EventId of the last event that was processed in the aggregation batch
	 * </PRE>
	 */
	public abstract EventId performOperation(List<IData> inputDocs, List<IData> aggregatedDocs, List<IData> calcResultTable, IData windowInfo, TopicPartition topicPartition, ProcessingRules rules) throws Exception;

}
